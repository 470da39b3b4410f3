package lordano.utils;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Renders list and combo box elements that are JLabels (text, icon and tool tip of the label);
 * other elements are drawn as by the default renderer.
 */
public class LabelListCellRenderer extends DefaultListCellRenderer {
  private static final long serialVersionUID = 1L;

  public Component getListCellRendererComponent(JList list, Object value, int index,
                                                boolean isSelected, boolean cellHasFocus) {
    if (!(value instanceof JLabel)) {
      return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
    JLabel label = (JLabel) value;
    super.getListCellRendererComponent(list, label.getText(), index, isSelected, cellHasFocus);
    setIcon(label.getIcon());
    if (!isSelected) setForeground(label.getForeground());
    setToolTipText(label.getToolTipText());
    setEnabled(list.isEnabled() && label.isEnabled());
    return this;
  }
}
