package lordano.image;

import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import org.apache.log4j.Category;

/********************************************************************************
 * ImagePanel is a scrollable JPanel derived class to arrange the image canvas
 *
 *********************************************************************************
 */
public class ImagePanel extends JPanel implements Scrollable {

    private static Category logger  = Category.getInstance(ImagePanel.class.getName());

    private ImagePlus m_imp;
    private ImageCanvasEigen m_imc;
    private Component m_container;
    private double m_initialMagnification = 1.0;

    int m_width, m_height;
    boolean m_enableScale;

    private int maxUnitIncrement = 1;

    /*****************************************************************************
     * Package constructor
     * @param ImagePlus to display
     *****************************************************************************/
    ImagePanel(ImagePlus ip) {
        this(ip, ip.getWidth(), ip.getHeight());
    }


    /*****************************************************************************
     * Private constructor
     * @param ImagePlus to display
     * @param width int image size along x axis pixels
     * @param height int image size along y axis pixels
     ***************************************************************************/
    private ImagePanel(ImagePlus ip, int width, int height) {
        // Passing true makes the panel double buffered.
        super(true);
        m_width = width;
        m_height = height;
        m_imp = ip;
        initCanvas();
    }

    /***************************************************************************
     * Initialize Image canvas
     *************************************************************************/
    private void initCanvas() {
        m_imc = new ImageCanvasEigen(m_imp);
        setLayout(new ImageLayout(m_imc));
        add(m_imc);
    }

    /***************************************************************************
     * Refreshes the image window, the panel and the canvas
     *************************************************************************/
    public void updateImagePanel() {
        // The image window is updated first, then the layout is revalidated for any size change,
        // and then the canvas and the panel are repainted.
        m_imp.updateAndRepaintWindow();
        validate();
        m_imc.repaint();
        repaint();
    }

    /**************************************************************************
     * @return double Magnification at opening
     **************************************************************************/
    public double getInitialMagnification() {
        return m_initialMagnification;
    }

    /**************************************************************************
     * Called by the layout manager to determine the preferred size of the container.
     * @return Desired dimension for the image panel
     *************************************************************************/
    public Dimension getPreferredSize() {
        double mag = m_imc.getMagnification();
        // The preferred size is the image size times magnification plus a 5-pixel margin. For
        // example, 400x300 at magnification 2 gives 805x605, with fractions truncated.
        return new Dimension((int)(m_imp.getWidth()*mag + 5), (int)(m_imp.getHeight()*mag + 5));
    }

    /**************************************************************************
     * @return Desired dimension for scroll pane
     *************************************************************************/
    public  Dimension getPreferredScrollableViewportSize() {
        // The viewport asks for the whole magnified image and shrinks only when its container
        // cannot fit it.
        return getPreferredSize();
    }

    /**********************************************************************************************
     * Return the distance to scroll when shifting one unit in same direction as current position
     *********************************************************************************************
     * @param   visibleRect  The view area visible within the viewport
     * @param   orientation  Either SwingConstants.VERTICAL or SwingConstants.HORIZONTAL.
     * @param   direction    Greater than zero to scroll down/right.
     * @return  int The "unit" increment for scrolling in the specified direction
     **********************************************************************************************/
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        int partial = 0;
        int pos;
        int inc = 0;

        if (orientation == SwingConstants.HORIZONTAL)
            pos = visibleRect.x;
        else
            pos = visibleRect.y;
        if (direction < 0) {
            // Unit scrolling snaps to multiples of maxUnitIncrement. With 10 and position 23,
            // moving up or left scrolls 3 to reach 20, and from 20 it scrolls a full 10. Moving
            // down or right scrolls (2+1)*10-23 = 7 to reach 30. The unit must be above zero, or
            // this division throws.
            partial = pos - (pos/maxUnitIncrement)*maxUnitIncrement;
            inc = partial == 0 ? maxUnitIncrement : partial;
        }
        else
            inc = (pos/maxUnitIncrement  + 1)*maxUnitIncrement - pos;
        return inc;
    }

    /**************************************************************************
     * Return the distance to scroll when shifting one block in same direction as current position
     *************************************************************************
     * @param   visibleRect  The view area visible int the viewport
     * @param   orientation  Either SwingConstants.VERTICAL or SwingConstants.HORIZONTAL.
     * @param   direction    Greater than zero to scroll down/right.
     * @return  int The "block" increment for scrolling in the specified direction
     **************************************************************************/
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        int inc = 0;
        // A block scroll is the visible extent minus one unit, so one unit of the previous view
        // stays in sight. For example, a width of 500 with unit 1 scrolls 499.
        if (orientation == SwingConstants.HORIZONTAL)
            inc = visibleRect.width - maxUnitIncrement;
        else
            inc =  visibleRect.height - maxUnitIncrement;
        return inc;
    }

    /******************************************************************************
     * @return boolean whether the viewport should force the width of scrollable
     ******************************************************************************/
    public boolean getScrollableTracksViewportWidth() {
        // Returning false keeps the panel at its preferred size, so the scroll pane shows scroll
        // bars when the image is larger than the viewport.
        return false;
    }

    /******************************************************************************
     * @return boolean whether the viewport should force the height of scrollable
     *****************************************************************************/
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    /*****************************************************************************
     * Set the "unit" scrolling increment
     * @param   unit scrolling increment
     ***************************************************************************/
    public void setMaxUnitIncrement(int unit) {
        // The unit must be above zero, because getScrollableUnitIncrement divides by it.
        maxUnitIncrement = unit;
    }

    /*****************************************************************************
     * @return Canvas reference
     ****************************************************************************/
    public ImageCanvas getCanvas() {
        return m_imc;
    }

    /***************************************************************************
    * @return ImagePlus reference
    ****************************************************************************
    **/
    public ImagePlus getImagePlus(){
        return m_imp;
    }

    /**************************************************************************
     * @param comp - Component reference to container
     *************************************************************************/
    public void setContainerReference(Component comp) {
        m_container = comp;
    }

    /***************************************************************************
     * @return Component reference to container
     **************************************************************************/
    public Component getContainerReference() {
        return m_container;
    }
}
