/*
 * Gives the tabbed container simple index-, title- and component-based methods by reading TabData
 * entries from its tab model and going through its selection model. Lookups by index check bounds
 * first and return null or an empty string instead of throwing. Titles are matched exactly.
 * getUniqueTitle derives a title no current tab uses by adding or raising a numeric suffix, which
 * can then be passed to addTab.
 */
package lordano.utils;

import java.awt.Component;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.netbeans.swing.tabcontrol.TabData;
import org.netbeans.swing.tabcontrol.TabbedContainer;

/**
 * some methods to simplify the work with TabbedContainer
 *
 */
public class TFCTabcontrol extends TabbedContainer
{
    private static Category logger = Category.getInstance("lordano.utils.TFCTabcontrol");

    public TFCTabcontrol()
    {
        super(TYPE_EDITOR);
    }

    public int getSelectedIndex()
    {
        // getSelectedComponent treats -1 from the selection model as no selection.
        return getSelectionModel().getSelectedIndex();
    }

    public Component getSelectedComponent()
    {
        Component retVal = null;
        int i = getSelectedIndex();
        if (i != -1)
        {
            // Unlike getComponentAt there is no bounds check here; any exception from the model is
            // logged and null is returned.
            try
            {
                retVal = getModel().getTab(i).getComponent();
            }
            catch (Exception e)
            {
                logger.error("No component found on place - internal error", e);
            }
        }

        return retVal;
    }

    public Component getComponentAt(int index)
    {
        Component retVal = null;

        // Negative or too-large indices give null rather than an exception.
        if ((index >= 0) && (index < getTabCount())){
            retVal = getModel().getTab(index).getComponent();
        }
        return retVal;
    }


    public int addTab(String tabName, Component comp)
    {
        return addTab(tabName, null, comp, "");
    }

    public int addTab(String tabName, Icon ic, Component comp, String tip)
    {
        TabData td = new TabData(comp, ic, tabName, tip);
        // New tabs always go at the end, so the index is the current size: with 3 tabs the new one
        // gets index 3, which is returned to the caller.
        int index = getModel().size();
        getModel().addTab(index, td);

        return index;
    }

    public String getTitleAt(int index)
    {
        String tabName = "";
        // An out-of-range index yields the empty string, never null.
        if ((index >= 0) && (index < getModel().size())){
            tabName = getModel().getTab(index).getText();
        }

        return tabName;
    }

    public void setSelectedIndex(int index)
    {
        // Out-of-range indices are ignored, so the current selection stays.
        if ((index >= 0) && (index < getModel().size())){
            getSelectionModel().setSelectedIndex(index);
        }
    }

    public void setSelectedComponent(Component comp)
    {
        // Only a non-negative index from indexOf changes the selection.
        int index = indexOf(comp);
        if (index >= 0)
        {
            setSelectedIndex(index);
        }
    }

    /**
      * sets selected(active) tab display
      *
      * @param tabTitle  the title of the tab to be displayed
      */
    public void setSelectedTab(String tabTitle)
    {
        int index = indexOfTitle(tabTitle);
        // The selection model is only touched when a matching tab exists and is not already
        // selected.
        if ((index != -1) && (index != getSelectedIndex()))
        {
            setSelectedIndex(index);
        }
    }

    private int indexOfTitle(String tabTitle)
    {
        int retVal = -1;
        if (tabTitle != null)
        {
            int count = getModel().size();
            if (count > 0)
            {
                for (int i = 0; i < count; i++)
                {
                    TabData tabData = getModel().getTab(i);
                    // The comparison is exact and case-sensitive; when titles repeat, the first
                    // matching tab wins.
                    if (tabTitle.equals(tabData.getText()))
                    {
                        retVal = i;
                        break;
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Clears tabs only through the model and does not call the inherited removeAll.
     */
    public void removeAll()
    {
        int count = getModel().size();
        if (count > 0)
        {
            if (count == 1)
            {
                //remove the tab
                getModel().removeTab(0);
            }
            else
            {
                // Several tabs are removed in one model call from 0 to count - 1; with 4 tabs this
                // is removeTabs(0, 3).
                getModel().removeTabs(0, count - 1);
            }
        }
    }

    /**
      * checks if tab with <tabTitle> is already open
      *
      * @param tabTitle the tab title which need to check for existence
      * @return boolean, true if tab title is already found , false otherwise
      */
    public boolean hasTitle(String tabTitle)
    {
        boolean retVal = false;
        // Same search as indexOfTitle, but it reports only whether a match exists; a null title is
        // never found.
        if (tabTitle != null)
        {
            int count = getModel().size();
            if (count > 0)
            {
                for (int i = 0; i < count; i++)
                {
                    TabData tabData = getModel().getTab(i);
                    if (tabTitle.equals(tabData.getText()))
                    {
                        retVal = true;
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    public String getUniqueTitle(String tabTitle)
    {
        // A null or empty title becomes "Unknown" before the search.
        if (StringUtils.isEmpty(tabTitle))
        {
            tabTitle = "Unknown";
        }

        String retVal = tabTitle;
        int numTabs = getTabCount();
        if (numTabs != 0)
        {
            boolean retry = true;
            while (retry)
            {
                retry = false;
                for (int i = 0; i < numTabs; i++)
                {
                    TabData tabData = getModel().getTab(i);
                    if (retVal.equals(tabData.getText()))
                    {
                        //needs a new name
                        if (retVal.equals(tabTitle))
                        {
                            // The first clash adds "_1" to the requested title, including one that
                            // already contains '_', so "my_tab" becomes "my_tab_1".
                            retVal = retVal + "_1";
                        }
                        else
                        {
                            //add +1
                            int cur = (int) UtilsLeo.stringToDouble(retVal.substring(retVal.lastIndexOf('_') + 1));

                            //increase by one and get the new string
                            cur++;
                            // The text after the last '_' is parsed and raised by one. With tabs
                            // "A" and "A_1", the first pass gives "A_1", the next pass turns it
                            // into "A_2", and a third pass finds no clash and returns it.
                            retVal = retVal.substring(0, retVal.lastIndexOf('_') + 1) + cur;
                        }
                        //a new name has been found - need to start the search again
                        retry = true;
                        // The scan starts again from the first tab, because the renamed candidate
                        // may clash with a tab that was already passed.
                        break;
                    }
                }
            }
        }
        return retVal;
    }

}
