package lordano.utils.config;

/**
 * ExcpConfigVariableNotFound is thrown when the Config object does not
 * contain the ConfigVariable(s) requested
 * <p>
  */
public class ExcpConfigVariableNotFound extends ExcpConfigSystemException  {

  /**
   * Constructor that associates info with the exception
   * @param info
   */
  public ExcpConfigVariableNotFound (String info) {
    // Id and message are fixed; only the info string differs between throws.
    super ("LordaNo_alpha", "No matching config variable(s) found", info);
  }
}
