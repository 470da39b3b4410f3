/*
 * Lays out an imaging tab as an optional left column beside a main image component. The first
 * component passed to addPanel becomes the main one at grid column 1. If that component is a
 * CompositeImagePanel, or a JScrollPane whose view is one, an ImageInfoPanel for its image goes
 * into the left column and the composite gets a reference back to this tab. Later components are
 * stacked into the left column instead. While the left column is hidden, a horizontal strut may
 * occupy column 0; removeLeftPanel and updateZoom size it, and insertLeftPanel takes it out again.
 */
package lordano.image;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class TabPanelImaging extends TabPanel
{

  /**
   * Constraints for the left column's own GridBagLayout; addPanel changes them in place, so after
   * its first later-component call they stay at row 1 with a SOUTH anchor.
   */
  GridBagConstraints gbc_l;
  GridBagLayout gbl_l;
  /**
   * Placeholder in column 0 that exists only while the left panel is out of this container; it is
   * removed before the left panel goes back or before a new strut is sized.
   */
  Component hstrutForImPanel;

  /**
   * Components in the order they were added; index 0 is the main component, which getPanel(0) and
   * the composite lookups rely on.
   */
  private ArrayList m_comp;
  private JPanel m_leftPanel;

  public TabPanelImaging(String s) {
    super(0, s);
    m_comp = new ArrayList();
    layoutComponents();
  }

  /**
   * Builds the empty left panel and places it at cell (0,0) of this tab using the inherited
   * constraints.
   */
  private void layoutComponents() {

    m_leftPanel = new JPanel();
    gbl_l = new GridBagLayout();
    m_leftPanel.setLayout(gbl_l);
    gbc_l = new GridBagConstraints(0,
                                   0,
                                   1,
                                   1,
                                   1.0,
                                   1.0,
                                   GridBagConstraints.NORTH,
                                   GridBagConstraints.BOTH,
                                   new Insets(5, 5, 5, 5),
                                   0,
                                   0);

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbl.setConstraints(m_leftPanel, gbc);
    add(m_leftPanel);

  }

  /**
   * Scans this container's children for the left panel by identity, so the answer reflects what is
   * actually added rather than a stored flag.
   */
  public boolean hasLeftPanel() {
    boolean found = false;
    int i = super.getComponentCount();
    for(int j = 0; j < i; j++)
      if(m_leftPanel == super.getComponent(j)) {
        found = true;
        break;
      }

    return found;
  }

  /**
   * Flips the left column between shown and hidden, each branch revalidating the layout.
   */
  public void toggleView() {
    if(hasLeftPanel())
      removeLeftPanel();
    else
      insertLeftPanel();
  }

  /**
   * After the panel is removed, its width is still its last laid-out width, so the strut added in
   * its place keeps the image at the same horizontal position. The strut is only added when the
   * composite reports that it fits its viewport.
   */
  public void removeLeftPanel() {
    remove(m_leftPanel);
    if(hasCompositePanel()) {
      final CompositeImagePanel cip = getCompositePanel();
      if(cip.fitsViewport()) {
        hstrutForImPanel = Box.createHorizontalStrut(m_leftPanel.getSize().width);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbl.setConstraints(hstrutForImPanel, gbc);
        add(hstrutForImPanel);
      }
    }
    validate();
    repaint();

  }

  /**
   * Returns early when the panel is already a child, so the same panel is never added twice.
   */
  public void insertLeftPanel() {

    if(hasLeftPanel())
      return;

    // The strut must be removed first, or it would share cell (0,0) with the returning panel.
    if(hstrutForImPanel != null) {
      remove(hstrutForImPanel);
      hstrutForImPanel = null;
    }

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0;
    gbl.setConstraints(m_leftPanel, gbc);
    add(m_leftPanel);

    m_leftPanel.validate();
    m_leftPanel.repaint();

    // Requires at least one entry in m_comp; the main component is revalidated because the width
    // left to it has changed.
    JComponent component = (JComponent) m_comp.get(0);
    if(component != null) {
      component.validate();
    }

    validate();
    updateUI();
    repaint();

  }

  /**
   * When m_comp is empty, the component becomes the main view at column 1 with weight 1 in both
   * directions and a width of three cells. Otherwise it goes into row 1 of the left panel, below
   * the info panel.
   */
  public void addPanel(JComponent component) {
    if(m_comp.size() == 0) {

      JComponent view = component;
      // Looks through a scroll pane to its view, so a wrapped composite panel still gets its info
      // panel.
      if(view instanceof JScrollPane) {
        JViewport v = ((JScrollPane) view).getViewport();
        view = (JComponent) v.getView();
      }
      if(view instanceof CompositeImagePanel) {
        ImagePanel imagePanel = ((CompositeImagePanel) view).getImagePanel();
        JPanel infoPanel;

        // info panel
        infoPanel = new ImageInfoPanel(imagePanel.getImagePlus());
        // Fixes the info panel's preferred size at 200 by 300.
        infoPanel.setPreferredSize(new Dimension(200, 300));
        gbl_l.setConstraints(infoPanel, gbc_l);
        m_leftPanel.add(infoPanel);

        ((CompositeImagePanel)view).setReference(this);

      }

      gbc.gridx = 1;
      gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.weightx = 1;
      gbc.weighty = 1;
      gbc.gridwidth = 3;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.BOTH;
      gbl.setConstraints(component, gbc);
      add(component);

    } else {
      gbc_l.gridx = 0;
      gbc_l.gridy = 1;
      gbc_l.anchor = GridBagConstraints.SOUTH;
      gbl_l.setConstraints(component, gbc_l);
      m_leftPanel.add(component);
    }
    m_comp.add(component);
    validate();
  }

  /**
   * Acts only while the left panel is hidden. In both branches any old strut is dropped first.
   * When the canvas width fits, the composite is revalidated so its preferred size reflects the
   * new zoom. If the image is narrower than the content width, a strut of the difference is placed
   * in column 0, spanning two rows. Example: content width 800 and preferred width 500 give a
   * 300-pixel strut.
   */
  public void updateZoom() {
    if(hasCompositePanel()) {
      Dimension dim = computeContentSize(super.getSize());
      final CompositeImagePanel cip = getCompositePanel();

      if( (!hasLeftPanel()) && (!cip.canvasWidthFits(dim))) {

        if(hstrutForImPanel != null) {
          remove(hstrutForImPanel);
          hstrutForImPanel = null;
        }
        validate();

      } else if( (!hasLeftPanel()) && (cip.canvasWidthFits(dim))) {

        if(hstrutForImPanel != null) {
          remove(hstrutForImPanel);
          hstrutForImPanel = null;
        }
        validate();

        cip.validate();

        // dimensioni del pannello
        validate();
        final Dimension pref = cip.getPreferredSize();

        int dispWidth = dim.width;
        int imWidth = pref.width;

        if(imWidth < dispWidth) {
          hstrutForImPanel = Box.createHorizontalStrut(dispWidth - imWidth);
          gbc.gridx = 0;
          gbc.gridy = 0;
          gbc.fill = GridBagConstraints.BOTH;
          gbc.gridwidth = 1;
          gbc.gridheight = 2;
          gbc.weightx = 0;
          gbl.setConstraints(hstrutForImPanel, gbc);
          add(hstrutForImPanel);
          validate();
        }

      }
    }
  }

  /**
   * Subtracts a fixed 10-pixel margin, this tab's insets, the left panel's width and horizontal
   * insets while it is shown, and the composite's insets. Example: 1000x700, no tab insets, a
   * 200-wide left panel with 5+5 insets and a composite without insets give 780x690.
   */
  Dimension computeContentSize(Dimension d) {
    int w = d.width - 10, h = d.height - 10;

    Insets i = getInsets();
    w -= (i.left + i.right);
    h -= (i.top + i.bottom);

    if( (hasLeftPanel()) && (m_leftPanel != null)) {
      w -= m_leftPanel.getSize().width;
      Insets i2 = m_leftPanel.getInsets();
      w -= (i2.left + i2.right);
    }

    if(hasCompositePanel()) {
      i = getCompositePanel().getInsets();
      w -= (i.left + i.right);
      h -= (i.top + i.bottom);
    }

    return new Dimension(w, h);
  }

  /**
   * Returns the argument object itself when there is no composite. Otherwise it returns the
   * composite's view size for the computed content area, shrunk by 10 in each direction.
   */
  public Dimension getAvailableViewportSize(Dimension d) {
    Dimension av = d;
    if(hasCompositePanel()) {
      av = getCompositePanel().computeViewSize(computeContentSize(d));
      av.width -= 10;
      av.height -= 10;
    }

    return av;
  }

  public void updateTab(Dimension dim) {
    computeContentSize(dim);
    JComponent c = getPanel(0);
    if(c instanceof CompositeImagePanel) {
      ((CompositeImagePanel)c).updatePanel(0, 0, "");
    }
  }

  /**
   * Defaults to true unless the main view is a composite, in which case the composite decides.
   */
  public boolean canReduce() {
    boolean mayReduce = true;
    JComponent c = getPanel(0);
    if(c instanceof CompositeImagePanel) {
      mayReduce = ((CompositeImagePanel)c).canReduce();
    }
    return mayReduce;
  }

  /**
   * A scroll pane can always take a larger size. A composite decides for itself. For any other
   * view, the request is tested against this tab's size minus 10 and minus the left panel's width;
   * if it fits, it is applied as the view's preferred size. Example: a 900x600 tab with a 200-wide
   * left panel allows up to 690x590.
   */
  public boolean canEnlarge(int w, int h) {
    JComponent c = (JComponent)m_comp.get(0);
    if(c instanceof JScrollPane)
      return true;

    c = getPanel(0);
    boolean canDo = false;
    if(c instanceof CompositeImagePanel) {
      canDo = ((CompositeImagePanel)c).canEnlarge(w, h);
    } else {
      Dimension d = getSize();
      double cW = d.getWidth();
      double cH = d.getHeight();
      cW -= 10;
      cH -= 10;
      if( hasLeftPanel() ) {
        cW -= m_leftPanel.getSize().getWidth();
      }
      canDo = (w <= cW) && (h <= cH);
      if( canDo ) {
        c.setPreferredSize(new Dimension(w, h));
      }
    }
    return canDo;
  }

  /**
   * The component is removed from both this tab and the left panel, so the caller need not know
   * which container holds it.
   */
  public void removeComponent(int id) {
    if(id >= m_comp.size())
      return;

    JComponent component = (JComponent) m_comp.remove(id);
    if(component != null) {
      remove(component);
      m_leftPanel.remove(component);
      validate();
      repaint();
    }
  }

  /**
   * Returns null for an index past the end and unwraps a scroll pane to its view.
   */
  public JComponent getPanel(int id) {
    JComponent view = null;
    if(id < m_comp.size()) {
      JComponent component = (JComponent) m_comp.get(id);
      if(component != null) {
        if(component instanceof JScrollPane) {
          JViewport v = ((JScrollPane) component).getViewport();
          view = (JComponent) v.getView();
        } else {
          view = component;
        }
      }
    }
    return view;
  }

  public JViewport getViewport() {
    JViewport vport = null;
    // Tests the stored component itself rather than the unwrapped view that getPanel returns.
    JComponent component = (JComponent)m_comp.get(0);
    if(component instanceof CompositeImagePanel)
      vport = ((CompositeImagePanel)component).getScrollPane().getViewport();
    return vport;
  }

  public ImagePlusEigen getImagePlus() {
    ImagePlusEigen ip = null;
    ImagePanel ipanel = getMainImagePanel();
    if(ipanel != null)
      ip = (ImagePlusEigen)ipanel.getImagePlus();
    return ip;
  }

  /**
   * Handles a main view that is either a composite, through its inner image panel, or a plain
   * ImagePanel; any other type gives null.
   */
  public ImagePanel getMainImagePanel() {
    ImagePanel imagePanel = null;
    JComponent c = getPanel(0);
    if(c != null) {
      if(c instanceof CompositeImagePanel)
        imagePanel = ( (CompositeImagePanel) c).getImagePanel();
      else if(c instanceof ImagePanel)
        imagePanel = (ImagePanel)c;
    }
    return imagePanel;
  }

  public boolean hasCompositePanel() {
    boolean b = false;
    JComponent c = getPanel(0);
    if((c != null) && (c instanceof CompositeImagePanel))
      b = true;

    return b;
  }

  public CompositeImagePanel getCompositePanel() {
    CompositeImagePanel cip = null;
    JComponent c = getPanel(0);
    if((c != null) && (c instanceof CompositeImagePanel))
      cip = (CompositeImagePanel) c;

    return cip;
  }



}
