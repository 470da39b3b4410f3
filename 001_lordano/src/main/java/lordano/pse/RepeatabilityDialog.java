/*
 * Lets the user edit value-dependent repeatability ranges in a table and see them plotted in a
 * chart above it. A caller builds the dialog, calls setRepeatability to hand the Repeatability to
 * the table model and build a chart model from it, and then calls initChart to create the chart
 * panel; initChart fails without that earlier call. Right-clicking the table offers "Add Row", and
 * right-clicking the chart offers one item per chart type. "SetRanges" asks for ABSOLUTE or
 * RELATIVE and commits the table rows through the model's setRanges, while "Plot" changes the
 * chart's point count. OK and closing the window both hide and dispose the dialog.
 */
package lordano.pse;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.TableColumn;

import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.chart.PrintableChartPanel;
import lordano.utils.chart.ValueRepeatabilityChartModel;
import lordano.utils.config.TFPropMgr;
import lordano.utils.table.MaterialTableCellRenderer;

/**
 * This class is the dialog for the user to enter the value-dependent repeatability
 * ranges (min, max with repeatability for each range) and to plot them.
 *
 */
public class RepeatabilityDialog extends JDialog
{
    private static Category logger = Category.getInstance(RepeatabilityDialog.class.getName());

    /**
     * Button colour and fonts come from shared application settings and are applied to every
     * button and popup item, so the dialog matches the rest of the UI.
     */
    private Color button_clr = Handler.instance().getButtonBackground();
    private Font  button_fnt = Constants.buttons_font;
    private Font  title_fnt  = Constants.title_font;
    private Font  list_fnt   = Constants.list_font;


    /**
     * The object being edited; the table model and the chart model are both given this same
     * instance in setRepeatability.
     */
    private Repeatability             m_repeatability;
    private JPanel                    bp_left;
    private JTable                    tbl_RepeatabilityRanges;
    /**
     * Empty BorderLayout panel in the top half of the split pane; initChart puts the chart panel
     * here once it exists.
     */
    private JPanel                    p_placeHolder;
    private JSplitPane                spt_Right;
    private JPanel                    p_leftBottomHolder;
    private JButton                   btn_OK;
    private JButton                   btn_Help;
    private JButton                   btn_setRanges;
    private JLabel                    lbl_plotPts;
    private JTextField                tf_plotPts;
    private JButton                   btn_plotPts;
    private JPanel                    p_buttons;
    private JPanel                    p_main;
    private JScrollPane               sp_RepeatabilityRanges;

    private ValueRepeatabilityChartModel   m_chartModel;
    private JPopupMenu                m_menu;
    /**
     * One item per entry of ValueRepeatabilityChartModel.label, at the same index; ButtonClick
     * depends on that index to pick the chart type.
     */
    private JMenuItem []              m_menuItem;
    private JPopupMenu                m_TableMenu;
    private JMenuItem                 m_TableMenuItem;
    /**
     * Stays null until initChart runs; showContextMenu compares event sources against it to know a
     * click came from the chart.
     */
    private PrintableChartPanel       p_chart;


    /**
     * Shared listener for both popup menus, which tells the items apart by comparing the event
     * source with the stored item references.
     */
    class ButtonClick implements ActionListener
    // ButtonClick class is designed for PopupMenuItem handling
    {
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            for (int i=0; i < ValueRepeatabilityChartModel.label.length; i++)
            {
                if(source == m_menuItem[i])
                {
                    // The chart type is ten times the one-based item index, so the first item sets
                    // type 10, the second 20, the third 30; the return stops the table-item check
                    // below.
                    m_chartModel.setType(10*(i+1));
                    System.out.println("Type set");
                    return;
                }
            }
            // Reached only when no chart-type item matched; a new row is appended through the
            // table's own model, so the table refreshes from that model.
            if( source == m_TableMenuItem)
            {
                logger.info("Adding the row");
                ((ValueRepeatabilityTableModel)tbl_RepeatabilityRanges.getModel()).addRow();
            }
        }

    }

    /** Creates new form */
    public RepeatabilityDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
        // Components must exist before setupHelp, because help is attached to btn_Help, which
        // initComponents creates.
        initComponents();
        setupHelp();
    }

    private void setupHelp()
    {
        // If the help bundle cannot be loaded, the error is only logged and the dialog still opens
        // with a Help button that does nothing.
        try
        {
            TFPropMgr.instance().getHelpBroker().enableHelpOnButton(btn_Help,
                        "PSE_Wizard_Meas_ValueError_help", null);

        }
        catch(Exception e)
        {
            logger.error("Problem loading help bundle", e);

        }
    }

    /**
     * Requires setRepeatability to have run, because m_chartModel is created there; the chart
     * panel is built only here and not in setRepeatability.
     */
    public void initChart()
    {
        int nPlotPts = 1;
        try
        {
            // A text that is not an integer logs an error and returns before any chart is created,
            // so p_chart stays null and the chart popup can never open.
            nPlotPts = Integer.parseInt(tf_plotPts.getText());
        }
        catch (NumberFormatException e)
        {
            logger.error("Problem parsing : " + tf_plotPts.getText() + " is not an integer", e);
            return;
        }
        m_chartModel.setNumPoints(nPlotPts);
        p_chart = m_chartModel.createChart();
        // The chart panel gets its own mouse listener so that a right-click on the plot opens the
        // chart-type menu through showContextMenu.
        p_chart.addMouseListener(new MouseInputAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                 showContextMenu(e);
            }
        });
        p_placeHolder.add(p_chart);
        // pack() resizes the dialog to fit the panel just added to the placeholder.
        this.pack();
    }


    /**
     * Points the table model at the repeatability and replaces the chart model with a new one
     * built on the same object; a chart panel is not made here, so initChart must follow.
     */
    public void setRepeatability(Repeatability repeatability)
    {
        ((ValueRepeatabilityTableModel)tbl_RepeatabilityRanges.getModel()).setRepeatability(repeatability);
        m_repeatability = repeatability;
        m_chartModel = new ValueRepeatabilityChartModel(m_repeatability);
        spt_Right.validate();
    }


    /**
     * Builds the popup menus and the layout: a left column holding the OK/Help box and a "Data
     * Save/Review" box, and on the right a vertical split pane with the chart above and the range
     * table below.
     */
    private void initComponents()
    {

        p_main = new JPanel();
        bp_left = new JPanel();
        p_buttons = new JPanel();
        btn_OK = new JButton();
        btn_Help = new JButton();
        btn_setRanges = new JButton();
        lbl_plotPts = new JLabel();
        tf_plotPts = new JTextField();
        btn_plotPts = new JButton();
        p_leftBottomHolder = new JPanel();
        spt_Right = new JSplitPane();
        p_placeHolder = new JPanel();
        tbl_RepeatabilityRanges = new JTable();
        sp_RepeatabilityRanges = new JScrollPane();

        m_menu = new JPopupMenu();

        m_menuItem = new JMenuItem[ValueRepeatabilityChartModel.label.length];
        m_TableMenu = new JPopupMenu();
        m_TableMenuItem = new JMenuItem("Add Row");


        ButtonClick butClk = new ButtonClick();

        // Every chart-type item gets the same fixed size, look and shared listener; its position
        // in the array matches its label index.
        for (int i=0; i < ValueRepeatabilityChartModel.label.length; i++)
        {
            m_menuItem[i]=new JMenuItem(ValueRepeatabilityChartModel.label[i]);
            m_menuItem[i].setPreferredSize(new Dimension(105, 20));
            m_menuItem[i].setMinimumSize(new Dimension(105, 20));
            m_menuItem[i].setMaximumSize(new Dimension(105, 20));
            m_menuItem[i].setBackground(button_clr);
            m_menuItem[i].setFont(button_fnt);
            m_menuItem[i].addActionListener(butClk);
            m_menu.add(m_menuItem[i]);
        }

        m_TableMenuItem.setPreferredSize(new Dimension(105, 20));
        m_TableMenuItem.setMinimumSize(new Dimension(105, 20));
        m_TableMenuItem.setMaximumSize(new Dimension(105, 20));
        m_TableMenuItem.setBackground(button_clr);
        m_TableMenuItem.setFont(button_fnt);
        m_TableMenuItem.addActionListener(butClk);
        m_TableMenu.add(m_TableMenuItem);



        // The content pane lays out horizontally and holds only p_main, which uses a GridBagLayout
        // for the two columns.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));

        addWindowListener(new WindowAdapter()
                          {
                            public void windowClosing(WindowEvent evt)
                            {
                                onWindowClosing(evt);
                            }
                          });


        p_main.setLayout(new GridBagLayout());

        p_main.setBorder(new LineBorder(new Color(0, 0, 0)));
        bp_left.setBorder(new LineBorder(new Color(0, 0, 0)));
        // The left column keeps a fixed 180-pixel width; its FlowLayout with a vertical gap of 10
        // wraps the two boxes under each other.
        bp_left.setPreferredSize(new Dimension(180, 400));
        bp_left.setMinimumSize(new Dimension(180, 400));
        FlowLayout bp_Layout = new FlowLayout();
        bp_Layout.setVgap(10);
        bp_left.setLayout(bp_Layout);



        p_buttons.setLayout(new GridBagLayout());
        p_buttons.setBorder(new EtchedBorder());

        btn_OK.setText("O.K.");
        btn_OK.setBackground(button_clr);
        btn_OK.setFont(button_fnt);
        btn_OK.setIcon(Handler.instance().getImage("cache.gif"));
        btn_OK.setPreferredSize(new Dimension(106, 26));
        btn_OK.setMaximumSize(new Dimension(106, 26));
        btn_OK.setMinimumSize(new Dimension(106, 26));
        btn_OK.addActionListener(new ActionListener()
                                 {
                                     public void actionPerformed(ActionEvent evt)
                                     {
                                         onOkClicked(evt);
                                     }
                                 });

        // OK goes in row 0 and Help in row 1 of the same column inside the etched button box.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.insets = new Insets(20, 20, 10, 20);

        p_buttons.add(btn_OK, gridBagConstraints1);

        btn_Help.setText("Help");
        btn_Help.setFont(button_fnt);
        btn_Help.setBackground(button_clr);
        btn_Help.setIcon(Handler.instance().getImage("QuestionDialog.gif"));
        btn_Help.setPreferredSize(new Dimension(106, 26));
        btn_Help.setMaximumSize(new Dimension(106, 26));
        btn_Help.setMinimumSize(new Dimension(106, 26));
        btn_Help.addActionListener(new ActionListener()
                                 {
                                     public void actionPerformed(ActionEvent evt)
                                     {
                                         onHelpClicked(evt);
                                     }
                                 });

        GridBagConstraints gridBagConstraints2;
        gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.insets = new Insets(10, 20, 20, 20);

        p_buttons.add(btn_Help, gridBagConstraints2);

        bp_left.add(p_buttons);




        p_leftBottomHolder.setPreferredSize(new Dimension(160, 250));
        p_leftBottomHolder.setMinimumSize(new Dimension(160, 200));


        p_leftBottomHolder.setBorder(new TitledBorder(new EtchedBorder(),
                                          "Data Save/Review",
                                          TitledBorder.DEFAULT_JUSTIFICATION,
                                          TitledBorder.DEFAULT_POSITION,
                                          new Font("Dialog", Font.PLAIN, 11),
                                          Color.black));
        p_leftBottomHolder.setLayout(new GridBagLayout());
        bp_left.add(p_leftBottomHolder);

        btn_setRanges.setText("SetRanges");
        btn_setRanges.setFont(button_fnt);
        btn_setRanges.setBackground(button_clr);
        btn_setRanges.setIcon(Handler.instance().getImage("cache.gif"));
        btn_setRanges.setPreferredSize(new Dimension(116, 26));
        btn_setRanges.setMaximumSize(new Dimension(126, 26));
        btn_setRanges.setMinimumSize(new Dimension(116, 26));
        btn_setRanges.addActionListener(new ActionListener() {
                 public void actionPerformed(ActionEvent evt) {
                    saveRanges(evt);
                 }
        });

        // This one constraints object is reused for all four controls in the box; GridBagLayout
        // copies the constraints when a component is added, so changing gridy and insets
        // afterwards does not move controls already added.
        GridBagConstraints gridBagConstraintsL = new GridBagConstraints();
        gridBagConstraintsL.gridx = 0;
        gridBagConstraintsL.gridy = 0;
        gridBagConstraintsL.insets = new Insets(10, 10, 10, 10);
        gridBagConstraintsL.anchor = GridBagConstraints.NORTH;
        p_leftBottomHolder.add(btn_setRanges, gridBagConstraintsL);

        lbl_plotPts.setText("Plot Points");
        lbl_plotPts.setPreferredSize(new Dimension(116, 26));
        lbl_plotPts.setMaximumSize(new Dimension(136, 26));
        lbl_plotPts.setMinimumSize(new Dimension(126, 26));

        gridBagConstraintsL.gridy = 1;
        gridBagConstraintsL.insets = new Insets(10, 10, 5, 10);
        gridBagConstraintsL.anchor = GridBagConstraints.CENTER;

        p_leftBottomHolder.add(lbl_plotPts, gridBagConstraintsL);

        // Default plot point count, read by both initChart and applyPlotPoints.
        tf_plotPts.setText("50");
        tf_plotPts.setPreferredSize(new Dimension(116, 26));
        tf_plotPts.setMaximumSize(new Dimension(116, 26));
        tf_plotPts.setMinimumSize(new Dimension(50, 26));
        gridBagConstraintsL.gridy = 2;
        gridBagConstraintsL.insets = new Insets(0, 10, 10, 10);
        gridBagConstraintsL.anchor = GridBagConstraints.CENTER;

        p_leftBottomHolder.add(tf_plotPts, gridBagConstraintsL);

        btn_plotPts.setText("Plot");
        btn_plotPts.setFont(button_fnt);
        btn_plotPts.setBackground(button_clr);
        btn_plotPts.setIcon(Handler.instance().getImage("chart16.gif"));
        btn_plotPts.setPreferredSize(new Dimension(116, 26));
        btn_plotPts.setMaximumSize(new Dimension(126, 26));
        btn_plotPts.setMinimumSize(new Dimension(116, 26));
        btn_plotPts.addActionListener(new ActionListener()
                                 {
                                     public void actionPerformed(ActionEvent evt)
                                     {
                                         applyPlotPoints(evt);
                                     }
                                 });
        gridBagConstraintsL.gridy = 3;
        gridBagConstraintsL.insets = new Insets(10, 10, 10, 10);
        gridBagConstraintsL.anchor = GridBagConstraints.CENTER;
        p_leftBottomHolder.add(btn_plotPts, gridBagConstraintsL);



        GridBagConstraints gridBagConstraints3;
        gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 0;
        // The left column fills vertically and takes all extra height (weighty 1.0) but no extra
        // width, so when the dialog grows the added width goes to the split pane.
        gridBagConstraints3.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints3.insets = new Insets(10, 10, 10, 5);
        gridBagConstraints3.weighty = 1.0;
        p_main.add(bp_left, gridBagConstraints3);



        // VERTICAL_SPLIT puts the chart placeholder on top and the range table below, each with
        // its own minimum height.
        spt_Right.setOrientation(JSplitPane.VERTICAL_SPLIT);
        spt_Right.setPreferredSize(new Dimension(400, 400));
        spt_Right.setMinimumSize(new Dimension(400, 400));
        spt_Right.setMaximumSize(new Dimension(500, 500));


        p_placeHolder.setPreferredSize(new Dimension(350, 250));
        p_placeHolder.setMinimumSize(new Dimension(350, 150));
        p_placeHolder.setLayout(new BorderLayout());
        spt_Right.setTopComponent(p_placeHolder);

        sp_RepeatabilityRanges.setBorder(new TitledBorder(new LineBorder(Color.black),
                                                 "Value-Depandent Repeatability Ranges",
                                                 TitledBorder.DEFAULT_JUSTIFICATION,
                                                 TitledBorder.DEFAULT_POSITION,
                                                 new Font("Dialog", Font.PLAIN, 11),
                                                 Color.black));
        sp_RepeatabilityRanges.setPreferredSize(new Dimension(400, 250));
        sp_RepeatabilityRanges.setMinimumSize(new Dimension(400, 150));


        // The table starts with a new, empty ValueRepeatabilityTableModel; setRepeatability later
        // links it to the repeatability being edited.
        tbl_RepeatabilityRanges.setModel(new ValueRepeatabilityTableModel());
        tbl_RepeatabilityRanges.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tbl_RepeatabilityRanges.getTableHeader().setBackground(button_clr);
        tbl_RepeatabilityRanges.getTableHeader().setFont(title_fnt);
        tbl_RepeatabilityRanges.getTableHeader().setPreferredSize(new Dimension(300, 20));
        tbl_RepeatabilityRanges.setDefaultRenderer(Object.class, new MaterialTableCellRenderer(""));
        // Column 0 is kept narrow, at most 30 pixels wide.
        TableColumn colIndex = tbl_RepeatabilityRanges.getColumnModel().getColumn(0);
        colIndex.setMaxWidth(30);
        colIndex.setPreferredWidth(20);
        sp_RepeatabilityRanges.setViewportView(tbl_RepeatabilityRanges);

        // Right-clicks on the table open the "Add Row" popup through showContextMenu.
        tbl_RepeatabilityRanges.addMouseListener(new MouseInputAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                 showContextMenu(e);
            }
        });

        spt_Right.setBottomComponent(sp_RepeatabilityRanges);
        GridBagConstraints gridBagConstraints4;
        gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 1;
        gridBagConstraints4.gridy = 0;
        // REMAINDER makes the split pane span the rest of the row and column. Together with the
        // weights of 1.0 it receives all extra space.
        gridBagConstraints4.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints4.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints4.fill = GridBagConstraints.BOTH;
        gridBagConstraints4.insets = new Insets(10, 5, 10, 10);
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.weighty = 1.0;
        p_main.add(spt_Right, gridBagConstraints4);

        getContentPane().add(p_main);

        pack();

    }

    // help is shown through the help broker registered in setupHelp
    private void onHelpClicked(ActionEvent evt)
    {
       
    }

    /**
     * OK only hides and disposes the window; it does not save the table, so rows not committed
     * with SetRanges are not passed to the repeatability.
     */
    private void onOkClicked (ActionEvent evt)
    {
      this.setVisible(false);
      this.dispose();
    }


    /**
     * Commits the table rows to the repeatability through the table model, after asking whether
     * the values are ABSOLUTE or RELATIVE.
     */
    private void saveRanges(ActionEvent evt)
    {
        String info_text[] = new String[3];
        info_text[0] = "Please select the type of Repeatability";
        info_text[1] = "Please notice that RELATIVE repeatability should be in %%";
        info_text[2] = "And ABSOLUTE repeatability ion the units of the selected parameter";

        // The choices shown are Repeatability.label, so the index of a choice equals the ABSOLUTE
        // (0) or RELATIVE (1) constant.
        String strMessages [] = Repeatability.label;

        ValueRepeatabilityTableModel dataModel = (ValueRepeatabilityTableModel)tbl_RepeatabilityRanges.getModel();

        String answer = Handler.instance().popInputSelectDialog(info_text,
             "Selection of Repeatability values type",
             strMessages,  null);
        // A null answer is treated as cancel: nothing is saved and no message is shown.
        if ( answer == null) return;
        int type = Repeatability.ABSOLUTE;
        // The answer is compared by reference with the ABSOLUTE label; any other non-null answer
        // selects RELATIVE.
        if( answer == strMessages[Repeatability.ABSOLUTE])
            type = Repeatability.ABSOLUTE;
        else type = Repeatability.RELATIVE;

        // The table model applies the ranges with the chosen type and returns whether this worked;
        // the result picks the message text and its info or warning kind.
        boolean res= dataModel.setRanges(type);
        String typeMsg = "info";

        if( res)
        { info_text[0] = "Ranges are saved successfully";}
        else
        {
            info_text[0] = "Data was not saved";
            info_text[1] = "please correct the problem and try again";
            typeMsg = "warning";
        }
        Handler.instance().popMessage(info_text, "Saving Ranges Data", typeMsg);
    }

    /**
     * Changes only the point count of the existing chart model; a text that is not an integer is
     * logged and the previous count stays in place.
     */
    private void applyPlotPoints(ActionEvent evt)
    {
        int nPlotPts = 1;
        try
        {
            nPlotPts = Integer.parseInt(tf_plotPts.getText());
        }
        catch (NumberFormatException e)
        {
            logger.error("Problem parsing : " + tf_plotPts.getText() + " is not an integer", e);
            return;
        }
        m_chartModel.setNumPoints(nPlotPts);
    }


    /**
     * Closing the window acts like OK: hide, then dispose.
     */
    private void onWindowClosing (WindowEvent evt)
    {
        this.setVisible(false);
        this.dispose();
    }

    private void showContextMenu(MouseEvent e)
    {
        Object source = e.getSource();
        // getModifiers must equal BUTTON3_MASK exactly, so the menu opens only for a right-button
        // press with no Shift, Ctrl or Alt held down.
        if (e.getModifiers() == InputEvent.BUTTON3_MASK)
        {
            // The popup is chosen by source: the table gets the "Add Row" menu and the chart gets
            // the chart-type menu, each shown at the click point in that component's coordinates.
            if (source == tbl_RepeatabilityRanges)
                m_TableMenu.show(tbl_RepeatabilityRanges, e.getX(), e.getY());
            else

            if (source == p_chart)
            {
              m_menu.setVisible(true);
              m_menu.show(p_chart, e.getX(), e.getY());
            }

        }
    }


    /**
     * Standalone demo that fills a PolynomRepeatability with sample data and opens the dialog
     * modally on an unseen frame.
     */
    public static void main (String args[])
    {
        RepeatabilityDialog dialog = new RepeatabilityDialog (new JFrame(), true);

        Handler.instance().configureLog();

        Repeatability repeatability = new PolynomRepeatability();

        logger.info( "Repeatability Instance created");

        // Four neighbouring ranges from 0.1 to 1.5, each ending where the next starts, with one
        // repeatability value each: 1, 2, 3 and 4.
        repeatability.addRepeatability(0.1, 0.5, new double []{1.});
        repeatability.addRepeatability(0.5, 0.8, new double []{2.});
        repeatability.addRepeatability(0.8, 1.0, new double []{3.});
        repeatability.addRepeatability(1.0, 1.5, new double []{4.});

        logger.info( "Ranges data is added");

        repeatability.addSpectralDependence(new double []{1., 2., 3.});

        logger.info( "Spectral data is added");


        // Follows the order the dialog needs: setRepeatability first so that initChart finds a
        // chart model, and only then show the dialog.
        dialog.setRepeatability(repeatability);

        dialog.initChart();



        // The dialog is modal, so this call blocks until OK or closing the window disposes the
        // dialog.
        dialog.show();


    }

}
