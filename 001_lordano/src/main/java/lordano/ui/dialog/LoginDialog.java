/*
 * Shows a modal login form, made of a username combo box and a password field, through JOptionPane
 * and checks the typed password against the user profile that ConfigurationManager loads. login()
 * fetches the user names, builds the panel with buildForm and then runs startLogin. buildForm must
 * run first, because confirmLogin and checkPassword read panel, userCombo and passwordField.
 * startLogin shows the dialog again after each wrong password until the password matches or the
 * user backs out. A third button runs a hint question and, after a correct answer, shows the
 * stored password and reopens the dialog.
 */
package lordano.ui.dialog;

import java.awt.GridLayout;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.log4j.Category;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;

/**
 * The dialog is implemented using JOptionPane.
 * The login dialog returns true if confirmed login and false otherwise.
 */

public class LoginDialog {

	/**
	 * The dotted parts join to this class's fully qualified name.
	 */
	Category logger = Category.getInstance(
		"lordano" + "." + "ui" + "." + "dialog" + "." + "LoginDialog");

	JComboBox userCombo;
	JPasswordField passwordField;
	JPanel panel;

	/**
	 * The order matters because showOptionDialog returns the index of the chosen label, so 0 is
	 * Login, 1 is Cancel and 2 is Forgot Password, as confirmLogin checks.
	 */
	final String[] buttonLabels = { "Login", "Cancel", "Forgot Password" };

	LoginDialog() {}

	private void buildForm(String[] userNames) {

		panel = new JPanel();
		panel.setLayout(new GridLayout(2, 2, 5, 5));

		// setting the label and combo box component
		JLabel myLabel = new JLabel("Username:");
		panel.add(myLabel);
		userCombo = new JComboBox(userNames);
		// The array must hold at least one name, since selecting index 0 in an empty combo box
		// throws.
		userCombo.setSelectedIndex(0);
		panel.add(userCombo);

		// setting the password label and component
		myLabel = new JLabel("Password:");
		panel.add(myLabel);
		passwordField = new JPasswordField(8);
		panel.add(passwordField);
	}

	/**
	 * Returns true only once checkPassword succeeds; any false from confirmLogin, on the first try
	 * or a retry, ends the login with false.
	 */
	public boolean startLogin() {

		if (confirmLogin()) {

			// login was selected
			logger.info("Login is selected--- checking password");
			// login was selected, and password was not correct
			// keep checking until password is correct or cancel is pressed
			while (!checkPassword()) {
				String msg[] =
					new String[] {
						"The password is NOT correct",
						"Please note that password is case sensitive",
						"Try 'Forgot password' button to review the hint",
						"If you can not recover passowrd please contact Northwind Tools" };
				Handler.instance().popMessage(msg, "Password problem", "warning");
				if (!confirmLogin())
					return false;
			}
		}

		else
			return false;

		return true;
	}

	/**
	 * Returns false when the profile fails to load or has no password; for example, stored "abc"
	 * and typed " abc " match after trim.
	 */
	private boolean checkPassword() {

		boolean properPassword = false;

		String userEntered = (String) userCombo.getSelectedItem();

		String pswd = passwordField.getText().trim();
		logger.info("entered password received");

		if (ConfigurationManager.instance().loadUserProfile(userEntered)) {

			String pswddb = ConfigurationManager.instance().getProperty("password");
			logger.info("Password in the database loaded");

			properPassword = (pswddb != null && pswd.equals(pswddb)) ? true : false;
		}
		return properPassword;
	}

	private boolean confirmLogin() {
		boolean properPassword = true;

		// Closing the window returns -1, which reaches the final else and gives false.
		int result =
			JOptionPane.showOptionDialog(UtilsLeo.getFrame(), panel, "Login Dialog", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttonLabels, buttonLabels[0]);

		if (result == 0)
			return true; // Login selected
		if (result == 1)
			return false; // Cancel selected

		// If the hint or the answer is missing, properPassword (true) is returned, so the caller
		// checks the password as if Login had been pressed.
		if (result == 2) // Forgot password

			{
			String userEntered = (String) userCombo.getSelectedItem();
			String pswdEntered = passwordField.getText().trim();
			String hintPwsdDb = null;
			String hintAnswerDb = null;

			if (ConfigurationManager.instance().loadUserProfile(userEntered)) {

				hintPwsdDb = ConfigurationManager.instance().getProperty("hint");
				hintAnswerDb = ConfigurationManager.instance().getProperty("answer");
			}

			// Are there hint and answer in the database?
			if (hintPwsdDb != null && hintAnswerDb != null) {

				String messages[] = new String[] { "Your password hint is ", "********" + hintPwsdDb + "********", "Please enter the answer" };

				String userAnswer = Handler.instance().popInputDialog(messages, "Hint Answer", "info");

				// user pressed cancel
				if (userAnswer == null)
					return false;

				if (hintAnswerDb.equals(userAnswer)) {
					messages = new String[] { "Your password is ", "******" + ConfigurationManager.instance().getProperty("password") + "*****" };
					Handler.instance().popMessage(messages, "Forgotten Password", "info");

					// Shows the dialog again and passes on its result, so the caller treats the
					// new choice like the first one.
					if (confirmLogin())
						return true;
					else
						return false;

				} else
					return false;

			}

			else
				return properPassword;

		} else
			return false;
	}

	public boolean login() {

		boolean login = false;
		logger.info("Getting user names");
		String userNames[] = ConfigurationManager.instance().getUserNames();
		// A null list means the login database could not be read, so an error is shown and false
		// is returned.
		if (userNames != null) {
			logger.info("Starting login");
			buildForm(userNames);
			if (startLogin())
				login = true;
		} else {
			String messages[] =
				new String[] {
					"Login database is not available or corrupted",
					"Database (files: user.db, user.idx) should be located",
					"in the " + System.getProperty("user.dir") + File.separator + "db directory",
					null };
			Handler.instance().popMessage(messages, "Problem with Login Db", "error");
			login = false;
		}

		return login;
	}
}
