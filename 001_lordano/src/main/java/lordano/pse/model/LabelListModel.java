package lordano.pse.model;

import javax.swing.JLabel;

import lordano.utils.Handler;
import lordano.utils.LordanoListModel;

/**
 * A list of labels each with a selected flag, shown as a check icon.
 */
public class LabelListModel extends LordanoListModel
{
    /** replaces the elements by unselected labels with the given texts */
    public void setLabels(String[] names) {
        clear();
        for (int i = 0; names != null && i < names.length; i++)
            addElement(new JLabel(names[i]));
    }

    public boolean isSelected(int index) {
        if (index < 0 || index >= size())
            return false;
        return ((JLabel) get(index)).getIcon() != null;
    }

    public void setSelected(boolean selected, int index) {
        if (index < 0 || index >= size())
            return;
        ((JLabel) get(index)).setIcon(selected ? Handler.instance().getImage("check.gif") : null);
        fireContentsChanged(this, index, index);
    }

    /** the texts of the selected labels */
    public String[] getSelectedNames() {
        java.util.ArrayList names = new java.util.ArrayList();
        for (int i = 0; i < size(); i++) {
            if (isSelected(i))
                names.add(((JLabel) get(i)).getText());
        }
        return (String[]) names.toArray(new String[names.size()]);
    }
}
