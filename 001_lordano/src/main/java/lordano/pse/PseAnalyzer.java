/*
 * Builds a Swing dialog for working with simulation result records loaded from CSV files. A left
 * column holds the action buttons and the results list, and a vertical split pane holds the plot
 * type, plot parameter, constraint and plot info panels above an empty tabbed pane. Every list and
 * combo box takes its model from one PseAnalyzerCntl controller, and the event handlers only read
 * widget state and forward it to that controller. The selected row of the results list is the
 * shared state: its label text is the record name used to load parameters and variables, look up a
 * variable range and set a constraint. Exporting checks for a set record, makes sure results exist
 * (calculating them if the user agrees), then writes them and reports the outcome in a message
 * dialog.
 */
package lordano.pse;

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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import lordano.pse.model.LabelListModel;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;

/**
 * Dialog that owns the widgets and their layout, while the controller owns the data. Handlers
 * never keep their own copy of a selection; they ask the widgets each time they run.
 */
public class PseAnalyzer extends JDialog
{
    //Class fields
    private Color button_clr   = Handler.instance().getButtonBackground(); 
    /**
     * Look values are read once from the static Constants class when the dialog is created, so a
     * later change to those constants does not restyle an open dialog.
     */
    private Font  button_fnt   = Constants.buttons_font;
    private String icons_dir   = Constants.icons_directory;
    private Font  title_fnt    = Constants.title_font;   
    private Font  list_fnt     = Constants.list_font;    
    /**
     * Created by a field initializer, which runs after super() and before the constructor body, so
     * the models exist by the time initComponents asks for them. Each dialog gets its own
     * controller and so its own loaded data.
     */
    private PseAnalyzerCntl m_control = new PseAnalyzerCntl();
    private JPanel bp_base;
    private JPanel bp_buttons;
    private JPanel bp_constraints;
    private JPanel bp_left;
    private JPanel bp_parameters;
    private JPanel bp_plotInfo;
    private JPanel bp_plotType;
    private JButton btn_Cancel;
    private JButton btn_Import;
    private JButton btn_Plot;
    private JButton btn_Export;
    private JButton btn_Help;
    private JComboBox cb_Xaxis;
    private JComboBox cb_constraintParamater;
    private JComboBox cb_plotType;
    private JButton btn_Save;
    private JLabel lbl_Results;
    private JLabel lbl_Xaxis;
    private JLabel lbl_constraintParameter;
    private JLabel lbl_max;
    private JLabel lbl_min;
    private JButton btn_SetRange;
    private JLabel lbl_title;
    private JLabel lbl_valueType;
    private JLabel lbl_xTitle;
    private JLabel lbl_yTitle;
    /**
     * Holds JLabel items. The handlers cast each element back to JLabel and use its text as the
     * record name passed to the controller, so the model must keep storing JLabels.
     */
    private JList lst_Results;
    /**
     * Context menu for the results list with Set and Uncheck items. handleResultsPress enables
     * only the item that would change the current row's checked state.
     */
    private JPopupMenu pm_results;
    private JMenuItem mi_results_sel;
    private JMenuItem mi_results_desel;
    /**
     * Double-clicking a row flips that row's checked flag in its LabelListModel. This flag is
     * separate from the JList selection.
     */
    private JList lst_plotParameters;
    /**
     * Same double-click toggle as the parameter list, applied to the value type model.
     */
    private JList lst_valueType;
    private JPanel p_leftBottom;
    private JPanel p_top;
    private JScrollPane sp_Results;
    private JScrollPane sp_plotParameters;
    private JScrollPane sp_valueType;
    private JSplitPane split_panel;
    private JTabbedPane tabPanel_Bottom;
    /**
     * tf_max and tf_min are filled by showVarRange and read back as plain text by applyConstraint.
     * No number parsing or min ≤ max check happens in this class.
     */
    private JTextField tf_max;
    private JTextField tf_min;
    private JTextField tf_plotTitle;
    private JTextField tf_xTitle;
    private JTextField tf_yTitle;
    private JLabel lbl_legend;
    private JTextField tf_legend;
    
    /** Creates new form PseAnalyzer */
    public PseAnalyzer(java.awt.Frame parent, boolean modal)
    {
        // The modal flag is passed straight to JDialog. When it is true, setVisible(true) or
        // show() blocks the caller until the dialog closes, and main relies on that.
        super(parent, modal);
        // Builds, wires and packs every widget. It must run after super() so that getContentPane()
        // and pack() act on a fully constructed dialog.
        initComponents();
    }
    
    /**
     * Creates all widgets first, then configures and places them. Most containers use
     * GridBagLayout, and each add takes a GridBagConstraints object. The method ends with pack(),
     * so any size set on a widget after this point does not resize the dialog until it is packed
     * again.
     */
    private void initComponents()
    {
    //Initialize components
        bp_base = new JPanel();
        bp_left = new JPanel();
        bp_buttons = new JPanel();
        btn_Cancel = new JButton();
        btn_Import = new JButton();
        btn_Plot = new JButton();
        btn_Save = new JButton();
        btn_Export = new JButton();
        btn_Help = new JButton();
        p_leftBottom = new JPanel();
        lbl_Results = new JLabel();
        sp_Results = new JScrollPane();
        lst_Results = new JList();
        pm_results = new JPopupMenu();
        mi_results_sel = new JMenuItem();
        mi_results_desel = new JMenuItem();
        split_panel = new JSplitPane();
        p_top = new JPanel();
        bp_plotType = new JPanel();
        cb_plotType = new JComboBox();
        lbl_valueType = new JLabel();
        sp_valueType = new JScrollPane();
        lst_valueType = new JList();
        bp_parameters = new JPanel();
        sp_plotParameters = new JScrollPane();
        lst_plotParameters = new JList();
        lbl_Xaxis = new JLabel();
        cb_Xaxis = new JComboBox();
        bp_constraints = new JPanel();
        lbl_constraintParameter = new JLabel();
        cb_constraintParamater = new JComboBox();
        lbl_min = new JLabel();
        tf_min = new JTextField();
        lbl_max = new JLabel();
        tf_max = new JTextField();
        btn_SetRange = new JButton();
        bp_plotInfo = new JPanel();
        lbl_title = new JLabel();
        tf_plotTitle = new JTextField();
        lbl_xTitle = new JLabel();
        tf_xTitle = new JTextField();
        lbl_yTitle = new JLabel();
        tf_yTitle = new JTextField();
        lbl_legend = new JLabel();
        tf_legend = new JTextField();
        tabPanel_Bottom = new JTabbedPane();
        //Initialize layout
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) { closeWindow(evt); }});
        bp_base.setLayout(new GridBagLayout());
        bp_base.setBorder(new LineBorder(new Color(0, 0, 0)));
        //Popup menu values
        mi_results_desel.setText("Uncheck");
        mi_results_desel.setBackground(button_clr);
        mi_results_desel.setFont(button_fnt);
        mi_results_desel.setIcon(Handler.instance().getImage("Cancel_.gif"));
        // Every button and popup item gets the same 106 by 27 preferred, minimum and maximum size,
        // so the button column stays one width whatever the text or icon. Set Range is the
        // exception at 130 by 27.
        mi_results_desel.setPreferredSize(new Dimension(106, 27));
        mi_results_desel.setMaximumSize(new Dimension(106, 27));
        mi_results_desel.setMinimumSize(new Dimension(106, 27));
        mi_results_sel.setText("Set");
        mi_results_sel.setBackground(button_clr);
        mi_results_sel.setFont(button_fnt);
        mi_results_sel.setIcon(Handler.instance().getImage("check.gif"));
        mi_results_sel.setPreferredSize(new Dimension(106, 27));
        mi_results_sel.setMaximumSize(new Dimension(106, 27));
        mi_results_sel.setMinimumSize(new Dimension(106, 27));
        // Items appear in the order added: Set above Uncheck.
        pm_results.add(mi_results_sel);
        pm_results.add(mi_results_desel);
        // Each popup item only forwards to a handler. Both handlers act on whatever row of the
        // results list is selected when the item is chosen.
        mi_results_desel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { unselectRecord(evt); }});
        mi_results_sel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { selectRecord(evt); }});
        bp_left.setLayout(new GridBagLayout());
        bp_left.setBorder(new LineBorder(new Color(0, 0, 0)));
        bp_buttons.setLayout(new GridBagLayout());
        bp_buttons.setBorder(new LineBorder(new Color(0, 0, 0)));
        btn_Cancel.setText("Cancel");
        btn_Cancel.setBackground(button_clr);
        btn_Cancel.setFont(button_fnt);
        btn_Cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
        btn_Cancel.setPreferredSize(new Dimension(106, 27));
        btn_Cancel.setMaximumSize(new Dimension(106, 27));
        btn_Cancel.setMinimumSize(new Dimension(106, 27));
        btn_Cancel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { onCancel(evt); }});
        // The buttons are stacked in column 0 of bp_buttons, rows 0 to 5 (Cancel, Import, Export,
        // Plot, Save, Help). The first has a top inset of 10 and the rest 5, so the gap between
        // buttons is 5 + 5 = 10 pixels.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(10, 10, 5, 10);
        bp_buttons.add(btn_Cancel, gridBagConstraints1);
        btn_Import.setText("Import");
        btn_Import.setBackground(button_clr);
        btn_Import.setFont(button_fnt);
        btn_Import.setIcon(Handler.instance().getImage("GetData.gif"));
        btn_Import.setPreferredSize(new Dimension(106, 27));
        btn_Import.setMaximumSize(new Dimension(106, 27));
        btn_Import.setMinimumSize(new Dimension(106, 27));
        btn_Import.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { loadDataFile(evt); }});
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.insets = new Insets(5, 10, 5, 10);
        bp_buttons.add(btn_Import, gridBagConstraints2);
        btn_Export.setText("Export");
        btn_Export.setBackground(button_clr);
        btn_Export.setFont(button_fnt);
        btn_Export.setIcon(Handler.instance().getImage("SaveProject_.gif"));
        btn_Export.setPreferredSize(new Dimension(106, 27));
        btn_Export.setMaximumSize(new Dimension(106, 27));
        btn_Export.setMinimumSize(new Dimension(106, 27));
        btn_Export.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { exportResults(evt); }});
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.insets = new Insets(5, 10, 5, 10);
        bp_buttons.add(btn_Export, gridBagConstraints3);
        btn_Plot.setText("Plot");
        btn_Plot.setBackground(button_clr);
        btn_Plot.setFont(button_fnt);
        btn_Plot.setIcon(Handler.instance().getImage("small_chart.gif"));
        btn_Plot.setPreferredSize(new Dimension(106, 27));
        btn_Plot.setMaximumSize(new Dimension(106, 27));
        btn_Plot.setMinimumSize(new Dimension(106, 27));
        btn_Plot.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { onPlot(evt); }});
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 3;
        gridBagConstraints4.insets = new Insets(5, 10, 5, 10);
        bp_buttons.add(btn_Plot, gridBagConstraints4);
        btn_Save.setText("Save");
        btn_Save.setBackground(button_clr);
        btn_Save.setFont(button_fnt);
        btn_Save.setIcon(Handler.instance().getImage("SaveProject_.gif"));
        btn_Save.setPreferredSize(new Dimension(106, 27));
        btn_Save.setMaximumSize(new Dimension(106, 27));
        btn_Save.setMinimumSize(new Dimension(106, 27));
        btn_Save.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { onSave(evt); }});
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 4;
        gridBagConstraints5.insets = new Insets(5, 10, 5, 10);
        bp_buttons.add(btn_Save, gridBagConstraints5);
        btn_Help.setText("Help");
        btn_Help.setBackground(button_clr);
        btn_Help.setFont(button_fnt);
        btn_Help.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
        btn_Help.setPreferredSize(new Dimension(106, 27));
        btn_Help.setMaximumSize(new Dimension(106, 27));
        btn_Help.setMinimumSize(new Dimension(106, 27));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 5;
        gridBagConstraints6.insets = new Insets(5, 10, 5, 10);
        bp_buttons.add(btn_Help, gridBagConstraints6);
        // weighty 1.0 sends spare vertical space in bp_left to this row. The NORTH anchor with
        // HORIZONTAL fill keeps the buttons pinned to the top instead of centered.
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 0;
        gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints7.insets = new Insets(10, 10, 5, 10);
        gridBagConstraints7.anchor = GridBagConstraints.NORTH;
        gridBagConstraints7.weighty = 1.0;
        bp_left.add(bp_buttons, gridBagConstraints7);
        p_leftBottom.setLayout(new GridBagLayout());
        lbl_Results.setText("Results Data");
        lbl_Results.setHorizontalAlignment(SwingConstants.CENTER);
        lbl_Results.setPreferredSize(new Dimension(106, 27));
        lbl_Results.setMinimumSize(new Dimension(106, 27));
        lbl_Results.setMaximumSize(new Dimension(106, 27));
        lbl_Results.setHorizontalTextPosition(SwingConstants.CENTER);
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 0;
        gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints8.insets = new Insets(20, 10, 5, 20);
        p_leftBottom.add(lbl_Results, gridBagConstraints8);
        sp_Results.setPreferredSize(new Dimension(130, 200));
        sp_Results.setMinimumSize(new Dimension(130, 200));
        // The results model comes from the controller, and LabelListCellRenderer draws its JLabel
        // items. Anything the controller adds to this model shows up in the list without further
        // calls here.
        lst_Results.setModel(m_control.getRecipesListModel());  
        lst_Results.setCellRenderer(new LabelListCellRenderer());
        // The work is done in mousePressed rather than mouseClicked: handleResultsPress either
        // opens the popup on a right press or loads the record's parameters and variables on any
        // other press.
        lst_Results.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) { onResultsClick(evt); }
            public void mousePressed(MouseEvent evt) { handleResultsPress(evt); }});
        sp_Results.setViewportView(lst_Results);
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 1;
        gridBagConstraints9.fill = GridBagConstraints.HORIZONTAL;
        // A negative ipady subtracts from the preferred height: 200 + (-20) = 180 pixels for the
        // results scroll pane in this layout.
        gridBagConstraints9.ipady = -20;
        gridBagConstraints9.insets = new Insets(5, 10, 30, 10);
        gridBagConstraints9.anchor = GridBagConstraints.NORTH;
        p_leftBottom.add(sp_Results, gridBagConstraints9);
        // p_leftBottom sits in row 1 of bp_left under the buttons. REMAINDER height with BOTH fill
        // lets it take whatever room is left below.
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 0;
        gridBagConstraints10.gridy = 1;
        gridBagConstraints10.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints10.fill = GridBagConstraints.BOTH;
        gridBagConstraints10.insets = new Insets(10, 10, 10, 10);
        bp_left.add(p_leftBottom, gridBagConstraints10);
        // bp_left is column 0 of bp_base and split_panel is column 1, and both have weightx 1.0,
        // so extra width is shared between the two cells. VERTICAL fill with a WEST anchor keeps
        // the left panel at its own width, hugging the left edge of its cell.
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 0;
        gridBagConstraints11.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints11.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints11.insets = new Insets(5, 5, 5, 2);
        gridBagConstraints11.anchor = GridBagConstraints.WEST;
        gridBagConstraints11.weightx = 1.0;
        gridBagConstraints11.weighty = 1.0;
        bp_base.add(bp_left, gridBagConstraints11);
        // With VERTICAL_SPLIT, JSplitPane treats its "left" component as the top pane and its
        // "right" component as the bottom pane, as used below.
        split_panel.setOrientation(JSplitPane.VERTICAL_SPLIT);
        split_panel.setPreferredSize(new Dimension(700, 530));
        split_panel.setMinimumSize(new Dimension(700, 530));
        p_top.setLayout(new GridBagLayout());
        p_top.setPreferredSize(new Dimension(600, 235));
        p_top.setMinimumSize(new Dimension(300, 50));
        bp_plotType.setLayout(new GridBagLayout());
        bp_plotType.setBorder(new TitledBorder("Plot Type"));
        bp_plotType.setPreferredSize(new Dimension(250, 215));
        bp_plotType.setMinimumSize(new Dimension(160, 215));
        // Plot type choices come from the controller's combo model. Selecting one fires
        // onPlotTypeChanged.
        cb_plotType.setModel(m_control.getPlotTypeComboModel());
        cb_plotType.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { onPlotTypeChanged(evt); }});
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 0;
        gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints12.insets = new Insets(10, 10, 5, 10);
        gridBagConstraints12.anchor = GridBagConstraints.NORTH;
        bp_plotType.add(cb_plotType, gridBagConstraints12);
        lbl_valueType.setText("Plot Value Types");
        lbl_valueType.setHorizontalAlignment(SwingConstants.LEFT);
        lbl_valueType.setPreferredSize(new Dimension(106, 17));
        lbl_valueType.setMinimumSize(new Dimension(106, 17));
        lbl_valueType.setMaximumSize(new Dimension(250, 17));
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 1;
        gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints13.insets = new Insets(10, 10, 5, 5);
        bp_plotType.add(lbl_valueType, gridBagConstraints13);
        sp_valueType.setPreferredSize(new Dimension(150, 120));
        sp_valueType.setMinimumSize(new Dimension(130, 100));
        // The value type list uses a controller model. toggleValueType casts this model to
        // LabelListModel, so the controller must return that type here.
        lst_valueType.setModel(m_control.getPlotListModel());  
        lst_valueType.setCellRenderer(new LabelListCellRenderer());
        lst_valueType.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) { toggleValueType(evt); }});
        sp_valueType.setViewportView(lst_valueType);
        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 0;
        gridBagConstraints14.gridy = 2;
        gridBagConstraints14.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints14.insets = new Insets(0, 5, 5, 5);
        bp_plotType.add(sp_valueType, gridBagConstraints14);
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 0;
        gridBagConstraints15.insets = new Insets(10, 10, 10, 5);
        p_top.add(bp_plotType, gridBagConstraints15);
        bp_parameters.setLayout(new GridBagLayout());
        bp_parameters.setBorder(new TitledBorder("Plot Parameters"));
        bp_parameters.setPreferredSize(new Dimension(250, 215));
        bp_parameters.setMinimumSize(new Dimension(160, 215));
        sp_plotParameters.setPreferredSize(new Dimension(130, 150));
        sp_plotParameters.setMinimumSize(new Dimension(130, 100));
        // The parameter list model is refreshed by m_control.updateParametersList when a results
        // row is pressed. toggleParameterSelection also casts it to LabelListModel.
        lst_plotParameters.setModel(m_control.getParameterListModel());  
        lst_plotParameters.setCellRenderer(new LabelListCellRenderer());
        lst_plotParameters.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) { toggleParameterSelection(evt); }
        });
        sp_plotParameters.setViewportView(lst_plotParameters);
        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 0;
        gridBagConstraints16.gridy = 0;
        gridBagConstraints16.insets = new Insets(10, 5, 5, 5);
        bp_parameters.add(sp_plotParameters, gridBagConstraints16);
        lbl_Xaxis.setText("X Axis");
        lbl_Xaxis.setHorizontalAlignment(SwingConstants.LEFT);
        lbl_Xaxis.setPreferredSize(new Dimension(250, 17));
        lbl_Xaxis.setMinimumSize(new Dimension(106, 17));
        lbl_Xaxis.setMaximumSize(new Dimension(250, 17));
        lbl_Xaxis.setHorizontalTextPosition(SwingConstants.CENTER);
        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 0;
        gridBagConstraints17.gridy = 1;
        gridBagConstraints17.insets = new Insets(5, 5, 5, 5);
        bp_parameters.add(lbl_Xaxis, gridBagConstraints17);
        cb_Xaxis.setMinimumSize(new Dimension(130, 27));
        // The X axis choices come from the controller. onXAxisChanged is invoked on every
        // selection change.
        cb_Xaxis.setModel(m_control.getXAxisComboModel());
        cb_Xaxis.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { onXAxisChanged(evt); }});
        GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
        gridBagConstraints18.gridx = 0;
        gridBagConstraints18.gridy = 2;
        gridBagConstraints18.insets = new Insets(0, 5, 10, 5);
        gridBagConstraints18.anchor = GridBagConstraints.SOUTH;
        bp_parameters.add(cb_Xaxis, gridBagConstraints18);
        GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
        gridBagConstraints19.gridx = 1;
        gridBagConstraints19.gridy = 0;
        gridBagConstraints19.insets = new Insets(10, 5, 10, 5);
        p_top.add(bp_parameters, gridBagConstraints19);
        bp_constraints.setLayout(new GridBagLayout());
        bp_constraints.setBorder(new TitledBorder("Constraints"));
        lbl_constraintParameter.setText("Variable");
        lbl_constraintParameter.setHorizontalAlignment(SwingConstants.CENTER);
        lbl_constraintParameter.setPreferredSize(new Dimension(130, 17));
        lbl_constraintParameter.setMinimumSize(new Dimension(130, 17));
        lbl_constraintParameter.setMaximumSize(new Dimension(130, 17));
        lbl_constraintParameter.setHorizontalTextPosition(SwingConstants.CENTER);
        GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
        gridBagConstraints20.gridx = 0;
        gridBagConstraints20.gridy = 0;
        gridBagConstraints20.insets = new Insets(5, 10, 5, 10);
        // gridwidth 2 makes the Variable label span both columns of the constraints panel, the
        // label column and the text field column.
        gridBagConstraints20.gridwidth = 2;
        bp_constraints.add(lbl_constraintParameter, gridBagConstraints20);
        cb_constraintParamater.setMinimumSize(new Dimension(130, 26));
        cb_constraintParamater.setPreferredSize(new Dimension(130, 26));
        // The variable combo is filled by m_control.updateVariables. Each selection change calls
        // showVarRange to show that variable's range for the selected record.
        cb_constraintParamater.setModel(m_control.getVarComboModel());
        cb_constraintParamater.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { showVarRange(evt); }});
        // The same constraints object is reused for the combo box, so its gridwidth of 2 carries
        // over. This is safe because GridBagLayout copies the constraints when a component is
        // added, so changing the object afterwards does not move the label.
        gridBagConstraints20.gridx = 0;
        gridBagConstraints20.gridy = 1;
        gridBagConstraints20.insets =new Insets(0, 10, 15, 10);
        bp_constraints.add(cb_constraintParamater, gridBagConstraints20);
        lbl_min.setText("Min");
        lbl_min.setHorizontalAlignment(SwingConstants.LEFT);
        lbl_min.setPreferredSize(new Dimension(40, 17));
        lbl_min.setMinimumSize(new Dimension(40, 17));
        lbl_min.setMaximumSize(new Dimension(40, 17));
        // Min and Max each take a row: the label in column 0 with no right inset, and the text
        // field in column 1.
        GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
        gridBagConstraints22.gridx = 0;
        gridBagConstraints22.gridy = 2;
        gridBagConstraints22.gridwidth = 1;
        gridBagConstraints22.insets = new Insets(5, 10, 5, 0);
        bp_constraints.add(lbl_min, gridBagConstraints22);
        tf_min.setPreferredSize(new Dimension(80, 26));
        tf_min.setMinimumSize(new Dimension(80, 26));
        GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
        gridBagConstraints23.gridx = 1;
        gridBagConstraints23.gridy = 2;
        gridBagConstraints23.insets = new Insets(0, 10, 10, 10);
        bp_constraints.add(tf_min, gridBagConstraints23);
        lbl_max.setText("Max");
        lbl_max.setHorizontalAlignment(SwingConstants.LEFT);
        lbl_max.setPreferredSize(new Dimension(40, 17));
        lbl_max.setMinimumSize(new Dimension(40, 17));
        lbl_max.setMaximumSize(new Dimension(40, 17));
        GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
        gridBagConstraints24.gridx = 0;
        gridBagConstraints24.gridy = 3;
        gridBagConstraints24.insets = new Insets(5, 10, 5, 0);
        bp_constraints.add(lbl_max, gridBagConstraints24);
        tf_max.setPreferredSize(new Dimension(80, 26));
        tf_max.setMinimumSize(new Dimension(80, 26));
        GridBagConstraints gridBagConstraints25 = new GridBagConstraints();
        gridBagConstraints25.gridx = 1;
        gridBagConstraints25.gridy = 3;
        gridBagConstraints25.insets = new Insets(0, 10, 10, 10);
        bp_constraints.add(tf_max, gridBagConstraints25);
        btn_SetRange.setText("Set Range");
        btn_SetRange.setBackground(button_clr);
        btn_SetRange.setFont(button_fnt);
        btn_SetRange.setIcon(Handler.instance().getImage("cache.gif"));
        btn_SetRange.setPreferredSize(new Dimension(130, 27));
        btn_SetRange.setMaximumSize(new Dimension(130, 27));
        btn_SetRange.setMinimumSize(new Dimension(130, 27));
        btn_SetRange.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) { applyConstraint(evt); }});
        // Set Range spans both columns in row 4 under the min and max fields. Its action is
        // applyConstraint.
        GridBagConstraints gridBagConstraints26 = new GridBagConstraints();
        gridBagConstraints26.gridx = 0;
        gridBagConstraints26.gridy = 4;
        gridBagConstraints26.gridwidth = 2;
        gridBagConstraints26.insets = new Insets(5, 10, 15, 10);
        bp_constraints.add(btn_SetRange, gridBagConstraints26);
        // p_top places its four titled panels in one row: plot type in column 0, parameters in 1,
        // constraints in 2 and plot info in 3.
        GridBagConstraints gridBagConstraints27 = new GridBagConstraints();
        gridBagConstraints27.gridx = 2;
        gridBagConstraints27.gridy = 0;
        gridBagConstraints27.insets = new Insets(10, 5, 10, 5);
        p_top.add(bp_constraints, gridBagConstraints27);
        bp_plotInfo.setLayout(new GridBagLayout());
        bp_plotInfo.setBorder(new TitledBorder("Plot Info"));
        lbl_title.setText("Plot Title");
        lbl_title.setHorizontalAlignment(SwingConstants.LEFT);
        lbl_title.setPreferredSize(new Dimension(130, 17));
        lbl_title.setMinimumSize(new Dimension(130, 17));
        lbl_title.setMaximumSize(new Dimension(130, 17));
        // The plot info panel alternates label and field in rows 0 to 7. ipadx 10 widens each: a
        // 130-pixel preferred width becomes 130 + 10 = 140 in layout.
        GridBagConstraints gridBagConstraints28 = new GridBagConstraints();
        gridBagConstraints28.gridx = 0;
        gridBagConstraints28.gridy = 0;
        gridBagConstraints28.ipadx = 10;
        gridBagConstraints28.insets = new Insets(0, 10, 0, 10);
        bp_plotInfo.add(lbl_title, gridBagConstraints28);
        tf_plotTitle.setPreferredSize(new Dimension(130, 26));
        tf_plotTitle.setMinimumSize(new Dimension(130, 26));
        GridBagConstraints gridBagConstraints29 = new GridBagConstraints();
        gridBagConstraints29.gridx = 0;
        gridBagConstraints29.gridy = 1;
        gridBagConstraints29.ipadx = 10;
        gridBagConstraints29.insets = new Insets(0, 10, 5, 10);
        bp_plotInfo.add(tf_plotTitle, gridBagConstraints29);
        lbl_xTitle.setText("X Axis Title");
        lbl_xTitle.setPreferredSize(new Dimension(130, 17));
        lbl_xTitle.setMinimumSize(new Dimension(130, 17));
        lbl_xTitle.setMaximumSize(new Dimension(200, 17));
        GridBagConstraints gridBagConstraints30 = new GridBagConstraints();
        gridBagConstraints30.gridx = 0;
        gridBagConstraints30.gridy = 2;
        gridBagConstraints30.ipadx = 10;
        gridBagConstraints30.insets = new Insets(0, 10, 0, 10);
        bp_plotInfo.add(lbl_xTitle, gridBagConstraints30);
        tf_xTitle.setPreferredSize(new Dimension(130, 26));
        tf_xTitle.setMinimumSize(new Dimension(130, 26));
        GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
        gridBagConstraints31.gridx = 0;
        gridBagConstraints31.gridy = 3;
        gridBagConstraints31.ipadx = 10;
        gridBagConstraints31.insets = new Insets(0, 10, 5, 10);
        bp_plotInfo.add(tf_xTitle, gridBagConstraints31);
        lbl_yTitle.setText("Y Axis Title");
        lbl_yTitle.setPreferredSize(new Dimension(130, 17));
        lbl_yTitle.setMinimumSize(new Dimension(130, 17));
        lbl_yTitle.setMaximumSize(new Dimension(200, 17));
        GridBagConstraints gridBagConstraints32 = new GridBagConstraints();
        gridBagConstraints32.gridx = 0;
        gridBagConstraints32.gridy = 4;
        gridBagConstraints32.ipadx = 10;
        gridBagConstraints32.insets = new Insets(0, 10, 0, 10);
        bp_plotInfo.add(lbl_yTitle, gridBagConstraints32);
        tf_yTitle.setPreferredSize(new Dimension(130, 26));
        tf_yTitle.setMinimumSize(new Dimension(130, 26));
        GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
        gridBagConstraints33.gridx = 0;
        gridBagConstraints33.gridy = 5;
        gridBagConstraints33.ipadx = 10;
        gridBagConstraints33.insets = new Insets(0, 10, 5, 10);
        bp_plotInfo.add(tf_yTitle, gridBagConstraints33);
        lbl_legend.setText("Series Name (Legend)");
        lbl_legend.setPreferredSize(new Dimension(130, 17));
        lbl_legend.setMinimumSize(new Dimension(130, 17));
        lbl_legend.setMaximumSize(new Dimension(200, 17));
        GridBagConstraints gridBagConstraints34 = new GridBagConstraints();
        gridBagConstraints34.gridx = 0;
        gridBagConstraints34.gridy = 6;
        gridBagConstraints34.ipadx = 10;
        gridBagConstraints34.insets = new Insets(0, 10, 0, 10);
        bp_plotInfo.add(lbl_legend, gridBagConstraints34);
        tf_legend.setPreferredSize(new Dimension(130, 26));
        tf_legend.setMinimumSize(new Dimension(130, 26));
        GridBagConstraints gridBagConstraints35 = new GridBagConstraints();
        gridBagConstraints35.gridx = 0;
        gridBagConstraints35.gridy = 7;
        gridBagConstraints35.ipadx = 10;
        gridBagConstraints35.insets = new Insets(0, 10, 5, 10);
        bp_plotInfo.add(tf_legend, gridBagConstraints35);
        GridBagConstraints gridBagConstraints36 = new GridBagConstraints();
        gridBagConstraints36.gridx = 3;
        gridBagConstraints36.gridy = 0;
        gridBagConstraints36.insets = new Insets(10, 5, 10, 10);
        p_top.add(bp_plotInfo, gridBagConstraints36);
        // Because the split is vertical, this "left" component is the upper pane of plot settings.
        split_panel.setLeftComponent(p_top);
        tabPanel_Bottom.setPreferredSize(new Dimension(300, 200));
        tabPanel_Bottom.setMinimumSize(new Dimension(300, 200));
        // The maximum width of 32767 leaves the width unbounded, while the preferred, minimum and
        // maximum sizes all fix the height at 200.
        tabPanel_Bottom.setMaximumSize(new Dimension(32767, 200));
        split_panel.setRightComponent(tabPanel_Bottom);
        // split_panel is column 1 of bp_base with BOTH fill and full weights, so it takes all
        // spare width and height in its cell.
        GridBagConstraints gridBagConstraints37 = new GridBagConstraints();
        gridBagConstraints37.gridx = 1;
        gridBagConstraints37.gridy = 0;
        gridBagConstraints37.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints37.fill = GridBagConstraints.BOTH;
        gridBagConstraints37.insets = new Insets(5, 2, 5, 5);
        gridBagConstraints37.anchor = GridBagConstraints.CENTER;
        gridBagConstraints37.weightx = 1.0;
        gridBagConstraints37.weighty = 1.0;
        bp_base.add(split_panel, gridBagConstraints37);
        getContentPane().add(bp_base, BorderLayout.CENTER);
        // Sizes the dialog to the preferred sizes set above, about 700 by 530 for the split pane
        // plus the left column.
        pack();
    }
    
    /**
     * Runs when the variable combo changes. It needs a selected results row: if none is selected
     * (index -1) or the label text is null, it returns and leaves the min and max fields as they
     * were.
     */
    private void showVarRange(ActionEvent evt)
    {
        int id = lst_Results.getSelectedIndex();
        if (id == -1) return;
        JLabel lb = (JLabel)m_control.getRecipesListModel().getElementAt(id);
        String name = lb.getText();
        if (name == null) return;
        // The combo items are cast to String, so the var combo model must hold Strings.
        String var = (String)cb_constraintParamater.getSelectedItem();
        // The controller returns the range as strings, min at index 0 and max at index 1. For
        // example, {"0.5", "2.0"} puts 0.5 in Min and 2.0 in Max. The array must have at least two
        // entries.
        String[] range = m_control.getVarRange(name, var);
        tf_max.setText(range[1]);
        tf_min.setText(range[0]);
    }
    
    /**
     * Packs the constraint as a three-element String array in the fixed order [variable, min text,
     * max text]. The controller's setConstraint reads it in that order, so the order must not
     * change.
     */
    private void applyConstraint(ActionEvent evt)
    {
        String[] values = new String[3];
        values[0] = (String)cb_constraintParamater.getSelectedItem();
        values[1] = tf_min.getText();
        values[2] = tf_max.getText();
        // getSelectedValue returns null when no row is selected. In that case the constraint is
        // dropped without any message.
        JLabel c = (JLabel)lst_Results.getSelectedValue();
        if (c == null) return;
        m_control.setConstraint(c.getText(), values);
    }
    
    private void onXAxisChanged(ActionEvent evt)
    {
        
    }
    
    /**
     * Reacts only to the second click of a double click. By then the first click has already
     * selected the row, so getSelectedIndex names the row that was double-clicked.
     */
    private void toggleParameterSelection(MouseEvent evt)
    {
        if (evt.getClickCount() == 2) { //double click
            int idx = lst_plotParameters.getSelectedIndex();
            // The cast requires the parameter list's model to be a LabelListModel. The toggle
            // changes only that model's per-row flag, not the JList selection.
            LabelListModel lm = (LabelListModel)lst_plotParameters.getModel();
            if (lm.isSelected(idx)) lm.setSelected(false, idx);
            else lm.setSelected(true, idx);
        }
    }
    
    private void onResultsClick(MouseEvent evt)
    {
        
    }
    
    /**
     * Reads the results selection at the time of the press and returns if nothing is selected. The
     * right button opens the context menu; any other button loads that record into the parameter
     * and variable widgets.
     */
    private void handleResultsPress(MouseEvent evt)
    {
        int idx = lst_Results.getSelectedIndex();
        if (idx == -1) return;
        if (SwingUtilities.isRightMouseButton(evt)) {
            // Both items are enabled first and then one is disabled. For example, if row 2 is
            // already checked, Set is greyed out and only Uncheck can be chosen; if it is
            // unchecked, only Set can be chosen.
            mi_results_sel.setEnabled(true);
            mi_results_desel.setEnabled(true);
            if (m_control.getRecipesListModel().isSelected(idx)) mi_results_sel.setEnabled(false);
            else mi_results_desel.setEnabled(false);
            // The popup opens at a fixed offset of (100, 10) inside the list, not at the mouse
            // position.
            pm_results.show(lst_Results, 100, 10);
        }
        else {
            // The label text is the key passed to the controller. The controller refills the
            // parameter list and the variable combo for that record, and Set Range becomes usable.
            JLabel lb = (JLabel)m_control.getRecipesListModel().getElementAt(idx);
            String name = lb.getText();
            m_control.updateParametersList(name);
            m_control.updateVariables(name);
            btn_SetRange.setEnabled(true);
        }
    }
    
    /**
     * Passes the selected index to the controller's setRecord, which marks the record as set.
     * Afterwards both popup items are enabled, and the next right press chooses between them
     * again.
     */
    private void selectRecord(ActionEvent evt)
    {
        int idx = lst_Results.getSelectedIndex();
        m_control.setRecord(idx);
        mi_results_desel.setEnabled(true);
        mi_results_sel.setEnabled(true);
    }
    
    /**
     * Clears the row's checked flag in the list model first, then tells the controller to deselect
     * the record with the same index.
     */
    private void unselectRecord(ActionEvent evt)
    {
        int idx = lst_Results.getSelectedIndex();
        m_control.getRecipesListModel().setSelected(false, idx);
        m_control.deselectRecord(idx);
        mi_results_desel.setEnabled(true);
        mi_results_sel.setEnabled(true);
    }
    
    /**
     * Same double-click toggle as toggleParameterSelection, applied to the value type list.
     */
    private void toggleValueType(MouseEvent evt)
    {
        if (evt.getClickCount() == 2) { //double click
            int idx = lst_valueType.getSelectedIndex();
            LabelListModel lm = (LabelListModel)lst_valueType.getModel();
            if (lm.isSelected(idx)) lm.setSelected(false, idx);
            else lm.setSelected(true, idx);
        }
    }
    
    private void onPlotTypeChanged(ActionEvent evt)
    {
        
    }
    
    private void onSave(ActionEvent evt)
    {
        
    }
    
    private void onPlot(ActionEvent evt)
    {
        
    }
    
    /**
     * The export runs in three stages. First it stops with an error if the controller has no set
     * record. Next, if there are no results it offers to calculate them; if results exist it
     * offers to recalculate, and No keeps the old results. Finally it calls exportData and reports
     * success or failure. A failed calculation in either branch shows a warning and stops before
     * anything is written.
     */
    private void exportResults(ActionEvent evt)
    {
        String[] msg = null;
        if (!m_control.hasSelectedRecord()) {
            msg = new String[5];
            msg[0] = "No Recipe Data is selected/set";
            msg[1] = "Please select appropriate record(s)";
            msg[2] = "From the Results Data list, define";
            msg[3] = "And set conditions. After this";
            msg[4] = "Try again";
            Handler.instance().popMessage(msg, "No Data Selected", "error");
            return;
        }
        // The null test comes first so isEmpty is never called on a missing results object. Both
        // cases lead to the "calculate now?" prompt.
        if (m_control.getResults() == null || m_control.getResults().isEmpty()) {
            msg = new String[2];
            msg[0] = "No Calculated data is available";
            msg[1] = "Do you want to calculate it now?";
            // "YES_NO" and QUESTION_MESSAGE are passed through to Handler's dialog. The code treats a
            // return of YES_OPTION (0) as Yes.
            int res = Handler.instance().popConfirmDialog(msg, "Do calculations NOW?", "YES_NO", JOptionPane.QUESTION_MESSAGE);
            if (res != JOptionPane.YES_OPTION) return; //Yes=0
            if (!m_control.CalculateResults()) {
                // Reuses the two-line msg array from the prompt and overwrites both lines with the
                // warning text.
                msg[0] = "Data Calculation was aborted";
                msg[1] = "Please make correction and try again";
                Handler.instance().popMessage(msg, "Aborted Calculation", "warning");
                return;
            }
        }
        else {
            msg = new String[2];
            msg[0] = "Select YES to RE-calculate results before saving";
            msg[1] = "Select NO to export existing data";
            // This prompt appears only when results already exist. Yes clears and recalculates
            // them; any other answer, including closing the dialog, exports the existing data.
            int res = Handler.instance().popConfirmDialog(msg, "Re-calculate data?", "YES_NO", JOptionPane.QUESTION_MESSAGE);
            if (res == JOptionPane.YES_OPTION) { //Yes=0, otherwise the existing data is exported
                // Clears the existing results before recalculating, so CalculateResults starts
                // from an empty result set instead of adding to old data.
                m_control.getResults().removeAllData();
                if (!m_control.CalculateResults()) {
                    msg[0] = "Data Calculation was aborted";
                    msg[1] = "Please make correction and try again";
                    Handler.instance().popMessage(msg, "Aborted Calculation", "warning");
                    return;
                }
            }
        }
        // exportData reports success as a boolean. Failure shows a warning pointing to the log
        // file, and no detail is shown in the dialog.
        boolean success = m_control.exportData();
        // The array has three slots: success fills one line and failure fills two.
        msg = new String[3];
        if (success) {
            msg[0] = "Results were saved successfully";
            Handler.instance().popMessage(msg, "Results Saved to File", "info");
        }
        else {
            msg[0] = "There was problem saving results to File";
            msg[1] = "Please check the log file for details";
            Handler.instance().popMessage(msg, "Problem Saving Data", "warning");
        }
    }
    
    /**
     * Opens a file chooser in the simulation/batch folder under the working directory, so a
     * working directory of /opt/app starts in /opt/app/simulation/batch. The "csv" argument and
     * the "Simulation Results" description are passed to Handler.getFile.
     */
    private void loadDataFile(ActionEvent evt)
    {
        String def = System.getProperty("user.dir") + File.separator + "simulation" + File.separator + "batch";
        File f = Handler.instance().getFile(def, "Simulation Results", "csv");
        String[] msg = new String[1];
        // A null file means the chooser was cancelled; nothing is loaded and no message appears.
        // Both load outcomes are reported with the "info" message type.
        if (f != null) {
            if (m_control.loadDataFile(f)) {
                msg[0] = "Data is loaded succesfully";
            }
            else {
                msg[0] = "Data could not be loaded from the selected file";
            }
            Handler.instance().popMessage(msg, "Data Load Status", "info");
        }
    }
    
    private void onCancel(ActionEvent evt)
    {
        
    }
    
    /**
     * Hides the dialog before disposing it. For a modal dialog, hiding it lets the show() call
     * that opened it return, and dispose releases its native window resources.
     */
    private void closeWindow(WindowEvent evt)
    {
        this.setVisible(false);
        this.dispose();
    }
    
    /**
     * Standalone launcher. It configures logging, creates an invisible JFrame to own the dialog,
     * and shows the dialog as modal, so show() blocks until the dialog closes. After that the
     * owner frame is disposed.
     */
    public static void main(String args[])
    {
        Handler.instance().configureLog();
        JFrame owner = new JFrame();
        new PseAnalyzer(owner, true).show();
        owner.dispose();
    }
}
