package lordano.utils.config;

import lordano.utils.LordaNoException;

/**
 ExcpConfigIOError is the exception thrown when a config file
 could not be saved or loaded.
 <p>
 */

public class ExcpConfigIOError extends LordaNoException {
  /**
   * Extends LordaNoException, not ExcpConfigSystemException, so handlers for the latter do not
   * catch it.
   */
  public ExcpConfigIOError(String info) {
    super("LordaNo", "Could not save or load config file", info);
  }
}
