package lordano.core.Ellipsometry;

import org.jdom.Element;

/**
 * A spectrum variable such as wavelength, angle, thickness or optical constant, kept in one
 * internal unit and read in any of the units listed by getLabels.
 */
public interface ParameterInter
{
  double getValue1(int unit);
  double getValue2(int unit);
  void setValue(int unit, double value);
  String[] getLabels();
  String getLabel(int unit);
  int getDefaultUnit();
  int getSDigit(int unit);
  int getLabelDescriptorMatch(String name);
  String getLabelDescriptor(int unit);
  boolean lessThanEqual(ParameterInter pi);
  boolean lessThan(ParameterInter pi);
  ParameterInter copy();
  String toString(int unit);
  Element exportXML();
  boolean importXML(Element element);
}
