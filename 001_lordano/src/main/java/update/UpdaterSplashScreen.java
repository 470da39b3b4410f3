/*
 * Shows an undecorated splash window: an image with a text line and a thin orange progress bar
 * under it, both as wide as the image. The constructor lays out, packs and centres the window but
 * does not show it. setValue and setText queue their changes on the event dispatch thread, so a
 * loader thread may call them, while setMaximum changes the bar on the calling thread. main
 * displays the window alone for a quick look.
 */
package update;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import lordano.utils.Handler;

public class UpdaterSplashScreen extends Window
{
   JProgressBar m_progressBar;
   JLabel lbl_progress;
   
   public UpdaterSplashScreen(Frame frame)
   {
      super(frame);
      setBackground(Color.lightGray);
      buildLayout();
      pack();
      // Centring follows pack() because the window's size is only known once it has been packed.
      centerOnScreen();
   }

   private void centerOnScreen()
   {
      Dimension dScreen = getToolkit().getScreenSize();
      Dimension dSplash = this.getSize();
      // With a 1920x1080 screen and a 400x300 window, the location is (960-200, 540-150) = (760,
      // 390).
      this.setLocation(dScreen.width/2-dSplash.width/2, dScreen.height/2-dSplash.height/2);
   }

   private void buildLayout()
   {
      JPanel panel = new JPanel();
      GridBagLayout gb = new GridBagLayout();
      panel.setLayout(gb);
      
      // A single column: the image goes in row 0 and fills its cell, while the label and bar go in
      // rows 1 and 2.
      GridBagConstraints c = new GridBagConstraints(0,0,1,1,1d,1d,
            GridBagConstraints.NORTH,GridBagConstraints.BOTH,
            new Insets(0,0,0,0),0,0);
      
      ImageIcon image = Handler.instance().getImage("Installer_splash.jpg");
      JLabel lbl_splash = new JLabel(image);
      gb.setConstraints(lbl_splash,c);
      panel.add(lbl_splash);
      
      // Progress text and bar
      lbl_progress = new JLabel();
      
      // The image width sets the width of both the label and the bar, so the three line up.
      int width = image.getImage().getWidth(null);
      lbl_progress.setPreferredSize(new Dimension(width, 20));
      lbl_progress.setMinimumSize(new Dimension(width, 20));
      lbl_progress.setForeground(Color.BLACK);

      c.gridy = 1;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.HORIZONTAL;
      gb.setConstraints(lbl_progress,c);
      panel.add(lbl_progress);

      m_progressBar = new JProgressBar();
      m_progressBar.setPreferredSize(new Dimension(width, 4));
      m_progressBar.setBackground(Color.WHITE);
      m_progressBar.setForeground(new Color(0xff7200));
      m_progressBar.setValue(0);
      
      c.gridy = 2;
      // The spare vertical weight goes to the bar's row.
      c.weighty = 1.0;
      gb.setConstraints(m_progressBar,c);
      panel.add(m_progressBar);

      add(panel, BorderLayout.CENTER);
   }

   public void setMaximum(int max)
   {
     m_progressBar.setMaximum(max);
   }

   public void setValue(int value)
   {
      // Copied into a final local so the anonymous Runnable can capture it.
      final int progress = value;
      Runnable doSetProgress = new Runnable() 
      {
         public void run()
         {
            m_progressBar.setValue(progress);
         }
      };
      SwingUtilities.invokeLater(doSetProgress);
   }

   public void setText(String text)
   {
      final String message = text;
      Runnable doSetText = new Runnable() 
      {
         public void run()
         {
            lbl_progress.setText(message);
         }
      };
      SwingUtilities.invokeLater(doSetText);
   } 
               
   /**
    * Uses a new, never-shown Frame as owner; nothing closes the window.
    */
   public static void main(String args[])
   {
      Handler.instance().setLookFeel();
      
      UpdaterSplashScreen splash = new UpdaterSplashScreen(new Frame());
      splash.setVisible(true);
   }
}
