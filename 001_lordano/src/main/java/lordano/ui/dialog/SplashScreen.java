package lordano.ui.dialog;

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

/**
* Description: Splash Screen for the TFCompanion
*/
public class SplashScreen extends Window {
    
/**
 * The local of the same name in initComponents hides this field, so the layout uses the image
 * width, not 380.
 */
private int m_width = 380;
    
    /** The progress bar. */
    private JProgressBar m_progressBar;
    
    /** The label that shows the progress text. */
    private JLabel lbl_progress;
    
    /**
     * Instantiates a new splash screen.
     *
     * @param frame the frame
     */
    public SplashScreen(Frame frame) {
        // frame must be a non-null Frame, because initComponents casts the parent and sets its
        // title.
        super(frame);
        initComponents();
        // pack must come before centring so getSize returns the real size.
        pack();
        centerOnScreen();
    }
    
    /**
     * Inits the components.
     */
    private void initComponents() {
        // main title
    	((Frame) getParent()).setTitle("TFCompanion Splash Screen");
        
        JPanel p = new JPanel();
        GridBagLayout gridBag = new GridBagLayout();
        p.setLayout(gridBag);
        GridBagConstraints c = new GridBagConstraints(
            0,0,1,1,1.0,1.0,GridBagConstraints.NORTH,
            GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0);
        // get the image for splash screen
        String source = Handler.instance().getApplicationConfig().getProperty("Splash");
        ImageIcon image = Handler.instance().getImage(source);
        JLabel l = new JLabel(image);
        gridBag.setConstraints(l,c);
        p.add(l);
        // label to show progress of related tasks
        lbl_progress = new JLabel();
        // The label and progress bar take the image width so all three rows line up.
        int m_width = image.getImage().getWidth(null);
        lbl_progress.setPreferredSize(new Dimension(m_width, 20));
        lbl_progress.setMinimumSize(new Dimension(m_width, 20));
        lbl_progress.setForeground(Color.BLACK);
        c.gridy = 1;
        c.anchor =  GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(lbl_progress,c);
        p.add(lbl_progress);
        // progress bar
        m_progressBar = new JProgressBar();
        m_progressBar.setPreferredSize(new Dimension(m_width, 8));
        m_progressBar.setMinimumSize(new Dimension(m_width, 8));
        m_progressBar.setBackground(Color.WHITE);
        m_progressBar.setForeground(new Color(0xFF7200));
        m_progressBar.setValue(0);
        c.gridy = 2;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(m_progressBar,c);
        p.add(m_progressBar);
        // add to main panel
        add(p,BorderLayout.CENTER); 
    }
    
    /**
     * Sets the maximum of the progress bar.
     *
     * @param maximum the new maximum
     */
    public void setMaximum(int maximum) {
        // Unlike setValue and setText, this runs on the caller's thread.
        m_progressBar.setMaximum(maximum);
    }

	/**
	 * Sets the value of the progress bar.
	 * 
	 * @param value
	 *            the new value
	 */
	public void setValue(final int value) {
		// Deferred to the event thread so a loader on another thread can report progress. Updates
		// are applied in call order.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_progressBar.setValue(value);
			}
		});
	}
    
    /**
     * Sets the text of the progress label.
     *
     * @param text the new text
     */
    public void setText(final String text) {
    	SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lbl_progress.setText(text);
			}
		});
    }
    
    /**
     * Centers the splash screen on the screen.
     */
    private void centerOnScreen() {
        Dimension screenDim = getToolkit().getScreenSize();
        Dimension windowDim = getSize();
        // For example, a 1920 x 1080 screen and a 380 x 300 window give (960 - 190, 540 - 150) =
        // (770, 390).
        setLocation(screenDim.width/2 - windowDim.width/2,
            screenDim.height/2 - windowDim.height/2);
    }
}
