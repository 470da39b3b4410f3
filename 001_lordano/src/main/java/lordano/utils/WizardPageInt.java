package lordano.utils;

/**
 * Contract for a wizard page; failure is reported by return value, not thrown.
 */
public interface WizardPageInt {
  /**
   * Performs the page's action.
   * @return boolean for failure (false) or success (true)
   */
  public boolean performAction();

  public String getMessage();

}
