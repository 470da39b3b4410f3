/*
 * Reports the progress of a long task in a non-modal Swing dialog that is refreshed by polling.
 * The constructor builds the dialog on the calling thread. run() is meant to execute on its own
 * thread: it shows the dialog, then every 200 ms copies the volatile progress and status into the
 * bar and label through the event queue. Worker code calls setProgress and setStatus while run()
 * polls, and the loop ends on stop() or when progress reaches the maximum. addCancelListener lets
 * the caller react to the Cancel button, and closeDialog closes the window directly.
 */
package update;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

class ProgressDialog implements Runnable
{
   private String taskName;
   private String description;
   private JButton cancelButton;
   private JProgressBar progressBar;
   private JLabel statusLabel;
   private JDialog dialog;
   
   /**
    * Serves both as the bar's upper bound and as the threshold at which run() stops polling.
    */
   private int maximum;
   /**
    * Volatile because stop() is called from another thread than the run() loop that reads this
    * flag.
    */
   private volatile boolean running;
   
   /**
    * Written by the worker thread and read once per polling pass; volatile so each pass sees the
    * latest value.
    */
   private volatile int progress;
   private volatile String status;
   
   ProgressDialog(String name, String description, int maximum)
   {
      this.taskName = name;
      this.description = description;
      running = true;
      status = "";
      progress = 0;
      this.maximum = maximum;
      // Must come after the fields are set, because buildUi reads taskName, description and
      // maximum.
      buildUi();
   }
   
   public void setProgress(int progress)
   {
      this.progress = progress;
   }
   
   public void setStatus(String status)
   {
      this.status = status;
   }
   
   public void stop()
   {
      running = false;
   }
   
   private void buildUi()
   {
      // Progress bar dialog.
      JPanel panel = new JPanel();
      panel.setBorder(Constants.getBorder(2, ""));
      GridBagLayout gb = new GridBagLayout();
      panel.setLayout(gb);
      // Rows share this constraint object: start in column 0, span three columns, keep natural
      // size, centred with 5 px insets; later rows change only gridy and a few fields.
      GridBagConstraints c = new GridBagConstraints(0,0,3,1,0,0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5,5,5,5),0,0);
      
      JLabel lbl_task = new JLabel(taskName);
      gb.setConstraints(lbl_task, c);
      panel.add(lbl_task);
      
      c.gridy = 1;
      JLabel lbl_desc = new JLabel(description);
      gb.setConstraints(lbl_desc, c);
      panel.add(lbl_desc);
      
      c.gridy = 2;
      c.weightx = 1;
      statusLabel = new JLabel("");
      // Fixing the preferred and minimum width at 350 keeps the requested size constant however
      // long the status text later becomes.
      statusLabel.setPreferredSize(new Dimension(350, 25));
      statusLabel.setMinimumSize(new Dimension(350, 25));
      gb.setConstraints(statusLabel, c);
      panel.add(statusLabel);
      
      // ProgressBar
      c.gridy = 3;
      progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, maximum);
      progressBar.setStringPainted(true);
      gb.setConstraints(progressBar, c);
      panel.add(progressBar);
      
      // Cancel button
      c.gridy = 4;
      // The button occupies one cell at column 1, the middle of the three columns spanned above.
      c.gridwidth = 1;
      c.gridx = 1;
      c.weightx = 1;
      String[] cancelTip = new String[1];
      cancelTip[0] = "Stops the " + taskName; 
      cancelButton = Handler.instance().createButton("Cancel", "Cancel_.gif", 120, 20,
            cancelTip);
      gb.setConstraints(cancelButton, c);
      panel.add(cancelButton);
      
      // Non-modal, so setVisible(true) returns at once and does not hold up the event thread.
      dialog = new JDialog(UtilsLeo.getFrame(), false);
      dialog.setTitle("Progress Dialog");
      dialog.getContentPane().add(panel);
      dialog.pack();
      UtilsLeo.centerDialog(dialog);
   }
   public void addCancelListener(ActionListener listener)
   {
      cancelButton.addActionListener(listener);
   }

   public void closeDialog()
   {
      // After dispose the dialog is no longer displayable, so a second call, or a call after run()
      // has closed it, returns without action.
      if (dialog == null || !dialog.isDisplayable())
      {
         return;
      }
      
      dialog.setVisible(false);
      dialog.dispose();
   }

   /**
    * Shows the dialog and refreshes it every 200 ms until stopped or the maximum is reached.
    */
   public void run()
   {
      // Swing components are touched only on the event dispatch thread; this method itself sleeps
      // in a loop and would freeze the UI if run there.
      SwingUtilities.invokeLater(new Runnable() {
         public void run()
         {
            dialog.setVisible(true);
            dialog.toFront(); 
         }
      });
      
      while(running)
      {
         // Copying to finals fixes the values for this pass, so the queued update shows the same
         // progress that the end test below uses.
         final int p = progress;
         final String s = status;
         SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
               progressBar.setValue(p);
               statusLabel.setText(s);
               statusLabel.validate();
            }
         });
         // The final value is queued for drawing before the loop ends. With maximum 0, the loop
         // ends after its first pass.
         if (p >= maximum)
         {
            running = false;
         }
         try
         {
            // sleep is static and pauses the current thread; an interruption is swallowed and does
            // not end the loop, only the running flag does.
            Thread.currentThread().sleep(200L);
         }catch(Exception e){}
      }
      
      // Queued after every update, so the event thread applies the last progress before the dialog
      // is hidden and disposed.
      SwingUtilities.invokeLater(new Runnable() {
         public void run()
         {
            dialog.setVisible(false);
            dialog.dispose();
         }
      });
   }
}
