package lordano.utils;

/**
 * Collects error message lines until they are read.
 */
public class ErrorMessageHelper {
  private String[] messages;

  public void addErrorMessage(String message) {
    messages = UtilsLeo.addToArray(messages, message);
  }

  public boolean hasMessage() {
    return messages != null;
  }

  /** The collected lines (null if none); they are cleared, so each is delivered once. */
  public String[] getErrorMessage() {
    String[] ret = messages;
    messages = null;
    return ret;
  }
}
