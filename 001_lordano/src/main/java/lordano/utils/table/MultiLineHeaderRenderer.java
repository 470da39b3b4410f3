/*
 * Renders a table header cell as a vertical list, one centered row per line of the header text, so
 * a column title containing line breaks shows on several lines. The constructor sets the look
 * once, and each call to getTableCellRendererComponent replaces the list contents with the lines
 * of the current value.
 */
package lordano.utils.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import lordano.utils.Constants;
import lordano.utils.Handler;

public class MultiLineHeaderRenderer extends JList implements TableCellRenderer {
   
  private Color button_clr = Handler.instance().getButtonBackground();
  private Font button_fnt = Constants.buttons_font;
  
  public MultiLineHeaderRenderer() {
    
    setOpaque(true);
	  
    // get the standard GUI colors for header section of table
    setForeground(UIManager.getColor("TableHeader.foreground"));
    setBackground(button_clr);
    setFont(button_fnt);
    setBorder(UIManager.getBorder("TableHeader.cellBorder"));

    
    // The default list cell renderer is cast to a JLabel so its text can be centered; the same
    // renderer is then set back on the list.
    ListCellRenderer renderer = getCellRenderer();
    ((JLabel)renderer).setHorizontalAlignment(SwingConstants.CENTER);
    setCellRenderer(renderer);
  }

  public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int column) {
    
    // The table's font replaces the font set in the constructor on every render.
    setFont(table.getFont());
    // A null value gives an empty string, so readLine returns null at once and the header shows no
    // lines.
    String str = (value == null) ? "" : value.toString();
    BufferedReader br = new BufferedReader(new StringReader(str));
    String line;
    Vector v = new Vector();
    try {
      while((line = br.readLine())!=null){
    	  v.addElement(line); 
      }
    }
    catch(IOException ex) { ex.printStackTrace(); }
    setListData(v);
    return this;
  }
}
