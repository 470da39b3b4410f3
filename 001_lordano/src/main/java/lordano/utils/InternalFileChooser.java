/*
 * A JFileChooser that accepts both files and directories and can be embedded in a panel.
 * getFilePanel puts the chooser inside a titled border and hides its approve and cancel buttons,
 * so the surrounding dialog must supply its own controls. A null or nonexistent current directory
 * falls back to the working directory.
 */
package lordano.utils;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * File chooser that can be embedded in a panel, without its own control buttons
 */
public class InternalFileChooser extends JFileChooser
{
   public InternalFileChooser()
   {
      setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
   }

   /**
    * The chooser adds itself to the new panel, and a Swing component has only one parent, so
    * calling this again moves it out of the earlier panel.
    */
   public JPanel getFilePanel(String title)
   {
      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      panel.add(this, BorderLayout.CENTER);
      panel.setBorder(Constants.getBorder(1, title));
      setControlButtonsAreShown(false);
      return panel;
   }

   public void setCurrentDirectory(File currentDirectory)
   {
      // For example, a directory that has been deleted, or null, becomes user.dir instead of
      // leaving the chooser without a valid location.
      if (currentDirectory == null || !currentDirectory.exists())
         currentDirectory = new File(System.getProperty("user.dir"));
      super.setCurrentDirectory(currentDirectory);
   }

   /**
    * Shows the embedded chooser in a centered dialog so its appearance can be checked by hand.
    */
   public static void main(String[] args)
   {
      Handler.instance().setLookFeel();
      InternalFileChooser chooser = new InternalFileChooser();
      JPanel panel = chooser.getFilePanel("Test");
      JDialog dialog = new JDialog(UtilsLeo.getFrame());
      dialog.getContentPane().setLayout(new BorderLayout());
      dialog.getContentPane().add(panel, BorderLayout.CENTER);
      UtilsLeo.centerDialog(dialog);
      dialog.setVisible(true);


   }
}
