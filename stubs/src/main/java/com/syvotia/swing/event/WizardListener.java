// Stand-in for the Syvotia JWizardPane Swing component (not served by any registry): hears the Back, Next, Finish and
// Cancel steps of a wizard; a "before" method may veto its step.
package com.syvotia.swing.event;

import java.util.EventListener;

import com.syvotia.swing.ActionVetoException;

public interface WizardListener extends EventListener {

    void beforeBack(WizardEvent evt) throws ActionVetoException;

    void afterBack(WizardEvent evt);

    void beforeNext(WizardEvent evt) throws ActionVetoException;

    void afterNext(WizardEvent evt);

    void beforeFinish(WizardEvent evt) throws ActionVetoException;

    void afterFinish(WizardEvent evt);

    void beforeCancel(WizardEvent evt) throws ActionVetoException;

    void afterCancel(WizardEvent evt);
}
