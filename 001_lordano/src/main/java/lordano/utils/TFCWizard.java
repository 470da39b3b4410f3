/*
 * Wizard pane subclass that applies fixed branding images, hides control buttons 3 and 4, and can
 * place itself in a new frame or a modal dialog. createFrame and createDialog both add the pane as
 * the window content, register WListener so the close box calls cancel(), pack and center the
 * window and make button 1 the default button. The dialog path also strips Escape handling.
 * enableListener swaps the texts and mnemonics of buttons 1 and 3 while the last page is shown.
 * Page descriptions are edited as HTML to append or strip one highlighted message.
 */
package lordano.utils;

import com.syvotia.swing.JWizardPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Our LordaNoWizard enhancement of JWizardPane
 *
 */
public class TFCWizard extends JWizardPane
{
  /**
   * Holds the frame made by showFrame, or the dialog's owner frame from createDialog; closeWizard
   * hides, disposes and clears it.
   */
  private JFrame parentFrame;

  public TFCWizard()
  {
    super();
    initBranding();
  }

  private void initBranding()
  {
    setSideImageIcon(Handler.instance().getImage("install-side.gif"));
    setBannerImage(Handler.instance().getImage("install-banner.gif").getImage());
    setLogoIcon(Handler.instance().getImage("install-icon.gif"));
    setLogoText("Acme Thinfilm Ltd.");
    // Button 3 is hidden here, yet the listener from enableListener still uses it as the partner
    // of button 1 in the swap.
    getControlButton(3).setVisible(false);
    getControlButton(4).setVisible(false);
    putClientProperty("JWizardPane.interiorPageStyle", "BannerTip");
  }

  public boolean hasChangeListener()
  {
    ChangeListener[] l = super.getChangeListeners();
    // True only with two or more change listeners, so a single registered listener still gives
    // false.
    if ((l != null) && (l.length >= 2)) {
      return true;
    }
    else {
      return false;
    }
  }

  public void enableListener()
  {
    // Each call adds a separate listener with its own saved texts, mnemonics and swapped flag.
    addChangeListener( new ChangeListener() {
      // Values saved at the last swap; restoreButtons writes them back, and swapped prevents a
      // second swap while the last page stays selected.
      int firstMnemonic;
      int secondMnemonic;
      String firstText;
      String secondText;
      boolean swapped;

      private void swapButtons(JButton first, JButton second) {
        firstMnemonic = first.getMnemonic();
        secondMnemonic = second.getMnemonic();
        firstText = first.getText();
        secondText = second.getText();
        first.setText(secondText);
        second.setText(firstText);
        first.setMnemonic(secondMnemonic);
        second.setMnemonic(firstMnemonic);
      }

      private void restoreButtons(JButton first, JButton second) {
        first.setText(firstText);
        second.setText(secondText);
        first.setMnemonic(firstMnemonic);
        second.setMnemonic(secondMnemonic);
      }

      public void stateChanged(ChangeEvent e) {
        JWizardPane wizard = (JWizardPane) e.getSource();
        final JButton nextButton = wizard.getControlButton(1);
        final JButton finishButton = wizard.getControlButton(3);
        // An empty wizard or any page but the last restores the buttons: with 4 pages, indices 0
        // to 2 restore and index 3 swaps. firstText and secondText stay null until the first swap,
        // so nothing is restored before one has happened.
        if ((wizard.getPageCount() == 0 || wizard.getSelectedIndex() != wizard.getPageCount() - 1)) {
          if (firstText != null && secondText != null) {
            restoreButtons(nextButton, finishButton);
          }
          swapped = false;
        } else if (!swapped) {
          swapButtons(nextButton, finishButton);
          swapped = true;
        }
      }
    });

  }

  private void applyDefaultButton(JFrame fr)
  {
    final JButton nextButton = getControlButton(1);
    // A root pane's default button fires on Enter, so Enter activates button 1.
    fr.getRootPane().setDefaultButton(nextButton);
  }

  private void configureDialog(final JDialog dlg)
  {
    final JButton nextButton = getControlButton(1);
    dlg.getRootPane().setDefaultButton(nextButton);

    KeyStroke ks = KeyStroke.getKeyStroke('\u001b');
    // Only this pane's own focused-window input map and action map are edited, not their parent
    // maps.
    InputMap im = getInputMap(WHEN_IN_FOCUSED_WINDOW);
    ActionMap am = getActionMap();
    if ((im != null) && (am != null)) {
      // Escape must not cancel the wizard
      im.remove(ks);
      am.remove("cancel");
    }
  }


  /**
   * shows wizard as frame
   *
   * @param title window title
   */
  public void showFrame(String title)
  {
    parentFrame = createFrame(title);
    // The frame is not modal, so this returns as soon as it is shown.
    parentFrame.show();
  }

  protected JFrame createFrame(String title)
  {
    if (title == null)
    {
      title = UIManager.getString("WizardPane.titleText");
    }

    JFrame fr = UtilsLeo.getJFrame();
    super.setWindow(fr);

    fr.setTitle(title);

    // The window does not close itself; WListener sends the close box to cancel() instead.
    fr.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    fr.getContentPane().setLayout(new BorderLayout());
    fr.getContentPane().add(TFCWizard.this, BorderLayout.CENTER);

    fr.addWindowListener(new WListener());
    setWindow(fr);
    // Packing after the pane is added sizes the window to its preferred size, and centering
    // afterwards uses that size.
    fr.pack();

    fr.setResizable(true);
    applyDefaultButton(fr);
    UtilsLeo.centerDialog(fr);

    return fr;
  }


  public void showDialog(String title)
  {
    JDialog dlg = createDialog(title);
    // The dialog is modal, so this blocks until it is hidden; only then is it disposed if it is
    // still displayable.
    dlg.setVisible(true);

    if ((dlg != null) && dlg.isDisplayable())
    {
      dlg.dispose();
    }
  }

  protected JDialog createDialog(String title)
  {
    if (title == null)
    {
      title = UIManager.getString("WizardPane.titleText");
    }

    // The title goes on the owner frame, not on the dialog, which is created without one;
    // closeWizard later disposes this owner.
    parentFrame = UtilsLeo.getJFrame();
    parentFrame.setTitle(title);
    final JDialog dlg = new JDialog(parentFrame, true);
    super.setWindow(dlg);
    dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dlg.getContentPane().setLayout(new BorderLayout());
    dlg.getContentPane().add(TFCWizard.this, BorderLayout.CENTER);

    dlg.addWindowListener(new WListener());
    setWindow(dlg);
    dlg.pack();

    UtilsLeo.centerDialog(dlg);

    dlg.setResizable(true);
    configureDialog(dlg);
    return dlg;
  }

  public void closeWizard()
  {
    // Does nothing when no frame exists or it is already disposed; clearing parentFrame makes a
    // second call do nothing.
    if(null != parentFrame && parentFrame.isDisplayable()){
        parentFrame.getRootPane().setDefaultButton(this.getControlButton(1));
        parentFrame.setVisible(false);
        parentFrame.dispose();
        parentFrame = null;
    }
  }

  public void addMessageToCurrent(String strMsg)
  {
    // Example: for "Step - go" with message "Bad", the result is "<html>Step   go-<font
    // color=#CC0000><b>Bad</b></font> </html>".
    String curDesc = super.getDescriptionAt(super.getSelectedIndex());

    //first cut off existing font tag if exists
    if (null != curDesc)
    {
      if (curDesc.indexOf("<font") != -1)
      {
        // Everything from the first "<font" on is dropped, including an earlier message and its
        // closing tag, so only one message is kept.
        curDesc = curDesc.substring(0, curDesc.indexOf("<font"));
      }
    }

    String myErrString = "<font color=#CC0000><b>" + strMsg + "</b></font> </html>";

    if (curDesc == null || curDesc.indexOf("<html") == -1)
    {
      curDesc = "<html>" + (curDesc == null ? "" : curDesc);
    }

    // Every '-' in the kept text becomes a space, including the separator left by an earlier
    // message, so exactly one '-' comes before the new message.
    curDesc = curDesc.replace('-',' ');
    curDesc = curDesc + "-" + myErrString;

    super.setDescriptionAt(super.getSelectedIndex(), curDesc);
  }

  public void removeCurrentErrorMessage()
  {
    String curDesc = super.getDescriptionAt(super.getSelectedIndex());

    //first cut off existing font tag if exists
    if (null != curDesc)
    {
      if (curDesc.indexOf("<font") != -1)
      {
        // The separator '-' stays, so "<html>Step-<font …>…</html>" becomes "<html>Step-</html>";
        // descriptions without a font tag are left unchanged.
        curDesc = curDesc.substring(0, curDesc.indexOf("<font")) + "</html>";
        super.setDescriptionAt(super.getSelectedIndex(), curDesc);
      }
    }
  }

  public void stateChangedFire()
  {
      // Public way to fire the pane's change event, which runs listeners such as the button
      // swapper from enableListener.
      this.fireStateChanged();
  }
/**
 * custom listener for handling close button
 */
  class WListener extends AbstractAction implements WindowListener
  {
    public void actionPerformed(ActionEvent e)
    {
      // As an action it also cancels, but the shown code registers it only as a window listener.
      cancel();
    }

    public void windowOpened(WindowEvent e)
    {
    }

    public void windowClosing(WindowEvent e)
    {
      // The window's own close is disabled, so clicking the close box reaches the wizard only
      // through this call.
      cancel();
    }

    public void windowClosed(WindowEvent e)
    {
    }

    public void windowIconified(WindowEvent e)
    {
    }

    public void windowDeiconified(WindowEvent e)
    {
    }

    public void windowActivated(WindowEvent e)
    {
    }

    public void windowDeactivated(WindowEvent e)
    {
    }
  }

}
