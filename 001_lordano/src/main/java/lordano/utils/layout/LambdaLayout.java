package lordano.utils.layout;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.StringTokenizer;

/**
 * Grid layout placed by string constraints "x,y,width,height,anchor,fill,pad": the cell and span,
 * the anchor (0 center, 1 north, then clockwise to 8 north-west), the fill ("w" horizontal, "h"
 * vertical, "wh" both, empty none; a filled direction also takes the extra space) and the padding
 * in pixels around the component, e.g. "0,1,4,1,0,wh,2".
 */
public class LambdaLayout extends GridBagLayout {

  private static final long serialVersionUID = 1L;

  private static final int[] ANCHORS = {GridBagConstraints.CENTER, GridBagConstraints.NORTH,
      GridBagConstraints.NORTHEAST, GridBagConstraints.EAST, GridBagConstraints.SOUTHEAST,
      GridBagConstraints.SOUTH, GridBagConstraints.SOUTHWEST, GridBagConstraints.WEST,
      GridBagConstraints.NORTHWEST};

  /** Gives the column col at least width pixels. */
  public void setColumnWidth(int col, int width) {
    if (columnWidths == null || columnWidths.length <= col) {
      int[] widths = new int[col + 1];
      if (columnWidths != null)
        System.arraycopy(columnWidths, 0, widths, 0, columnWidths.length);
      columnWidths = widths;
    }
    columnWidths[col] = width;
  }

  public void addLayoutComponent(Component comp, Object constraints) {
    if (constraints instanceof String)
      constraints = parse((String) constraints);
    super.addLayoutComponent(comp, constraints);
  }

  /** Missing trailing fields keep their defaults: a 1x1 cell, centered, no fill, no padding. */
  static GridBagConstraints parse(String s) {
    GridBagConstraints c = new GridBagConstraints();
    String[] f = new String[7];
    StringTokenizer st = new StringTokenizer(s, ",", true);
    int i = 0;
    while (st.hasMoreTokens() && i < f.length) {
      String t = st.nextToken();
      if (t.equals(","))
        i++;
      else
        f[i] = t.trim();
    }
    c.gridx = number(f[0], 0);
    c.gridy = number(f[1], 0);
    c.gridwidth = number(f[2], 1);
    c.gridheight = number(f[3], 1);
    int a = number(f[4], 0);
    c.anchor = (a >= 0 && a < ANCHORS.length) ? ANCHORS[a] : GridBagConstraints.CENTER;
    String fill = f[5] == null ? "" : f[5].toLowerCase();
    boolean w = fill.indexOf('w') >= 0, h = fill.indexOf('h') >= 0;
    c.fill = w && h ? GridBagConstraints.BOTH : w ? GridBagConstraints.HORIZONTAL
        : h ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE;
    c.weightx = w ? 1.0 : 0.0;
    c.weighty = h ? 1.0 : 0.0;
    int pad = number(f[6], 0);
    c.insets = new Insets(pad, pad, pad, pad);
    return c;
  }

  private static int number(String s, int deflt) {
    if (s == null || s.length() == 0)
      return deflt;
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("LambdaLayout: bad constraint field " + s);
    }
  }
}
