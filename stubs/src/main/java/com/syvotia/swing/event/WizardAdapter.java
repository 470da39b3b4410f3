// Stand-in for the Syvotia JWizardPane Swing component (not served by any registry): a wizard listener that does nothing,
// to override in part.
package com.syvotia.swing.event;

import com.syvotia.swing.ActionVetoException;

public class WizardAdapter implements WizardListener {

    public void beforeBack(WizardEvent evt) throws ActionVetoException {
    }

    public void afterBack(WizardEvent evt) {
    }

    public void beforeNext(WizardEvent evt) throws ActionVetoException {
    }

    public void afterNext(WizardEvent evt) {
    }

    public void beforeFinish(WizardEvent evt) throws ActionVetoException {
    }

    public void afterFinish(WizardEvent evt) {
    }

    public void beforeCancel(WizardEvent evt) throws ActionVetoException {
    }

    public void afterCancel(WizardEvent evt) {
    }
}
