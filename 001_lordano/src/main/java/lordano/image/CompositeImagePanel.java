package lordano.image;

import ij.measure.Calibration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import lordano.utils.Handler;

// this panel components (container) covers image panel (canvas)
// as scroll scene  and calibration bar, to be used 
// as contents of the runner panel
// it handles sizing and resizing of individual components


public class CompositeImagePanel extends JPanel {
  
  // one of the components, kept here for painting of individual items
  ImagePanel m_imagePanel; 
  // another kept for painting
  CalibrationBarEigen m_bar;
  /**
   * Panel of the calibration bar, placed in column 2 next to the scroll pane. It is replaced each
   * time the scale bar is reset.
   */
  ImagePanel m_imageBar;
  
  GridBagLayout gbl;
  GridBagConstraints gbc;
  
  // to allow scrolling
  JScrollPane sp_im;
  
  /**
   * Vertical struts above and below the scroll pane that centre it in the panel.
   */
  Component vstrut_1, vstrut_2;
  Component hstrut;
  
  private ImageRuler columnView;
  private ImageRuler rowView;
  
  private TabPanelImaging m_reference; // used for calculation of canvas size at resize
  
  public CompositeImagePanel(ImagePanel panel) {
    // get image panel
    m_imagePanel = panel;
    
    // display components
    buildLayout();
  }
  
  /**
   * Grid layout: column 0 holds a 1-pixel strut, column 1 the scroll pane and column 2 the bar.
   * Rows 0 and 2 hold struts spanning columns 1 and 2.
   */
  private void buildLayout() {
    gbl = new GridBagLayout();
    setLayout(gbl);
    
    gbc = new GridBagConstraints(0,0,1,1,0.0,0.0, 
        GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
        new Insets(5,5,5,10),0,0);
    
    // centers the scroll and scene vertically in the panel
    int vStrutHeight;
    // With a maximum height of 600 and an image height of 400, difH is 200, giving two struts of
    // 100. Images as tall as the maximum or taller get 1-pixel struts.
    Dimension dim = ImageReviewCntl.instance().getImageMaxSize();
    int imageHeight = m_imagePanel.getImagePlus().getHeight();
    if (imageHeight < dim.height) {
      int difH = dim.height - imageHeight;
      vStrutHeight = difH / 2;
      vstrut_1 = Box.createVerticalStrut(vStrutHeight);
      vstrut_2 = Box.createVerticalStrut(vStrutHeight);
    }
    else {
      vStrutHeight = 1;
      vstrut_1 = Box.createVerticalStrut(vStrutHeight);
      vstrut_2 = Box.createVerticalStrut(vStrutHeight);
    }
    
    gbc.gridwidth = 2;
    gbc.gridy = 0;
    gbc.gridx = 1;
    gbc.insets = new Insets(0,0,0,0);
    gbl.setConstraints(vstrut_1, gbc);
    add(vstrut_1);
    gbc.gridy = 2;
    gbl.setConstraints(vstrut_2, gbc);
    add(vstrut_2);
    
    gbc.gridwidth = 1;
    gbc.gridy = 1;
    gbc.gridx = 1;
    gbc.insets = new Insets(5,5,5,10);
    // Only the scroll pane has horizontal weight, so extra width goes to it.
    gbc.weightx = 1.0;
    gbc.weighty = 0.;
    createScrollPane(dim);
    gbl.setConstraints(sp_im, gbc);
    add(sp_im);
    // Weights are reset so the bar and struts added after this take no extra space.
    gbc.weightx = 0.;
    gbc.weighty = 0.;
    
    createCalibrationBar();
    gbc.gridy = 1;
    gbc.gridx = 2;
    gbc.insets = new Insets(5,10,5,5);
    gbc.anchor = GridBagConstraints.EAST;
    gbl.setConstraints(m_imageBar, gbc);
    add(m_imageBar);
    
    // to allow for stretch of the group of components to the right
    // and not to change location of the internal structure
    gbc.gridy = 1;
    gbc.gridx = 0;
    gbc.weightx = 0.;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    Component hstrut0 = Box.createHorizontalStrut(1);
    gbl.setConstraints(hstrut0, gbc);
    add(hstrut0);
    
    // add a listener to updates from ImagePanel
    m_imagePanel.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        String propName = evt.getPropertyName();
        // Only "lut" changes are handled. The bar redraw and tab update are queued on the event
        // thread.
        if (propName != null && propName.equals("lut")) {
          if (m_bar != null) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                m_bar.updateBar();
                ImageReviewCntl.instance().updateSelectedTab();
              }
            });
          }
        }
      }
    });
    
  }
  
  void setReference(TabPanelImaging panel) {
    m_reference = panel;
  }
  
  /**
   * Sets and returns the scroll pane's preferred size. Width is the maximum width minus 150 for
   * the bar, and height adds 45 below the image; both are capped at the magnified image. With a
   * maximum of 800x600 and a 500x300 image at magnification 1, the result is 500x345.
   */
  private Dimension updateScrollSize() {
    // gets maximum orig image + margins dimension
    Dimension dim = ImageReviewCntl.instance().getImageMaxSize();
    // limit by width the scroll size
    int scrollWidth = dim.width - 150;
    int scrollHeight = dim.height;
    // now can only reduce preferred width and height, but cannot increase beyond original
    // add a space for the scrollbars
    double mag = m_imagePanel.getCanvas().getMagnification();
    int actualWidth = (int)(m_imagePanel.getImagePlus().getWidth() * mag);
    int actualHeight = (int)(m_imagePanel.getImagePlus().getHeight() * mag) + 35 + 10;
    if (scrollWidth > actualWidth)
      scrollWidth = actualWidth;
    if (scrollHeight > actualHeight)
      scrollHeight = actualHeight;
    Dimension ret = new Dimension(scrollWidth, scrollHeight);
    sp_im.setPreferredSize(ret);
    // another updated variable is image position
    // this call will take care of this
    m_imagePanel.updateImagePanel();
    return ret;
  }
  
  /**
   * Swaps in a new bar at the same grid cell (column 2, row 1) and revalidates.
   */
  public void resetScaleBar() {
    remove(m_imageBar);
    createScaleBar();
    gbc.gridx = 2;
    gbc.gridy = 1;
    gbc.insets = new Insets(5,10,5,5);
    gbc.anchor = GridBagConstraints.EAST;
    gbl.setConstraints(m_imageBar, gbc);
    add(m_imageBar);
    validate();
  }
  
  private void createScaleBar() {
    // Unlike createCalibrationBar, this bar is built from the scroll pane and drawn at
    // magnification 1.
    m_bar = new CalibrationBarEigen(sp_im);
    m_imageBar = m_bar.getImageBar();
    m_imageBar.setContainerReference(m_imagePanel.getContainerReference());
    ImageCanvasEigen canvas = (ImageCanvasEigen)m_imageBar.getCanvas();
    canvas.setIsCalibrationBar();
    // size the bar canvas to its source rectangle at magnification 1
    Rectangle rect = canvas.getSrcRect();
    int h = rect.height;
    int w = rect.width;
    canvas.setDrawingSize(w, h);
    canvas.setMagnification(1.0);
    canvas.setVirtualMagn(1.0);
    m_imageBar.setPreferredSize(new Dimension(w, h));
    canvas.repaint();
  }
  
  /**
   * The bar height follows the image magnification; the width does too but is capped at 150. A
   * 100-wide source rectangle at magnification 1 gives 100, while at 2 it is capped at 150.
   */
  private void createCalibrationBar() {
    m_bar = new CalibrationBarEigen((ImagePlusEigen)m_imagePanel.getImagePlus());
    m_imageBar = m_bar.getImageBar();
    m_imageBar.setContainerReference(m_imagePanel.getContainerReference());
    ImageCanvasEigen canvas = (ImageCanvasEigen)m_imageBar.getCanvas();
    canvas.setIsCalibrationBar();
    double mag = m_imagePanel.getCanvas().getMagnification();
    Rectangle rect = canvas.getSrcRect();
    
    // bar follows the magnification of the image
    int h = (int)(rect.height * mag);
    int w = 150;
    // width is limited to 150, narrower for small magnifications
    if (rect.width * mag < 150)
      w = (int)(rect.width * mag);
    
    canvas.setMagnification(mag);
    canvas.setDrawingSize(w, h);
    m_imageBar.setPreferredSize(new Dimension(w, h));
    canvas.setVirtualMagn(mag);
    canvas.repaint();
  }
  
  public ImagePanel getImagePanel() { return m_imagePanel; }
  
  public ImagePanel getBarPanel() { return m_imageBar; }
  
  JScrollPane getScrollPane() { return sp_im; }
  
  /**
   * The scale is the requested width over the current image panel width, and the bar is grown by
   * the same factor. With lpaneWidth 600, a panel width of 300 and a 150x400 bar: mag 2, so the
   * required width is 920 and the required height is at least 810.
   */
  public boolean canEnlarge(int lpaneWidth, int lpaneTopHeight)  {
    Dimension canvasSize = getSize();
    // desired
    Dimension imageDim = m_imageBar.getSize();
    double mag = lpaneWidth / m_imagePanel.getSize().getWidth();
    // to accommodate for image miniature
    double deltaWidth = lpaneWidth + imageDim.getWidth() * mag + 20;
    double deltaHeight = lpaneTopHeight;
    if (deltaHeight < imageDim.getHeight() * mag + 10)
      deltaHeight = imageDim.getHeight() * mag + 10;
    return canvasSize.getWidth() > deltaWidth && canvasSize.getHeight() > deltaHeight;
  }
  
  /**
   * Reduction is allowed only while part of the canvas lies outside the viewport.
   */
  public boolean canReduce() {
    return !fitsViewport();
  }
  
  /**
   * Removes the insets, 150 for the bar, a 10 gap and 35 each way for scrollbars. With 1000x700
   * available and zero insets, the result is 805x665.
   */
  Dimension contentSizeForImage(Dimension avail) {
    int width = avail.width;
    int height = avail.height;
    Insets insets = getInsets();
    width -= (insets.left + insets.right);
    height -= (insets.top + insets.bottom);
    // calibration bar width is subtracted
    width = width - 150 - 10;
    // removal of scrollbars
    width -= 35;
    height -= 35;
    return new Dimension(width, height);
  }
  
  /**
   * Same as contentSizeForImage but without the 35-pixel scrollbar allowance: 1000x700 gives
   * 840x700.
   */
  Dimension contentSizeWithoutBar(Dimension avail) {
    int width = avail.width;
    int height = avail.height;
    Insets insets = getInsets();
    width -= (insets.left + insets.right);
    height -= (insets.top + insets.bottom);
    // calibration bar width is subtracted
    width = width - 150 - 10;
    return new Dimension(width, height);
  }
  
  // returns the size required to display this panel when it holds an image without resizing
  public Dimension getPreferredSize() {
    Dimension canvasDim = m_imagePanel.getCanvas().getSize();
    int canvWidth = canvasDim.width;
    int canvHeight = canvasDim.height;
    
    // add the width of the calibration bar and space around
    int viewWidth = canvWidth + 150 + 10 + 35;
    int viewHeight = canvHeight + 35;
    // add room for the scrollbars that are shown
    if (!canvasFitsWidth()) {
      JScrollBar sb = sp_im.getHorizontalScrollBar();
      if(sb != null)
        viewHeight += sp_im.getHorizontalScrollBar().getHeight();
    }
    if (!canvasFitsHeight()) {
      JScrollBar sb = sp_im.getVerticalScrollBar();
      if (sb != null)
        viewWidth += sp_im.getVerticalScrollBar().getWidth();
    }
    return new Dimension(viewWidth, viewHeight);
  }
  
  // whether the canvas fits completely into the viewport
  boolean fitsViewport() {
    Dimension viewportDim = sp_im.getViewport().getExtentSize();
    Dimension canvasDim = m_imagePanel.getCanvas().getSize();
    return canvasDim.width <= viewportDim.width && canvasDim.height <= viewportDim.height;
  }
  
  boolean canvasFitsWidth() {
    Dimension viewportDim = sp_im.getViewport().getExtentSize();
    Dimension canvasDim = m_imagePanel.getCanvas().getSize();
    return canvasDim.width <= viewportDim.width;
  }
  
  boolean canvasFitsHeight() {
    Dimension viewportDim = sp_im.getViewport().getExtentSize();
    Dimension canvasDim = m_imagePanel.getCanvas().getSize();
    return canvasDim.height <= viewportDim.height;
  }
  
  boolean canvasWidthFits(Dimension avail) {
    Dimension contentSize = contentSizeForImage(avail);
    int prefWidth = m_imagePanel.getCanvas().getPreferredSize().width;
    return prefWidth <= contentSize.width + 0;
  }
  
  // method to finish resizing of the containing panel
  // shell: available dimensions; if null, they are taken from the
  // referenced TabPanelImaging
  Dimension computeViewSize(Dimension shell) {
    Dimension contentSize;
    if (shell == null) {
      // Without a reference, the size comes from the image and the maximum size alone.
      // updateScrollSize also sets the scroll pane's preferred size.
      if (m_reference == null) {
        // sizing when canvas corner has been dragged
        contentSize = updateScrollSize();
        return contentSize;
      }
      shell = m_reference.computeContentSize(ImageReviewCntl.instance().getTabComponentSize());
    }
    
    Dimension availSize; // this is for available size
    
    // Vertical margin kept free below the image.
    int VER = 10;
    availSize = contentSizeForImage(shell);
    // this is to exclude bar from available size
    Dimension contentSize2 = contentSizeWithoutBar(shell);
    int imageHeight = contentSize2.height - VER;
    int imageWidth = contentSize2.width;
    
    int contentHeight = availSize.height;
    int contentWidth = availSize.width;
    
    double mag = m_imagePanel.getCanvas().getMagnification();
    int actualWidth = (int)(m_imagePanel.getImagePlus().getWidth() * mag);
    int actualHeight = (int)(m_imagePanel.getImagePlus().getHeight() * mag);
    // Side effect: the image panel's preferred size becomes the magnified image size.
    m_imagePanel.setPreferredSize(new Dimension(actualWidth, actualHeight));
    
    JScrollBar hsb;
    // A magnified image shorter than the area shrinks the height to fit it, plus the scrollbar
    // height. With a 700 shell height, contentHeight 665 and actualHeight 400, the result is 690 -
    // 265 = 425 plus the scrollbar.
    if (actualHeight < contentHeight) {
      imageHeight -= (contentHeight - actualHeight);
      if ((hsb = sp_im.getHorizontalScrollBar()) != null)
        imageHeight += hsb.getPreferredSize().height;
    }
    if (actualWidth < contentWidth) {
      imageWidth -= (contentWidth - actualWidth);
      JScrollBar vsb = sp_im.getVerticalScrollBar();
      if (vsb != null)
        imageWidth += vsb.getPreferredSize().width;
    }
    
    contentSize2 = new Dimension(imageWidth, imageHeight);
    
    return contentSize2;
  }
  
  // at this stage main dimensions are available
  public void updatePanel(int newW, int newH, String command) {
    Dimension contentSize;
    // Zoom commands update the reference before the sizes are computed from the canvas
    // magnification. Any other command only lays the panel out again.
    if (command.equals("zoom-in") || command.equals("zoom-out")) {
      if (m_reference != null)
        m_reference.updateZoom();
    }
    // having computed new contents size, apply it
    contentSize = computeViewSize(null);
    m_imageBar.setPreferredSize(new Dimension(150, contentSize.height));
    sp_im.setPreferredSize(contentSize);
    // to resize scalebar
    resetScaleBar();
    columnView.update();
    rowView.update();
    validate();
    repaint();
  }
  
  private void createScrollPane(Dimension ref) {
    // process imagePanel sizes
    int iHeight = m_imagePanel.getImagePlus().getHeight();
    int iWidth = m_imagePanel.getImagePlus().getWidth();
    int scrollWidth = iWidth;
    // Same 45-pixel vertical allowance as in updateScrollSize.
    int scrollHeight = iHeight + 35 + 10;
    sp_im = 
        Handler.instance().createScrolledImage(scrollWidth, scrollHeight, m_imagePanel, "");
    
    // rulers along the top and left of the scrollpane
    columnView = new ImageRuler(this, ImageRuler.HORIZONTAL);
    rowView = new ImageRuler(this, ImageRuler.VERTICAL);
    
    columnView.setPreferredWidth(iWidth);
    rowView.setPreferredHeight(iHeight);
    
    sp_im.setColumnHeaderView(columnView);
    sp_im.setRowHeaderView(rowView);
    // add the corner button that switches the display unit
    JPanel wrapper = new JPanel();
    wrapper.setLayout(new BorderLayout());
    Calibration cal = m_imagePanel.getImagePlus().getCalibration();
    // "pix" is shown when the image has no calibration.
    String labelStr = "pix";
    if (cal != null) {
      labelStr = ImageCalibrationHelper.getShortDisplayUnit(cal.getUnit());
    }
    final JButton altButton = Handler.instance().createButton(labelStr, null, 
        33, 33, null);
    altButton.setMargin(new Insets(2,2,2,2));
    wrapper.add(altButton);
    sp_im.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, wrapper);
      
    altButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
          // switch the display unit of the rulers
          // need to know the current state of image calibration
          Calibration cal = m_imagePanel.getImagePlus().getCalibration();
          // Rulers can switch unit only from a convertible calibration. Otherwise the user is
          // offered the calibration dialog first.
          if (cal == null || !ImageCalibrationHelper.
              isConvertibleCalibration(cal.getUnit())) {
            String[] message = 
                {"The image size is NOT currently calibrated or calibrated in pixels",
                "In order to display distances in the other unit - calibration is required", 
                "Would you like to calibrate now?"};
            final String[] OPTIONS = {"Calibrate Image", "Cancel"};
            int ok = Handler.instance().popOptionDialog(message, "Calibration required", "info", 
                OPTIONS, OPTIONS[0]);
            // Index 1 of OPTIONS is Cancel.
            if (ok == 1) {
              return;
            }
            else {
              CalibrationPanel calPan = new CalibrationPanel((ImagePlusEigen)m_imagePanel.getImagePlus());
              boolean calibrated = calPan.showDialog();
              if (!calibrated)
                return;
              // Read again, because the dialog may have stored the calibration globally or on the
              // image.
              cal = m_imagePanel.getImagePlus().getCalibration();
            }
          }
          
          String[] comment = {"Please select the new unit for display"};
          String newUnit = Handler.instance().popInputSelectDialog(comment, "Unit selection", 
              ImageCalibrationHelper.UNITS, cal.getUnit());
          double pixWidth = cal.pixelWidth;
          double pixHeight = cal.pixelHeight;
          // convert pixel size
          pixWidth = ImageCalibrationHelper.convertUnit(pixWidth, cal.getUnit(), newUnit);
          columnView.updateCalibration(pixWidth, newUnit);
          pixHeight = ImageCalibrationHelper.convertUnit(pixHeight, cal.getUnit(), newUnit);
          rowView.updateCalibration(pixHeight, newUnit);
          altButton.setText(ImageCalibrationHelper.getShortDisplayUnit(newUnit));
          // An empty command skips the zoom update and only lays the panel out again.
          updatePanel(0, 0, "");
      }
    });
  }
  
  
}
