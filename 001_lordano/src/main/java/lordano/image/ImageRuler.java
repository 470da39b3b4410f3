/*
 * Draws a scale bar along one edge of an image shown in a scroll pane. Short ticks sit at a fixed
 * screen spacing, and every sixth one is long and labelled. Labels convert screen pixels to
 * calibrated units by dividing the per-pixel calibration by the canvas magnification, so they
 * follow the zoom. Calibration is read from the image at construction and can be replaced through
 * updateCalibration. update sizes the component to the magnified image, and paintComponent widens
 * its clip so the ticks reach the image's end, where a final labelled tick is drawn.
 */
package lordano.image;

import ij.measure.Calibration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import lordano.utils.UtilsLeo;

//ruler coinciding with right edge and bottom edge of the image in scrollpanel
public class ImageRuler extends JComponent {

  //draw  a line every so so many pixels
  static public final int dpcm = (int)(Toolkit.getDefaultToolkit().getScreenResolution()/2.54);
  static public final int HORIZONTAL = 0;
  static public final int VERTICAL = 1;
  /**
   * Thickness in pixels of the ruler across its orientation; ticks are drawn inward from its outer
   * edge at SIZE-1.
   */
  static public final int SIZE = 35;
  public int m_orientation;
  /**
   * Screen pixels between adjacent ticks, dpcm divided by m_tickScaleFactor; at 96 dpi dpcm is 37,
   * so the increment is 6.
   */
  private int m_increment;

  //in the case of calibration the following will
  //be used
  private String m_units;
  /**
   * Physical size of one image pixel along this ruler's axis; 1.0 when the image has no
   * calibration object.
   */
  private double m_calibration;
  //because we have to go into the scroll pane to check the limits
  private ImagePanel m_imPanel;
  private JScrollPane m_scroll;
  private int m_tickStep;
  private int m_tickScaleFactor = 6;//scale tick with respect to grid each so many lines
  /**
   * Canvas magnification, refreshed at each update and paint; labels divide the calibration by it.
   */
  private double m_magn = 1.0;

  /**
   * When true, labels are whole numbers; otherwise they are trimmed to m_signDig digits.
   */
  private boolean isPixel;
  private int m_signDig;
  
  /**
   * Reads the image panel and scroll pane from the composite panel, so both must exist before the
   * ruler is built; m_orientation is set before initCalibration because that method picks the axis
   * from it.
   */
  public ImageRuler(CompositeImagePanel imPanel, int orientation) {
     //get the scrollpanel and imagepanel
     this.m_imPanel = imPanel.getImagePanel();
     this.m_scroll = imPanel.getScrollPane();
     m_orientation = orientation;
     initCalibration();
     initTicks();
  }//constructor

  /**
   * Picks pixelWidth for a horizontal ruler and pixelHeight for a vertical one; without a
   * calibration object one pixel counts as one unit.
   */
  private void initCalibration(){

    //find units and calibration
    Calibration calObj = m_imPanel.getImagePlus().getCalibration();
    if(calObj != null){
      m_units = calObj.getUnit();
      isPixel = ImageCalibrationHelper.isPixelUnit(m_units);
      m_signDig = ImageCalibrationHelper.getSignDigit(m_units);
      //calibration consists of two
      //publics vasr pixelWidth and pixel Height
      if(m_orientation == HORIZONTAL)
        m_calibration = calObj.pixelWidth;
      else
        m_calibration = calObj.pixelHeight;
    }else{
      m_calibration = 1.0;
      m_units = "pixel";
    }//end else

  }//end initCalibration

  /**
   * The new size and label format take effect on the next paint.
   */
  public void updateCalibration(double cal,String un){
    m_calibration = cal;
    this.isPixel = ImageCalibrationHelper.isPixelUnit(un);
    this.m_signDig = ImageCalibrationHelper.getSignDigit(un);
  }//updateCalibration
  
  private void initTicks(){
    m_increment = dpcm/m_tickScaleFactor;
    m_tickStep = dpcm;
  }//initTicks


  public int getIncrement(){
    return m_increment;
  }//end getIncrement

  /**
   * Sets only the dimensions given as positive values, so a 0 leaves that one as it was; it
   * refreshes the magnification but does not repaint.
   */
  public void update(int width,int height){
      if(width>0)  setPreferredWidth(width);
      if(height>0) setPreferredHeight(height);
      m_magn = m_imPanel.getCanvas().getMagnification();
  }//end update

  /**
   * Sizes the ruler to the magnified image, e.g. a 500-pixel-wide image at magnification 2 gives a
   * 1000-pixel horizontal ruler; the vertical one gets SIZE extra pixels.
   */
  public void update(){
    m_magn = m_imPanel.getCanvas().getMagnification();
    if(m_orientation == HORIZONTAL)
       setPreferredWidth((int)(m_imPanel.getImagePlus().getWidth()*m_magn));
    else
      setPreferredHeight((int)(m_imPanel.getImagePlus().getHeight()*m_magn) + this.SIZE);

    this.validate();
    this.updateUI();
    this.repaint();

  }//update


    public void setPreferredHeight(int h) {
        setPreferredSize(new Dimension(SIZE, h));
    }

    public void setPreferredWidth(int w) {
        setPreferredSize(new Dimension(w, SIZE));
    }


    /**
     * Fills the clip with the ruler colour and draws the 0 tick at offset 5. It then steps by
     * m_increment until the end of the clip or the image edge.
     */
    protected void paintComponent(Graphics g) {
      Rectangle drawHere = g.getClipBounds();

      m_magn = m_imPanel.getCanvas().getMagnification();
      int impWidth  = (int)(m_imPanel.getImagePlus().getWidth()*m_magn);
      int impHeight = (int)(m_imPanel.getImagePlus().getHeight()*m_magn);
      
      //if at limit just redraw whole thing
      Rectangle viewDim = m_scroll.getViewportBorderBounds();
      boolean changed = false;
      // When the viewport is wider than the image and the clip does not already span it, the clip
      // is reset to the image extent plus 10, so the ruler ends with the image.
      if( (m_orientation == HORIZONTAL && Math.abs(impWidth-drawHere.width) > 1) && viewDim.width >= impWidth ){
        g.setClip(null);
        g.clipRect(drawHere.x, drawHere.y, impWidth + 10, drawHere.height);
        drawHere = g.getClipBounds();
        changed = true;
      }else if( (m_orientation == VERTICAL && Math.abs(impHeight-drawHere.height) > 1) && viewDim.height >= impHeight ){
        g.setClip(null);
        g.clipRect(drawHere.x, drawHere.y, drawHere.width, impHeight + 10);
        drawHere = g.getClipBounds();
        changed = true;
      }

      //if not at limit, just go right to the end.
      if(!changed && m_orientation == HORIZONTAL){
          g.setClip(null);
          g.clipRect(drawHere.x, drawHere.y, drawHere.width + 10, drawHere.height);
          drawHere = g.getClipBounds();
      }
      
      g.setColor(new Color(230, 163, 4));
      g.fillRect(drawHere.x, drawHere.y, drawHere.width, drawHere.height);
       //do the lines
      g.setFont (new Font("SansSerif", Font.PLAIN, 9));
      g.setColor(Color.black);

      //which site of the ruler are we in?

      int start, end;

      if(m_orientation == HORIZONTAL){
         // Both bounds are rounded to multiples of m_increment, but only end is used afterwards
         // because the loop restarts start from the origin tick.
         start = (drawHere.x/m_increment)*m_increment;
         end   = (((drawHere.x + drawHere.width)/m_increment)+1)*m_increment;
      }else{
         start = (drawHere.y/m_increment)*m_increment;
         end   = (((drawHere.y + drawHere.height)/m_increment)+1)*m_increment;
       }

      //draw origin tick and the number 0
      int pos = 5;
      int tickLength = 10;
      if(m_orientation == HORIZONTAL){
         g.drawLine(pos, SIZE-1, pos, SIZE - tickLength - 1);
         g.drawString("0", 2, 21);
      }else{
         g.drawLine(SIZE-1, pos, SIZE - tickLength - 1, pos);
         g.drawString("0", 9, 10);
      }
      int j = 1;
      String valStr;
      boolean endRuler = false;
      // Example: 0.5 units per pixel at magnification 2 gives 0.25 units per screen pixel.
      double scale = m_calibration/m_magn;
      // Ticks sit at 5 + k*m_increment; with an increment of 6, the sixth tick, at 41, is the
      // first labelled one.
      for (start = pos + m_increment; start < end; start += m_increment) {
          //rare case for really stubbprn ruler
         if((m_orientation == HORIZONTAL && start >= impWidth) ||
            (m_orientation == VERTICAL && start >= impHeight)){
            tickLength = 10;
            if(m_orientation == HORIZONTAL){
              // A tick past the image end is moved onto the end and marked as the last one.
              if(start >= impWidth){
                start = impWidth;
              }                            
            }else{
                if(start >= impHeight) start =  impHeight;
            }
            endRuler = true;
         }

      // A tick is labelled when it is the last one or when j is a multiple of 6; in pixel units,
      // position 41 at scale 0.5 gives "20".
      if (endRuler || (j % m_tickScaleFactor == 0)){
          tickLength = 10;
          if(isPixel) valStr = Integer.toString((int)(start*scale));
          else{
              valStr = UtilsLeo.trimDoubleToString(start*scale, m_signDig);
          }
      }else{
          tickLength = 5;
          valStr = null;
      }

      if(tickLength != 0){          
           if (m_orientation == HORIZONTAL) {
              g.drawLine(start, SIZE -1, start, SIZE - tickLength - 1);

              if(valStr != null){
                //adjust starting position
                pos = 3;
                // Shifts the label left by roughly half its width: 6 pixels for short values, 9
                // for values of 1000 or more or with more than three digits.
                if(start*scale < 1000 && m_signDig <= 3){
                  pos *=2;
                }else if(start*scale >=1000 || m_signDig > 3){
                  pos *=3;
                }

                // The closing label is raised to y 12 and pushed further left so it stays inside
                // the ruler's end.
                if (endRuler){
                    int posAdd = 5;
                    if((start*scale >= 1000) || m_signDig > 3  ){
                        posAdd = 5 + 4;
                    }
                    g.drawString(valStr, start - pos - posAdd, 12);

                }else{
                    g.drawString(valStr, start - pos, 24);
                }
              }//end if
          }else {
              g.drawLine(SIZE-1, start, SIZE - tickLength - 1, start);
              if(valStr != null){
                // Vertical labels start at x 4, or at x 2 for long values, and the last one turns
                // bold.
                pos = 9;
                if(start*scale < 1000 && m_signDig <= 3){
                  pos -= 5;
                }else if(start*scale >=1000 || m_signDig > 3){
                  pos -= 7;
                }
                if(endRuler)
                  g.setFont (g.getFont().deriveFont(Font.BOLD));

                g.drawString(valStr, pos, start + 3);
              }

          }
      }//end tickLength

      //increment tick label
      j++;

      //peleminary exiting cases.
      if(endRuler==true){
        // Stops once the image end has been drawn, since any later tick would fall outside the
        // image.
        break;
      }

}//end for

  }//paintComponent

}//end RulerComponent
