// Stand-in for the Syvotia JWizardPane Swing component (not served by any registry): tells a wizard listener of a step;
// the source is the wizard.
package com.syvotia.swing.event;

import java.util.EventObject;

public class WizardEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public WizardEvent(Object source) {
        super(source);
    }
}
