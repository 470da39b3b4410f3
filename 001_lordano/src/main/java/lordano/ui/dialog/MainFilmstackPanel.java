/*
 * Shows a film stack as a column of buttons, with the substrate at the bottom and one button per
 * layer above it. The buttons sit in a tabbed pane that gains Parameters, Links, RT Conditions and
 * Record tabs as a stack is loaded. setFilmstack or setCachedFilmstack store the stack and call
 * refresh, which grows the shared button list when needed, relabels the buttons and updates the
 * parameter table; insertLayer and removeLayer edit the stack through dialogs and then call
 * refresh again. Changes reach outside listeners as property change events, either AMBIENT_CHANGE
 * from the popup menu or the table model's parameter-change property. getXMLProperties and
 * setXMLProperties save and restore which parameters are marked for calculation and display.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.AnisoFilmStack;
import lordano.core.Ellipsometry.AnisoHomogenLayer;
import lordano.core.Ellipsometry.AnisotropicLayer;
import lordano.core.Ellipsometry.AnisotropicMaterial;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Math.Parameter;
import lordano.core.Store.DbManager;
import lordano.core.Store.DbRecord;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.table.FilmstackTableModel;
import lordano.utils.table.MeasSpectraTableModel;

/**
 * Визуальный контейнер для панелей Подложки, Фильмстэка с кнопками(списком) слоев.
 * Параметры всех слоев содержатся в таблице.
 */

public class MainFilmstackPanel extends JPanel {
    /**
     * Property name fired with old value 0 and new value 1 when "Change Ambient" is chosen; the
     * values differ because PropertyChangeSupport drops events whose old and new values are equal.
     */
    public static final String AMBIENT_CHANGE = "ambient_change";
    private static Category logger = Category.getInstance(MainFilmstackPanel.class.getName());
    /**
     * The one listener shared by every layer button; it is kept so attachButtonListeners can take
     * it off reused buttons before adding it again.
     */
    ActionListener m_action;
    FilmstackIdPanel m_flmIdPanel;
    FilmstackTablePanel m_flmPanel;
    FilmstackLinksPanel m_flmLinkPanel;
    FilmstackConditionsPanel m_flmCondPanel;
    /**
     * One constraints object is reused for the strut and for every button. addStrut creates it on
     * first use, so addStrut has to run before updateButtons touches any of its fields.
     */
    GridBagConstraints gbc;
    GridBagLayout gbl;
    JPanel m_buttonPanel;
    JPanel strut;
    JScrollPane m_scrollPanel;
    JTabbedPane tabPanel;
    /**
     * Buttons in layer order: index 0 is the substrate and index i is layer i-1. The list is only
     * ever appended to, so buttons and their listeners survive a rebuild.
     */
    private ArrayList m_buttonsArray;
    private Color button_clr = Handler.instance().getButtonBackground();
    private FilmStack m_flm;

    private Font button_fnt = Constants.buttons_font;
    private Font title_fnt = Constants.title_font;

    private String icons_dir = Constants.icons_directory;
    /**
     * Number of buttons built. It starts at 10 and is raised by refresh to the layer count plus
     * one whenever a stack needs more; it is never lowered.
     */
    private int m_numButtonLayers = 10;

    JPopupMenu m_popup;

    private MeasSpectraTableModel m_measModel;


    public MainFilmstackPanel() {
        buildLayout();
    }

    /**
     * Инициализация визуального компонента
     */
    private void buildLayout() {
        /**
         * Панель с вкладками. В первой вкладке кнопки (список) слоев, на следующих - параметры и т.п.
         */
        tabPanel = new JTabbedPane();
        /**
         * GridBag менеджер для отрисовки списка слоев.
         */
        m_buttonPanel = new JPanel();
        // gbl is shared by addStrut and updateButtons, which set the constraints of every child of
        // m_buttonPanel through it.
        gbl = new GridBagLayout();
        m_buttonPanel.setLayout(gbl);
        // On this first call m_buttonsArray is still null, so all ten buttons are created here,
        // hidden until a stack is set.
        updateButtons();
        /**
         * Со вкладкой "Фильтсэк" завершаем.
         */
        m_scrollPanel = new JScrollPane();
        m_scrollPanel.setPreferredSize(new Dimension(300, 200));
        m_scrollPanel.setMinimumSize(new Dimension(300, 200));
        m_scrollPanel.setViewportView(m_buttonPanel);
        // setFilmstack and setCachedFilmstack later cast this border back to TitledBorder to show
        // the ambient name, so it must stay a titled border.
        m_scrollPanel.setBorder(Constants.getTitledBorder("Ambient", null));
        setBorder(Constants.getBorder(1, "Filmstack"));
        setLayout(new BorderLayout());

        /**
         * Добавляем "Filmstack" вкладку в tabbedpane
         */
        add(tabPanel);
        tabPanel.add("Filmstack", m_scrollPanel);

        m_popup = new JPopupMenu();
        JMenuItem item = Handler.instance().createMenuItem("Change Ambient", -1, -1, "Change ambient material");
        m_popup.add(item);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                firePropertyChange(AMBIENT_CHANGE, 0, 1);
            }
        });

        // The popup is bound to the scroll pane, so a right-click on the area around the buttons
        // opens it, placed 10 pixels below and to the right of the click point.
        m_scrollPanel.addMouseListener(new MouseInputAdapter() {
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    m_popup.show(m_scrollPanel, e.getX() + 10, e.getY() + 10);
                }
            }
        });

    }

    /**
     * Задает модель измеренных спектров для таблицы параметров
     *
     * @param m_measModel
     */
    public void setMeasSpectraModel(MeasSpectraTableModel m_measModel) {
        // Must be called before the first setFilmstack, because the model is handed to the
        // parameter table only when that table is created.
        this.m_measModel = m_measModel;
    }

    /**
     * Сборка компонентов списка слоев и отрисовка
     */
    private void updateButtons() {
        m_buttonPanel.removeAll();

        // The strut goes in first, at row 0, and also creates gbc; the fields set next overwrite
        // its anchor, fill, height and weights for the buttons.
        addStrut(1);
        gbc.fill = gbc.NONE;
        gbc.anchor = gbc.SOUTH;
        gbc.gridheight = 1;
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;
        gbc.ipady = 5;
        JButton button = null;
        boolean init = false;
        if (m_buttonsArray == null) {
            m_buttonsArray = new ArrayList(m_numButtonLayers);
            init = true;
        }
        int num_layers = m_buttonsArray.size();
        for (int i = 0; i < m_numButtonLayers; i++) {
            // Buttons are created for the whole array on the first call. On later calls, after
            // m_numButtonLayers has grown, only indices past the existing ones get new buttons;
            // growing from 10 to 12 reuses buttons 0 to 9 and creates buttons 10 and 11.
            if (init || (num_layers != 0 && i >= num_layers)) {
                button = new JButton();
                button.setFont(button_fnt);
                button.setBackground(button_clr);
                button.setVisible(false);
                if (i == 0) {
                    button.setText("Substrate");
                    button.setPreferredSize(new Dimension(210, 20));
                    button.setMinimumSize(new Dimension(210, 20));
                    button.setMaximumSize(new Dimension(210, 20));

                } else {
                    button.setText("Layer " + String.valueOf(i));
                    button.setPreferredSize(new Dimension(165, 20));
                    button.setMinimumSize(new Dimension(165, 20));
                    button.setMaximumSize(new Dimension(165, 20));
                }
                m_buttonsArray.add(button);
            }
            else {
                // Existing buttons keep their text, icon, visibility and listener; they are only
                // removed and re-added to the panel with new row constraints.
                button = (JButton) m_buttonsArray.get(i);
            }
            // Grid rows count downward from the top, so reversing the index puts the substrate at
            // the bottom. With 10 buttons, the substrate gets row 10 and Layer 9 gets row 1, below
            // the strut in row 0.
            gbc.gridy = m_numButtonLayers - i;
            gbl.setConstraints(button, gbc);
            m_buttonPanel.add(button);
        }
        // The panel is laid out again here only after a rebuild caused by growth, which is when
        // more than 10 buttons exist.
        if (m_numButtonLayers > 10) {
            m_buttonPanel.validate();
        }
    }

    /**
     * Добавляет пустую ячейку в GridBag
     */
    private void addStrut(int height) {
        // Only one strut panel exists. It is taken out and added again so that each call can give
        // it a new grid height.
        if (strut == null) {
            strut = new JPanel();
        }
        else {
            m_buttonPanel.remove(strut);
        }
        strut.setMinimumSize(new Dimension(135, 30));
        strut.setPreferredSize(new Dimension(135, 20));
        if (gbc == null) {
            gbc = new GridBagConstraints();
        }
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        // updateButtonLabels passes the button count minus the layer count as the height. With 10
        // buttons and 3 layers, the strut spans 7 rows.
        gbc.gridheight = height;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.anchor = gbc.NORTH;
        gbc.fill = gbc.VERTICAL;
        // A vertical weight of 30 against the buttons' 1.0 gives the strut most of the spare
        // height, which pushes the visible buttons toward the bottom.
        gbc.weighty = 30;
        gbl.setConstraints(strut, gbc);
        m_buttonPanel.add(strut);
    }

    /**
     * Присоединяем обработчик к каждой кнопке
     *
     * @param al
     */
    public void addListener(ActionListener al) {
        // Only one listener is stored. A second call replaces the stored reference but does not
        // take the earlier listener off the buttons.
        m_action = al;
        attachButtonListeners(false);
    }

    private void attachButtonListeners(boolean reAttach) {
        JButton b = null;
        Iterator iter = m_buttonsArray.iterator();
        while (iter.hasNext()) {
            b = (JButton) iter.next();
            // On a rebuild the reused buttons already carry m_action, so it is removed first to
            // keep it from firing twice; newly created buttons just get it added.
            if (reAttach) {
                if (m_action != null) {
                    b.removeActionListener(m_action);
                }
            }
            b.addActionListener(m_action);
        }
    }

    public FilmstackTablePanel getFilmTablePanel() {
        return m_flmPanel;
    }

    /**
     * Инициализация фильтсэка
     *
     * @param f
     */
    public void setFilmstack(FilmStack f) {
        m_flm = f;
        // On the first call, refresh runs before the parameter table exists, so only the buttons
        // are updated here; the table is built from the same stack just below.
        refresh();

        if (m_flmPanel == null) {
            FilmstackTableModel model = new FilmstackTableModel(m_flm);
            m_flmPanel = new FilmstackTablePanel(model);
            // A parameter edit in the table relabels the buttons through refreshPanel, then
            // forwards the event from this panel under the same property name.
            m_flmPanel.addPropertyChangeListener(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY, new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    refreshPanel(MainFilmstackPanel.this);
                    firePropertyChange(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY, 0, 1);
                }
            });

            if (m_measModel != null) m_flmPanel.setMeasurementModel(m_measModel);
            tabPanel.add("Parameters", m_flmPanel);
        }
        else {
            // Later stacks reuse the existing table panel and only swap the stack in its model.
            m_flmPanel.getTableModel().setFilmstack(m_flm);
        }
        // The Links and RT Conditions tabs appear only when the configured feature level is above
        // 1. Each is created once and then pointed at every new stack.
        if (ConfigurationManager.instance().getFeatureLevel() > 1) {
            // links
            if (m_flmLinkPanel == null) {
                m_flmLinkPanel = new FilmstackLinksPanel(m_flm);
                tabPanel.add("Links", m_flmLinkPanel);
            }
            else {
                m_flmLinkPanel.setFilmstack(m_flm);
            }
            // conditions
            if (m_flmCondPanel == null) {
                m_flmCondPanel = new FilmstackConditionsPanel(m_flm);
                tabPanel.add("RT Conditions", m_flmCondPanel);
                // как только мы изменили настройки Real Time - сообщаем об изменении параметров
                m_flmCondPanel.addPropertyChangeListener("state_changed", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        firePropertyChange(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY, 0, 1);
                    }
                });
            }
            else {
                m_flmCondPanel.setFilmstack(m_flm);
            }
        }

        // The record is looked up by the stack's name. When found, it fills the Record tab;
        // otherwise the user is offered to save the stack first.
        DbRecord rec = DbManager.instance().getRecord("Filmstack", m_flm.getName());
        if (rec != null) {
            setRecord(rec);
        }
        else {
            // prompt to save to database
            String[] arr = {"Filmstack " + m_flm.getName() + " record is not found in the database",
                            "This happens in the cases when the data (e.g. recipes) are transferred/imported",
                            "And can cause problems during the execution of other tasks",
                            "It is recomended that you import referenced filmstack or create the new filmstack",
                            "And save it to database",
                            "After you have filmstack in the database, please repeate the last action, e,g, loading of the recipe",
                            "Do you want to save the Filmstack to the database now?"};
            String title = "title";
            String msg_id = "warning";
            String[] strs1 = {"Save filmstack NOW", "Skip"};
            String deflt = strs1[0];
            int input = Handler.instance().popOptionDialog(arr, title, msg_id, strs1, deflt);
            // Option index 0 is "Save filmstack NOW". Any other return value skips saving and
            // leaves the Record tab as it was.
            if (input == 0) {
                // save filmstack to the database now
                String[] arr1 = new String[1];
                int result = DbManager.instance().saveItem("Filmstack", m_flm.getName(), m_flm, m_flm.getComment());
                // A result of 0 counts as success: the Filmstack store is committed, and the saved
                // record is read back so the Record tab can show it.
                if (result == 0) {
                    DbManager.instance().commit("Filmstack");
                    arr1[0] = "Filmstack is saved successfully";
                    Handler.instance().popMessage(arr1, "Filmstack saved", "info");
                    DbRecord record = DbManager.instance().getRecord("Filmstack", m_flm.getName());
                    setRecord(record);
                }
                else {
                    arr1[0] = "Problem saving filmstack - see log for details";
                    Handler.instance().popMessage(arr1, "Problem saving", "error");
                }
            }
        }
        ((TitledBorder) m_scrollPanel.getBorder()).setTitle("Ambient: " + m_flm.getAmbient().getName());
    }

    /**
     * Сборка списка слоев с проверками существования элементов и сравнения размера данных с размером списка.
     *
     * @param f
     */
    public void setCachedFilmstack(FilmStack f) {
        // Swaps in the stack without building tabs, without giving the parameter table the new
        // stack and without the database record check; only the buttons, the table refresh and the
        // ambient title are updated.
        m_flm = f;
        refresh();
        ((TitledBorder) m_scrollPanel.getBorder()).setTitle("Ambient: " + m_flm.getAmbient().getName());

    }

    public void setRecord(DbRecord rec) {
        // The Record tab is created on the first record shown. setIdComment, getRecord and
        // getFilmstackComment use m_flmIdPanel directly, so they need this to have happened first.
        if (m_flmIdPanel == null) {
            m_flmIdPanel = new FilmstackIdPanel();
            tabPanel.add("Record", m_flmIdPanel);
        }
        m_flmIdPanel.showRecord(rec);
    }

    void setIdComment(String cmnt) {
        m_flmIdPanel.m_idPanel.setNameText(cmnt);
    }

    public void getRecord(DbRecord rec) {
        m_flmIdPanel.fillRecord(rec);
    }

    public String getFilmstackComment() {
        return m_flmIdPanel.ta_comment.getText();
    }

    private void refresh() {
        // One button per layer plus one for the substrate. A stack of 12 layers needs 13 buttons,
        // which exceeds 10, so the count becomes 13, the missing buttons are created and the
        // listener is attached again.
        int num_layers = m_flm.getNumLayers() + 1;
        if (num_layers > m_numButtonLayers) {
            m_numButtonLayers = num_layers;
            updateButtons();
            attachButtonListeners(true);
        }
        // Labels are updated on every refresh, including when the button count stays the same.
        updateButtonLabels(m_flm);

        if (m_flmPanel != null) {
            m_flmPanel.getTableModel().updateTable();
        }
    }

    public FilmStack getFilmstack() {
        return m_flm;
    }


    // это свойство нужно, чтобы запомнить параметры, отображенные в таблице filmstack'а
    public Element getXMLProperties() {
        // Builds a filmstack element holding the name. It adds calc_parameter and
        // display_parameter groups, each with one name child per parameter, only when their lists
        // are non-empty, and setXMLProperties accepts either group being absent.
        Element fil_el = new Element("filmstack");
        fil_el.addContent(new Element("name").setText(m_flm.getName()));

        // добавим "calc_parameter" к filmstack тэгу
        ArrayList calc_names = m_flm.getCalcNames();
        if (!calc_names.isEmpty()) {
            Element calc_el = new Element("calc_parameter");
            Iterator iter = calc_names.iterator();
            while (iter.hasNext()) {
                String name = (String) iter.next();
                Element val = new Element("name").setText(name);
                calc_el.addContent(val);
            }
            fil_el.addContent(calc_el);
        }
        // отобразить в таблице ("checked" для параметров)
        ArrayList disp_names = m_flm.getDisplayedNames();
        if (!disp_names.isEmpty()) {
            Element acdisp_el = new Element("display_parameter");
            Iterator iter = disp_names.iterator();
            while (iter.hasNext()) {
                String name = (String) iter.next();
                Element val = new Element("name").setText(name);
                acdisp_el.addContent(val);
            }
            fil_el.addContent(acdisp_el);
        }

        return fil_el;
    }

    public void setXMLProperties(Element flm_el) {
        // The stack is reloaded from the database by name rather than rebuilt from the XML. An
        // unknown name returns without changing the panel.
        String flmName = flm_el.getChildTextTrim("name");
        FilmStack flm = (FilmStack) DbManager.instance().getItem("Filmstack", flmName);
        if (flm == null) {
            return;
        }

        // "все параметры, кандидаты на fit"
        List calc_el = flm_el.getChildren("calc_parameter");
        if (!calc_el.isEmpty()) {
            Iterator iter = calc_el.iterator();
            while (iter.hasNext()) {
                Element val_el = (Element) iter.next();
                Iterator names = val_el.getChildren("name").iterator();
                while (names.hasNext()) {
                    String parName = ((Element) names.next()).getTextTrim();
                    // Names that don't resolve to a parameter are skipped. Flags are only switched
                    // on here; parameters missing from the XML keep whatever state the loaded
                    // stack gives them.
                    Parameter par = flm.getParameterByName(parName, true);
                    if (par != null) par.setCalculate(true);
                }
            }
        }
        // "все параметры, отображать в таблице"
        List display_el = flm_el.getChildren("display_parameter");
        if (!display_el.isEmpty()) {
            Iterator iter = display_el.iterator();
            while (iter.hasNext()) {
                Element val_el = (Element) iter.next();
                Iterator names = val_el.getChildren("name").iterator();
                while (names.hasNext()) {
                    String parName = ((Element) names.next()).getTextTrim();
                    Parameter par = flm.getParameterByName(parName, true);
                    if (par != null) par.setDisplayed(true);
                }
            }
        }

        // Showing the stack through setFilmstack also runs the database record check, as any other
        // load does.
        setFilmstack(flm);
    }


    /**
     * Compares by identity against the stored buttons. 0 means the substrate, i means layer i-1,
     * and -1 a button that is not from this panel.
     */
    public int matchLayer(JButton button) {
        int i = 0;
        int size = m_buttonsArray.size();
        for (i = 0; i < size; i++) {
            if (m_buttonsArray.get(i) == button) return i;
        }
        return -1;
    }

    private void updateButtonLabels(FilmStack m_flm) {
        // Buttons past the layer count stay in the list but are hidden. A stack shrinking from 5
        // to 2 layers hides buttons 3 to 5 without removing them.
        int num_layers = m_flm.getNumLayers();

        String name = m_flm.getSubstrate().getName();
        ((JButton) m_buttonsArray.get(0)).setText("Substrate: " + name);
        ((JButton) m_buttonsArray.get(0)).setVisible(true);

        int size = m_buttonsArray.size();
        for (int i = 1; i < size; i++) {   //We still keep substrate also
            JButton b = (JButton) m_buttonsArray.get(i);
            if (i <= num_layers) {
                // A layer label reads as the material name, the thickness passed through
                // trimDouble with 1, and the first thickness unit label; the tooltip shows the
                // material type.
                b.setText(m_flm.getLayer(i - 1).getMaterial().getName() +
                        " (" + UtilsLeo.trimDouble(m_flm.getLayer(i - 1).getThickness(), 1) +
                        Thickness.Label[0] + " )");
                b.setToolTipText("Material: " + m_flm.getLayer(i - 1).getMaterial().getMaterialType());
                int s_type = m_flm.getLayer(i - 1).getSearchType();
                // Any non-zero search type marks the button with an icon, and zero clears it.
                // Clearing matters because buttons are reused across stacks.
                if (s_type != 0) {
                    b.setIcon(Handler.instance().getImage("order_mini.gif"));
                } else {
                    b.setIcon(null);
                }
                b.setVisible(true);
            } else
                b.setVisible(false);
        }
        // The strut is added again last. With 10 buttons and 3 layers, it gets a height of 7.
        addStrut(size - num_layers);
    }

    public void insertLayer(Material insert, boolean search_def) {
        // Nothing happens unless a stack is loaded.
        if (m_flm == null) return;

        String inputValue = null;
        int num_layers = m_flm.getNumLayers();
        int response;
        int position;
        double thickness;

        Homogen newLayer = null;

        boolean thickness_unknown = true;
        // Loops until a thickness is entered or the user declines to go on. A non-empty entry
        // leaves response at 1 and ends the loop. An empty or cancelled entry shows a yes/no
        // prompt, and only answer 0 asks again.
        while (thickness_unknown) {
            String[] msgs = new String[]{"Please Input Thickness for the " + insert.getName() + " Layer ", "Thickness  is IN ANGSTROMS"};
            String title = "Thickness Input";
            String icon = "info";
            inputValue = Handler.instance().popInputDialog(msgs, title, icon);

            response = 1;

            if (inputValue == null || inputValue.equals("")) {
                String[] msgs2 = new String[]{"To Add a Layer Thickness value is Required", "Do You Want to Continue"};
                title = "Thickness Input Failed";
                icon = "YES_NO";
                response = Handler.instance().popConfirmDialog(msgs2, title, icon, 2);
            }

            if (response != 0) thickness_unknown = false;
        }
        // A cancelled prompt leaves inputValue and newLayer null, so the error message below is
        // shown. Text that throws NumberFormatException while parsing ends the same way through
        // the catch.
        if (inputValue != null) {
            try {
                thickness = UtilsLeo.stringToDouble(inputValue);
                if (insert instanceof AnisotropicMaterial) {
                    newLayer = new AnisoHomogenLayer(insert, thickness);

                    // Если у нас кристалл - то вызываем диалог, позволяющий выбрать одну из фиксированных ориентаций
                    CrystalOrientationDialog EulerDialog = new CrystalOrientationDialog(UtilsLeo.getFrame(), true);
                    // возможные ориентации регулируются по типу оси
                    AnisotropicMaterial mat = (AnisotropicMaterial) insert;
                    // The dialog is set up from the material's anisotropy type before it is shown.
                    // Its results are read right after setVisible returns.
                    EulerDialog.setAnisotropyType(mat.getType());
                    EulerDialog.setVisible(true);

                    // If the dialog is no longer displayable, the layer gets type 11 with all
                    // three Euler angles zero. Type 11 is also used below for explicit angles,
                    // while a special orientation uses type 12.
                    if (EulerDialog == null ||
                            !EulerDialog.isDisplayable()) {
                        // диалог закрыт - по умолчанию ориентация 0,0,0
                        String[] arr = {"Setting default orientation - all Euler angles are zero, i.e.",
                                        "Crystal axes are colinear with the laboratory coordinate system",
                                        "Orientation can be later changed in the Layer dialog"};
                        Handler.instance().popMessage(arr, "Default orientation setting", "warning");
                        ((AnisotropicLayer) newLayer).setType(11);
                        ((AnisotropicLayer) newLayer).setOrientation(0, 0, 0);
                    }
                    else {
                        if (EulerDialog.isSpecialOrientation()) {
                            ((AnisotropicLayer) newLayer).setSpecialOrientation(EulerDialog.getSpecialOrientation());
                            ((AnisotropicLayer) newLayer).setType(12);
                        }
                        else {
                            ((AnisotropicLayer) newLayer).setType(11);
                            double m_EulerAngles[] = EulerDialog.getEulerAngles();
                            ((AnisotropicLayer) newLayer).setOrientation(m_EulerAngles[0], m_EulerAngles[1], m_EulerAngles[2]);
                        }
                        EulerDialog.dispose();
                    }

                    // An anisotropic insert wraps the current stack in an AnisoFilmStack. From
                    // here on m_flm refers to the wrapper, which receives the insert below.
                    m_flm = new AnisoFilmStack(m_flm);

                } else newLayer = new Homogen(insert, thickness);
            } catch (NumberFormatException e) {
                newLayer = null;
            }
        }

        if (newLayer != null) {
            // The position dialog appears only when layers exist and search_def is false.
            // Otherwise the layer goes on top, at index num_layers.
            if (num_layers != 0 && !search_def) {
                String[] msg1 = new String[3];
                msg1[0] = "Select the Position";
                msg1[1] = "to Insert " + insert.getName() + " Layer ";
                msg1[2] = "Count Starts from the Substrate";
                String title = "Layer Position Selection";
                String[] options = new String[num_layers + 1];
                String aboveTerm = "";
                String layerName = "";
                // Options are numbered from 1, each naming what the new layer would sit on: entry
                // 1 is the substrate and entry i is layer i-2. With 2 layers there are 3 entries,
                // and entry 3 puts the new layer on top.
                for (int i = 1; i <= num_layers + 1; i++) {
                    if (i == 1) layerName = m_flm.getSubstrate().getName();
                    else layerName = m_flm.getLayer(i - 2).getMaterial().getName();
                    String suffix = (i == 1) ? " substrate)" : " layer)";
                    aboveTerm = "  (on top of " + layerName + suffix;
                    String str = Integer.toString(i) + aboveTerm;
                    options[i - 1] = str;
                }
                inputValue = Handler.instance().popInputSelectDialog(msg1, title, options, options[0]);
                // If the selection is cancelled, the layer is dropped, but refresh below still
                // runs.
                if (inputValue != null) {
                    try {
                        // The number is read from the first two characters of the choice: "3  (on
                        // top of ..." gives "3 ", which trims to 3, and "12  (on top ..." gives
                        // 12. The layer is then inserted at the zero-based index position-1.
                        position = (Integer.parseInt(inputValue.substring(0, 2).trim()));
                    } catch (NumberFormatException e) {
                        logger.error("Incorrect layer number", e);
                        return;
                    }
                    m_flm.insertLayer(position - 1, newLayer);

                }
            } else {
                // add _search_ type layer -
                // we always add a layer to the end (on top), no matter if there is no layers or there no dialog (position, search)
                m_flm.insertLayer(num_layers, newLayer);
            }
            // refresh relabels the buttons and adds one more when the new layer needs it.
            refresh();
        } else {
            String[] msgs1 = new String[2];
            msgs1[0] = "Failure to Add a layer of " + insert.getName() + " -- Thickness Not Specified";
            msgs1[1] = "FilmStack is Left Unchanged";
            String title = "Add Layer Is Ignored";
            String icon = "error";
            Handler.instance().popMessage(msgs1, title, icon);
        }
    }


    public void removeLayer() {
        // Requires a loaded stack.
        int num_layers = m_flm.getNumLayers();
        if (num_layers == 0) return;
        String[] msg1 = new String[2];
        String inputValue;
        // A single layer is removed at once, without asking which.
        if (num_layers == 1) {
            m_flm.removeLayer(0);
            refresh();
        } else {
            msg1[0] = "Select the Layer to Remove";
            msg1[1] = "Count Starts from the Substrate";

            String title = "Layer Position Selection";
            // Choices count from 1 for the layer just above the substrate. The chosen entry is
            // parsed from its first two characters, as in insertLayer, and removed at index
            // position-1; cancelling leaves the stack and buttons unchanged.
            String[] options = new String[num_layers];
            String aboveTerm = "";
            for (int i = 1; i <= num_layers; i++) {
                aboveTerm = "  " + m_flm.getLayer(i - 1).getMaterial().getName() + " layer";
                String str = Integer.toString(i) + aboveTerm;
                options[i - 1] = str;
            }
            inputValue = Handler.instance().popInputSelectDialog(msg1, title, options, options[0]);
            int position;
            if (inputValue != null) {
                try {
                    position = Integer.parseInt(inputValue.substring(0, 2).trim());
                } catch (NumberFormatException e) {
                    logger.error("removeLayer:NumberFormatException", e);
                    return;
                }
                m_flm.removeLayer(position - 1);
                refresh();
            }
        }
    }

    /**
     * Opens the panel alone in a dialog with no stack loaded, so no layer buttons are visible.
     */
    public static void main(String[] args) {
        Handler.instance().configureLog();
        JDialog frm = new JDialog(new Frame());
        UtilsLeo.sizeDialog(frm);
        UtilsLeo.centerDialog(frm);
        frm.getContentPane().setLayout(new BorderLayout());
        MainFilmstackPanel mfp = new MainFilmstackPanel();
        frm.getContentPane().add(mfp);
        frm.pack();
        frm.setVisible(true);
    }

    /**
     * Calls refresh on the given panel; the parameter-change listener in setFilmstack uses it to
     * relabel the buttons.
     */
    static void refreshPanel(MainFilmstackPanel panel) {
        panel.refresh();
    }

    /**
     * Content of the Record tab: shared record fields on top and a comment area below, filled from
     * a DbRecord and written back to one.
     */
    class FilmstackIdPanel extends JPanel {
        RecordPanel m_idPanel;
        JTextArea ta_comment;

        FilmstackIdPanel() {
            super(true);
            m_idPanel = new RecordPanel();
            buildLayout();
        }

        void showRecord(DbRecord rec) {
            m_idPanel.showRecord(rec);
            String login = ConfigurationManager.instance().getProperty("name");

            // The comment is read-only when the record's access value is 1, the current login is
            // not its owner and the access level is non-zero; in every other case it can be
            // edited.
            if (rec.m_access == 1 &&
                    login.equals(rec.m_owner) == false &&
                    ConfigurationManager.instance().getAccessLevel() != 0) {
                ta_comment.setEditable(false);
            }
            else {
                ta_comment.setEditable(true);
            }
            ta_comment.setText(rec.m_comment);
        }

        void fillRecord(DbRecord record) {
            m_idPanel.updateRecord(record);
            // Writes the fields and the comment text back into the caller's record object.
            record.m_comment = ta_comment.getText();
        }


        private void buildLayout() {
            this.setBorder(Constants.getBorder(2, ""));
            GridBagLayout gridbag = new GridBagLayout();
            this.setLayout(gridbag);
            // Both rows use weights of 1.0 and fill BOTH, so the record fields and the comment
            // area share the spare space.
            GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                    GridBagConstraints.BOTH, new Insets(10, 5, 10, 5), 0, 0);
            gridbag.setConstraints(m_idPanel, c);
            this.add(m_idPanel);

            ta_comment = new JTextArea();
            // The text area created inside this call replaces the one assigned on the line above,
            // so ta_comment refers to the area shown in the scroll pane.
            JScrollPane sp = Handler.instance().createScrolledComponent(120, 100, ta_comment = new JTextArea(), "Comments");
            c.gridy = 1;
            c.anchor = GridBagConstraints.SOUTH;
            c.insets = new Insets(5, 5, 5, 5);
            gridbag.setConstraints(sp, c);
            this.add(sp);
        }


    }
}
