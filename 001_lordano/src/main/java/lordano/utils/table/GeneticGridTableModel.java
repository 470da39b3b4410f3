package lordano.utils.table;

/**
 * Search grid of the genetic optimisation: one row per calculated parameter with its start value
 * and the Min/Max limits of the search; edits are written into the parameter.
 */
public class GeneticGridTableModel extends CalcParamTableModel {

  public GeneticGridTableModel() {
    super(new int[] {NAME, VALUE, MIN, MAX});
  }
}
