package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.apache.log4j.Category;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Low-level Dialogue with progress progressBar. Implements runnable in order to be run inside separate Thread which also
 * must run calculation job and periodically update progress (via updateProgress). 
 * User can stop job via JButton pressing.
 *
 */

public class MultipleCalculationMonitor implements Runnable
{
     JDialog dialog;
     JProgressBar progressBar;
     JButton stopButton;
     JLabel statusLabel;

     /**
      * Cleared by stopProgressMonitor and polled by the run() loop.
      */
     volatile boolean running;
     int refreshDelay = 300;
     
     int progress = 0;

     private static Category logger = Category.getInstance(MultipleCalculationMonitor.class.getName());

	 /**
	  * Creates new dialog
	  * @param title - dialog title
	  */
     public MultipleCalculationMonitor(String title)
     {
          //Create the dialog
          dialog = new JDialog(UtilsLeo.getFrame(), title, false);   
          buildUi();
          running = true;
     }
     
     //build UI of progress bar: progress bar itself + label + stop button
     private void buildUi()
     {
          JPanel panel = new JPanel();
          dialog.getContentPane().add(panel);

          GridBagLayout gridbag = new GridBagLayout();    
          panel.setLayout(gridbag);

          // gridwidth 3 lets the bar and label span the row. The stop button later sits alone in
          // the middle column.
          GridBagConstraints gbc = new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        		  GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);


          progressBar = new JProgressBar();
          progressBar.setMinimum(0);
          progressBar.setValue(0);
          progressBar.setStringPainted(true);
     	  progressBar.setPreferredSize(new Dimension(300, 15));
          gridbag.setConstraints(progressBar, gbc);
          panel.add(progressBar);
          
		  // The blank text reserves label width, so pack() sizes the dialog for the later status
		  // messages.
		  statusLabel = new JLabel("                    ");
		  
          gbc.gridy = 1;
          gridbag.setConstraints( statusLabel, gbc);
          panel.add( statusLabel);
                    
		  String [] toolTip = { "Stop the calculation"};
		  stopButton = Handler.instance().createButton("Stop Calculation","cancel.gif",150,20,toolTip); 
          gbc.gridy = 2;
	      gbc.gridwidth = 1;
		  gbc.gridx = 1;
          gridbag.setConstraints(stopButton, gbc);
          panel.add(stopButton);
          
          stopButton.addActionListener(new ActionListener()
          {
        	  public void actionPerformed(ActionEvent ae)  
        	  {
        		  statusLabel.setText("Stopping Calculation...");
        		  
        		  new Thread(new Runnable()
        		  {
        			  public void run()
        			  {
		        		  try
		        		  {
			        		 // Clears running after a 2000 ms pause. run() then hides the dialog within
			        		 // one refreshDelay.
			        		 Thread.sleep(2000);
		        			 stopProgressMonitor();
		        		  }catch(Exception e){};
        			  }
        		  }).start();
        	  }
          }
          );
          
          dialog.pack();
     }
     
     //Show or hide the dialog, centering it on screen when shown
     private void setDialogVisible(boolean mode)
     {
          //Center the dialog on the screen
          if(mode)
        	  UtilsLeo.centerDialog(dialog);
          
          dialog.setVisible( mode);
     }

     /**
      * sets maximum of progress base
      * @param max progress base
      */
     public void setMaximum(int max) {progressBar.setMaximum(max);}
     
     /**
      * Set updated progress. This value should be periodically set from calculating job 
      * @param prog current progress value
      */
     public void updateProgress(int prog)
     {
    	 // Stored so the run() loop re-applies it every refreshDelay.
    	 this.progress = prog;
    	 progressBar.setValue(prog);
     }
     
     /**
      * Assign action listener to Stop button
      * @param al action listener
      */
     public void addActionListener(ActionListener al){stopButton.addActionListener(al);
     }
    
     /**
      * Start progress monitor: make progressbar dialog vivible
      */
     public void run()
     {
          setDialogVisible( true);
          statusLabel.setText("Calculating...");
          
          // Polls every refreshDelay (300 ms), so run() returns at most about one delay after
          // running is cleared.
          while(running)
          {
        	   progressBar.setValue(progress);
	           
		        // Wait refreshDelay milliseconds between progress bar updates
		        try
		        {
		              Thread.sleep( refreshDelay);
		        }catch( InterruptedException e){}
          }
           
          setDialogVisible( false);
          dialog.dispose();
     }

     /**
      * Stop progress monitor; run() then hides and disposes the progress dialog
      */
     public void stopProgressMonitor() {running = false;}
     
 
}
