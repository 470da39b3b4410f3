package lordano.core.Math.Genetic;

import org.jgap.BaseGene;
import org.jgap.Configuration;
import org.jgap.Gene;
import org.jgap.InvalidConfigurationException;
import org.jgap.RandomGenerator;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;

/**
 * A gene whose allele is a Parameter. Persistence is not supported.
 */
public class ParameterGene
extends BaseGene
{
    Parameter m_param;
  public ParameterGene(Configuration configuration)
      throws InvalidConfigurationException
  {
    super(configuration);
  }

  public int compareTo(Object o) {
      return m_param.compareTo(( (ParameterGene) o).
                               getInternalValue());
  }

  /**
   * The allele must be a Parameter and is stored as given, not copied.
   */
  public void setAllele(Object allele) {
      this.m_param = (Parameter) allele;
  }

  public String getPersistentRepresentation() {
      return null;
  }

  public void setValueFromPersistentRepresentation(String representation) {
      //persistence is not supported
  }

  public void setToRandomValue(RandomGenerator a_generator){
      //as parametr contains constraints and may not be bounded
      //if it is unbounded we do not set its value
      if (m_param == null ||
              m_param.getConstraintMin() <= - 1 * Constants.MAX_CONSTRAINT ||
              m_param.getConstraintMax() >= Constants.MAX_CONSTRAINT) {
          return;
      }
      // Uniform within the constraints. For example, min 2, max 6 and a draw of 0.25 give 2 + 4 *
      // 0.25 = 3.
      double value = (m_param.getConstraintMin() +
                      (m_param.getConstraintMax() - m_param.getConstraintMin()) *
                      a_generator.nextDouble());
      m_param.setValue(value);
  }

  /**
   * The shift is the constraint range times a_percentage. A range of 4 and a percentage of 0.1
   * move the value up by 0.4.
   */
  public void applyMutation(int a_index,
                            double a_percentage) {
      //we add some non random value to current point
      double value = m_param.getValue() + (m_param.getConstraintMax() - m_param.getConstraintMin()) * a_percentage;
      m_param.setValue(value);
  }

  protected Gene newGeneInternal() {
      Gene gene = null;
      //we do not need param in constructor
      //it is only a template and value is set right away
      try {
          gene = new ParameterGene(this.getConfiguration());
          // Each new gene gets its own clone of the Parameter rather than sharing this one.
          gene.setAllele(m_param.clone());
      }catch (Exception e) {
      }
      return gene;
  }

  protected Object getInternalValue() {
      return m_param;
  }

}
