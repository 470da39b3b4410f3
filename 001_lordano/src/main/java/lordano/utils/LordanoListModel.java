package lordano.utils;

import java.util.Collection;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Thickness;

/**
 * helper list model which actually uses icons for rendering check boxes as well
 * <p/>
 * it is just a DefaultListModel with some extra functionality which can be used from any
 * list types including JList as well as any JCheckBox list
 */
public class LordanoListModel extends DefaultListModel
{

    /**
     * Elements are Strings or JLabels; a JLabel counts as selected when it has an icon and as
     * unselected when its icon is null.
     */
    public LordanoListModel()
    {
        super();
    }

    /**
     * add string array to the list as elements
     *
     * @param elem the list of item to be added
     */
    public void addArray(String[] elem)
    {
        if (elem == null)
        {
            return;
        }

        for (int i = 0; i < elem.length; i++)
        {
            addElement(elem[i]);
        }
    }

    /**
     * A null array clears the model as well.
     */
    public void addFreshArray(String[] elem)
    {
        if (elem == null)
        {
            clear();
            return;
        }

        clear();
        addArray(elem);
    }

    /**
     * add list to the model
     *
     * @param elem the list of {@code String} items to be added to this model
     */
    public void addList(Collection elem)
    {
        if ((elem == null) || (elem.isEmpty()))
        {
            return;
        }

        Iterator i = elem.iterator();
        while (i.hasNext())
        {
            addElement(i.next());
        }
    }

    /**
     * cleans and adds the new list to this model
     *
     * @param elem the list of items to be added to this model
     */
    public void addFreshList(Collection elem)
    {
        if ((elem == null) || (elem.isEmpty()))
        {
            clear();
            return;
        }

        clear();
        addList(elem);
    }

    /**
     * copies the texts of the labels of this model into the given array
     *
     * @param names the array to be filled with the label texts
     */
    public String[] copyLabelsIntoString(String[] names)
    {
        // Fills names only up to names.length; every element up to there must exist and be a
        // JLabel.
        int size = names.length;
        for (int i=0;i<size;i++){
            names[i] = ((JLabel)get(i)).getText();
        }
        return names;
    }

    /**
     * creates and adds labels to this model from the given string array
     *
     * @param elem the list of labels to be added to this model
     */
    public void addLabelArray(String[] elem)
    {
        // A null array leaves the model unchanged; otherwise the contents are replaced.
        if (elem == null)
        {
            return;
        }

        clear();
        int size = elem.length;
        for (int i = 0; i < size; i++)
        {
            addElement(new JLabel(elem[i]));
        }
    }

    /**
     * creates and adds labels to this model from the given list
     *
     * @param elem the list of labels to be added to this model
     */
    public void addLabelList(Collection elem)
    {
        // Null or empty input keeps the current contents, unlike addFreshList; elements must be
        // Strings.
        if ((elem == null) || (elem.isEmpty()))
        {
            return;
        }

        clear();

        Iterator i = elem.iterator();
        while (i.hasNext())
        {
            addElement(new JLabel((String) i.next()));
        }
    }

    /**
     * creates and adds labels to this model from the given string array
     * and updates it with the given boolean array
     *
     * @param elem the list of labels to be added to this model
     * @param selection the selection state of each label
     */
    public void addLabelArray(String[] elem, boolean[] selection)
    {
        if (elem == null)
        {
            return;
        }

        clear();
        int size = elem.length;
        JLabel label;
        for (int i = 0; i < size; i++)
        {
            label = new JLabel(elem[i]);
            // selection must be at least as long as elem.
            if (selection[i])
            {
                label.setIcon(Handler.instance().getImage("check.gif"));
            }
            addElement(label);
        }
    }

    /**
     * updates the labels with selection state
     * <p/>
     * in order to work this it's required that labels are use in this model, otherwise nothing will happen
     *
     * @param selection the selection state of this list
     */
    public void updateLabels(boolean[] selection)
    {
        if (selection == null)
        {
            return;
        }

        int size = getSize();
        // Only the first element is type-checked; all the others are assumed to be JLabels too.
        if ((size == 0) || (!(get(0) instanceof JLabel)))
        {
            return;
        }

        // Covers the shorter of selection and the model; labels beyond selection.length keep their
        // icon.
        for (int i = 0; (i < selection.length) && (i < size); i++)
        {
            if (selection[i])
            {
                ((JLabel) get(i)).setIcon(Handler.instance().getImage("check.gif"));
            }
            else
            {
                ((JLabel) get(i)).setIcon(null);
            }
        }
        //fire an update event
        this.fireContentsChanged(this, 0, size - 1);
    }

    /**
     * updates the label with new selection state. It assumes that labels are used as list elements.
     * The caller needs to make sure that this is a valid call
     *
     * @param i index of the label which needs to update
     * @param s selection state which is going to be used to update
     */
    public void updateLabelState(int i, boolean s)
    {
        // Indices past the end are ignored.
        if (i >= this.getSize()){
            return;
        }

        if (s)
        {
            ((JLabel) get(i)).setIcon(Handler.instance().getImage("check.gif"));
        }
        else
        {
            ((JLabel) get(i)).setIcon(null);
        }
        //fire an update event
        this.fireContentsChanged(this, i, this.getSize() - 1);
    }

    /**
     * toggles the state of the label at the requested index
     * <p/>
     * In order it to work it's required that labels are used in this model, otherwise nothing will happen
     *
     * @param index for which element ( label) the state needs to toggle
     */
    public void toggleLabelState(int index)
    {
        if (index >= this.getSize()){
            return;
        }

        Object element = get(index);
        if (!(element instanceof JLabel))
        {
            return;
        }

        // The current state is read from the icon, so toggling twice restores it.
        if (isRecordSelected(index))
        {
            ((JLabel) element).setIcon(null);
        }
        else
        {
            ((JLabel) element).setIcon(Handler.instance().getImage("check.gif"));
        }
        //fire an update event
        this.fireContentsChanged(this, index, index);
    }

    /**
     * returns the current selection state of the model as {@code boolean[]}
     * <p/>
     * it works only {@code JLabels} were used as elements for this model
     *
     * @return selection state of this model or null if it is empty or label list is not used
     */
    public boolean[] getSelection()
    {
        boolean[] state;
        int size = getSize();
        if ((size == 0) || (!(get(0) instanceof JLabel)))
        {
            return null;
        }

        state = new boolean[size];
        JLabel label = null;
        for (int i = 0; i < size; i++)
        {
            label = (JLabel) get(i);
            // The icon alone defines the selection state.
            if (label.getIcon() == null)
            {
                state[i] = false;
            }
            else
            {
                state[i] = true;
            }
        }

        return state;
    }

    /**
     * checks if element at passed index is currently selected
     *
     * @return selected state of this element
     */
    public boolean isRecordSelected(int index)
    {
        boolean state = false;
        int size = getSize();
        if ((size == 0) || (!(get(0) instanceof JLabel)))
        {
            return state;
        }

        // index must be within 0..getSize()-1; only the first element's type is checked.
        JLabel label = (JLabel) get(index);
        if (label.getIcon() != null)
        {
            state = true;
        }

        return state;
    }

    /**
     * returns string value of the record
     *
     * @return string  value which represents model element
     */
    public String getRecord(int index)
    {
        String retVal = "";
        Object value = get(index);
        if (value instanceof String)
        {
            retVal = (String) value;
        }
        else if (value instanceof JLabel)
        {
            retVal = ((JLabel) value).getText();
        }
        else
        {
            retVal = value.toString();
        }
        return retVal;
    }

    /**
     * returns all selected elements of type integer - of their array position in this model
     * <p/>
     * easy to use in case the need to retrieve elements from another model at the same time
     *
     * @return all selected elements
     */
    public int[] getSelectedIndices()
    {
        boolean[] sel = getSelection();
        if (sel == null)
        {
            return null;
        }

        // Sized for the case where everything is selected, then trimmed to count.
        int[] select = new int[sel.length];
        int count = 0;
        for (int i = 0; i < sel.length; i++)
        {
            if (sel[i])
            {
                //element is on
                select[count] = i;
                count++;
            }
        }

        // No selection gives null, not an empty array; getSelectedRecords passes that null on.
        if (count == 0)
        {
            return null;
        }

        // in order to save memory - copy only needed elements
        int[] retVal = new int[count];
        System.arraycopy(select, 0, retVal, 0, count);
        return retVal;
    }

    /**
     * returns all selected elements i.e. those were selected
     *
     * @return all selected elements
     */
    public String[] getSelectedRecords()
    {
        int[] sel = getSelectedIndices();

        if (sel == null)
        {
            return null;
        }

        String[] retVal = new String[sel.length];
        for (int i = 0; i < sel.length; i++)
        {
            Object value = get(sel[i]);
            // Elements that are neither labels nor Strings leave a null entry.
            if (value instanceof JLabel)
            {
                retVal[i] = ((JLabel) value).getText();
            }
            else if (value instanceof String)
            {
                retVal[i] = (String) value;
            }
        }

        return retVal;
    }

    /**
     * checks if the model contains passed value
     *
     * @param value - the object to be checked for
     * @return true if the value is found on this model
     */
    public boolean containsRecord(String value)
    {
        boolean retVal = false;
        Object element;
        int len = this.getSize();
        if (len == 0)
        {
            return retVal;
        }
        for (int i = 0; i < len; i++)
        {
            element = this.get(i);
            if (element instanceof JLabel)
            {
                if (((JLabel) element).getText().equals(value))
                {
                    retVal = true;
                    break;
                }
            }
            else if (element instanceof String)
            {
                if (((String) element).equals(value))
                {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * returns the index of the record value if it exists in this list
     *
     * @param value the string to be checked for
     * @return the index of the record if found, -1 otherwise
     */
    public int getRecordIndex(String value)
    {
        int retVal = -1;
        Object element;
        int len = this.getSize();
        if (len == 0)
        {
            return retVal;
        }
        for (int i = 0; i < len; i++)
        {
            element = this.get(i);
            if (element instanceof JLabel)
            {
                if (((JLabel) element).getText().equals(value))
                {
                    retVal = i;
                    break;
                }
            }
            else if (element instanceof String)
            {
                if (((String) element).equals(value))
                {
                    retVal = i;
                    break;
                }
            }
        }
        return retVal;
    }


    /**
     * this method initializes this model with the filmstack settings
     * <p/>
     * all the contents of this list will be erased
     *
     * @param c the film stack whih holds the real materials used
     */
    public void initFilmstackSettings(FilmStack c)
    {
        this.clear();
        Layer l;
        // Layers are listed from the highest index down, each as the material name with its
        // thickness and Thickness.Label[0] in brackets.
        for (int i = c.getNumLayers() - 1; i >= 0; i--)
        {
            l = c.getLayer(i);
            this.addElement(
                    (new StringBuffer())
                    .append(l.getMaterial().getName())
                    .append("(")
                    .append(UtilsLeo.trimDoubleToString(l.getThickness(), 0))
                    .append(Thickness.Label[0])
                    .append(")")
                    .toString());
        }
        // The substrate always comes last, as "<name>: Substrate".
        this.addElement((new StringBuffer())
                        .append(c.getSubstrate()
                                .getName())
                        .append(": Substrate").toString());
    } // initFilmstackSettings
}
