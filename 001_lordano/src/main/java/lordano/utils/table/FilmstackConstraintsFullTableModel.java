package lordano.utils.table;

import java.util.List;

import lordano.core.Ellipsometry.FilmStack;

/**
 * Constraints table listing every calculated parameter of the film stack, thickness parameters
 * included.
 */
public class FilmstackConstraintsFullTableModel extends FilmstackConstraintsTableModel {

  public FilmstackConstraintsFullTableModel(FilmStack flm) {
    super(flm);
  }

  protected List getCalculatedParameters() {
    return m_flm == null ? null : m_flm.getCalcParameters();
  }
}
