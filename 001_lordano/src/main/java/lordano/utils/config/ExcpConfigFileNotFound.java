package lordano.utils.config;

/**
 *
 * ExcpConfigFileNotFound is the exception thrown when the Config cannot
 * locate its configuration (*.cfg) file
 * <p>
 *
 */

public class ExcpConfigFileNotFound extends ExcpConfigSystemException {
  public ExcpConfigFileNotFound(String info) {
    // Id and message are fixed; only info varies per throw.
    super("LordaNo_alpha", "Config file not found", info);
  }
}
