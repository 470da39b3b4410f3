/*
 * Checked exception with no message or cause, only a no-argument constructor.
 */
package unnamed;

public class CheckedException extends Exception {

  public CheckedException () {
    super ();
  }

}
