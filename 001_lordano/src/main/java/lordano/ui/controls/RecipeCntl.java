/*
 * Declares an empty public controller class with no fields or methods.
 */
package lordano.ui.controls;

public class RecipeCntl {
}
