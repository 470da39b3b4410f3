/*
 * Shows a short text message in an undecorated window owned by the frame from UtilsLeo, using a
 * JToolTip over the whole content pane so the text gets tooltip styling. Callers set the text,
 * then show the window either at given coordinates or centred on screen; both show methods pack
 * first so the window fits the current text.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JToolTip;
import javax.swing.JWindow;

import lordano.utils.UtilsLeo;

/**
 * Class JWindow to show non-framed windows.
 */
public class ToolTipWindow extends JWindow
{
    JToolTip m_toolTip;

    public ToolTipWindow()
    {
        super(UtilsLeo.getFrame());
        initToolTip();
    }
/**
 * Setting text to toolTip
 * @param message
 */
    public ToolTipWindow(String message)
    {
        this();
        setText(message);
  }
/**
 * Initializing toolTip
 */
    private void initToolTip()
    {
        m_toolTip = new JToolTip();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(m_toolTip, BorderLayout.CENTER);
   }

    public void setText(String message)
    {
        m_toolTip.setTipText(message);
    }
/**
 * Centeres window
 */
    public void centerWindow()
    {
        // Uses the window's current size, so it must follow pack(). Example: a 1280x1024 screen
        // and a 200x20 window give the location (540, 502).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = getSize();
        setLocation( (screenSize.width / 2) - (frameSize.width / 2),
                    (screenSize.height / 2) - (frameSize.height / 2));
    }

    public void setVisible(boolean b, int xPos, int yPos)
    {
        // Hiding skips pack and repositioning, so the coordinates are ignored when b is false.
        if(b)
        {
            pack();
            setLocation(xPos, yPos);
        }

        super.setVisible(b);
    }

    public void setCenterVisible(boolean b)
    {
        if(b)
        {
            pack();
            centerWindow();
        }

        super.setVisible(b);
    }

// Test    
    public static void main(String [] args)
    {       
        ToolTipWindow m_ets = new ToolTipWindow("This is a test");
        m_ets.setCenterVisible(true);
    } 
}
