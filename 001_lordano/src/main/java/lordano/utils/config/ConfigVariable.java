package lordano.utils.config;

/**
 A ConfigVariable represents one of the parameters in the Config object.
 <p>
 A ConfigVariable can either have a single String value or multiple String
 values.  This maintains the compatibility with previous usage of
 ConfigVars that had single String values, as well as the additional flexibility
 of having multiple String values. When getValues() is used on a single-valued
 ConfigVar, the array of strings returned has only one element - the one value.
 <p>
 A ConfigVariable has three fields: A name, a value, and a boolean defaultValue.
 The defaultValue field indicates that the current  value of the ConfigVariable
 is a "default" value rather than a user-entered one.
 */

public class ConfigVariable {
  /** name of the parameter */
  private String name;

  /** value of the parameter, used for single valued parameters */
  private String value;

  //default value is false
  private boolean defaultValue = false;

  /** values of the parameter, used for multipled values */
  private String[] values = null;

  /**
   return the name of the parameter
   @return name of parameter
   */
  public String getName() { return name; }

  /**
   return the value of the parameter if it has single value
   @return single value of parameter
   */
  public String getValue() { return value; }

  /**
   return the values of the parameter if it has multiple values
   @return array of String elements representing values of the parameter
   */
  public String[] getValues() { return values; }

  /**
   return the boolean value of defaultValue
   @return boolean value of defaultValue
   */
  public boolean isDefault() { return  defaultValue; }

  /**
   Return the config variable in string representation
   @return String representation of the parameter
   */
  public String  toString(){
    // Shows only the single value; for a multi-valued variable that is the first element.
    StringBuffer buf = new StringBuffer();
    buf.append(name).append(", ");
    buf.append(value).append(", ");
    buf.append(defaultValue);
    return buf.toString();
  }

  /**
   Constructor to create a single valued parameter.
   @param varName name of the parameter
   @param varValue value of the parameter as String
   @param varDefault boolean value of defaultValue
   */
  public ConfigVariable(String varName, String varValue , boolean varDefault) {
    // Both strings are trimmed, so a null name or value throws NullPointerException.
    name = varName.trim();
    value = varValue.trim();
    defaultValue = varDefault;

    // A single value is also exposed as a one-element array, so getValues is never null for this
    // form.
    values = new String[1];
    values[0] = value;
  }

  /**
   Constructor to create a multiple valued parameter.
   @param varName name of the parameter
   @param varValues values of the parameter as String
   @param varDefault boolean value of defaultValue
   */
  public ConfigVariable(String varName, String[] varValues, boolean varDefault) {
    name = varName.trim();
    // The array is kept as passed and untrimmed, so later changes by the caller show through.
    values = varValues;
    defaultValue = varDefault;
    // An empty array throws ArrayIndexOutOfBoundsException here, a null one NullPointerException.
    value = values[0];
  }
}
