/*
 * Common interface of the quantities stored in a spectrum point. Callers read a value in a chosen
 * unit, compare values, clone them, and write them to or read them from XML.
 */
package lordano.core.Ellipsometry;

import org.jdom.Element;

/**
 * One measured or calculated ellipsometric quantity (reflectance, transmittance, angle, ...).
 */
public interface ElliParameter
{
  int getUnit();
  void setValue(int unit, double value);
  boolean isAbsolute();
  void setAbsolute();
  double getValue2();
  double getValue2(int unit);
  int getSignDigit(int i);
  boolean lessThanEqual(ElliParameter value);
  boolean lessThanEqualAbsolute(ElliParameter value);
  Object clone();
  Element exportXML();
  boolean importXML(Element p);
}
