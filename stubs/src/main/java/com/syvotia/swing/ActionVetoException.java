// Stand-in for the Syvotia JWizardPane Swing component (not served by any registry): thrown by a wizard listener
// before a step to stop it; the wizard then stays where it is.
package com.syvotia.swing;

public class ActionVetoException extends Exception {

    private static final long serialVersionUID = 1L;

    public ActionVetoException() {
        super();
    }
}
