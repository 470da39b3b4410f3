package lordano.core.Ellipsometry;

/**
 * A set of measured parameters addressed by the ElliDerivConstants indices.
 */
public interface VariableInter extends Cloneable
{
  ElliParameter getValue(int index);
  boolean lessThanEqual(VariableInter inter, int index);
  boolean lessThanEqualAbsolute(VariableInter inter, int index);
  void setValue(int index, int length);
  Object clone();
}
