/*
 * Unchecked exception with no message or cause, so callers need not declare it.
 */
package unnamed;

public class UncheckedException extends RuntimeException {

  public UncheckedException () {
    super ();
  }

}
