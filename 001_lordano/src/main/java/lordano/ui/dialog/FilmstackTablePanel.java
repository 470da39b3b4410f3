package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Store.DbManager;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.table.FilmstackConstraintsTableModel;
import lordano.utils.table.FilmstackTableCellRenderer;
import lordano.utils.table.FilmstackTableModel;
import lordano.utils.table.MeasSpectraTableModel;

/** 
 * A specialized UI panel for filmstack parameters solution
 * Contains a filmstack table, solve panel and filmstack constraints
 * table for setting up filmstack solution parameters.
 * 
 */

public class FilmstackTablePanel extends JPanel {

   /** Logger */
   private static Category logger =
      Category.getInstance(FilmstackTablePanel.class.getName());

   /** The bound model  */
   protected FilmstackTableModel m_model;
	/** Filmstack constraints model */	
   protected FilmstackConstraintsTableModel m_constraintsModel;
   /** The visual table  */
   protected JTable m_table;

   /** Solve panel and the tabbed pane holding it */
   protected SolvePanel sPanel;
   protected JTabbedPane tb_panelFlm;

/**
 * Create new instance of the class and
 * initialize it with filmstack table model.
 * @param model The underlying Filmstack table model
 */
	public FilmstackTablePanel(FilmstackTableModel model) {
	   // Double-buffered panel.
	   super(true);
	   m_model = model;
      initialize();
	}

/**
 * Construct Gui components
 */
   private void initialize() {
   	// create Filmstack table
      m_table = new JTable();
      m_table.setModel(m_model);
      // The listener must exist before initSolvePanel receives it below.
      m_action = new ActionClass();

      // Use a checkbox as a cell editor
      JCheckBox checkBox = new JCheckBox();
      checkBox.setBorderPaintedFlat(true);
      checkBox.setHorizontalAlignment(JLabel.CENTER);
      // The model must have at least seven columns; column 6 is edited through a centered
      // checkbox.
      TableColumn tableColumn = m_table.getColumnModel().getColumn(6);
      tableColumn.setCellEditor(new DefaultCellEditor(checkBox));
      m_table.setDefaultRenderer(Object.class, new FilmstackTableCellRenderer());

      m_table.getSelectionModel().setSelectionMode
         (ListSelectionModel.SINGLE_SELECTION);
      m_table.getTableHeader().setBackground(Handler.instance().getButtonBackground());
      m_table.getTableHeader().setFont(Constants.title_font);
      m_table.getColumnModel().getColumn(0).setMinWidth(40);
      m_table.setRowHeight(20);

      JScrollPane scroll = Handler.instance().createScrolledComponent(
         300,130,m_table,"Filmstack Details");
      m_gbl = new GridBagLayout();
      this.setLayout(m_gbl);

      // Full weights let the table and the tab pane share extra space. The same constraints object
      // is reused with gridy changed, which works because setConstraints stores a copy.
      m_gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
         GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
            new Insets(0,0,0,0), 0, 0);
      m_gbl.setConstraints(scroll,m_gbc);
      this.add(scroll);

      // jtabpanel will be added right below the table
      tb_panelFlm = new JTabbedPane(JTabbedPane.BOTTOM);
      m_gbc.gridy = 1;
      m_gbl.setConstraints(tb_panelFlm,m_gbc);
      this.add(tb_panelFlm);

      // panels for ellipsometric data solution
      sPanel = new SolvePanel();
      sPanel.initSolvePanel(m_action, m_model);

      // "Solve For" must stay at tab index 0, because changeSolvePanel replaces the component at
      // index 0.
      tb_panelFlm.addTab("Solve For", sPanel);
      // filmstack constraints model and UI creation
      m_constraintsModel = 
      	new FilmstackConstraintsTableModel(m_model.getFilmstack());
      FilmstackConstraintsTablePanel constraintPanel = 
         new FilmstackConstraintsTablePanel(m_constraintsModel);
      tb_panelFlm.addTab("Constraints", constraintPanel);
      tb_panelFlm.setSelectedIndex(0);

      // filmstack model listeners
      m_model.addPropertyChangeListener(
         FilmstackTableModel.FILMSTACK_CHANGE_PROPERTY,new PropertyChangeListener() {
            // When the filmstack is replaced, both the solve panel and the constraints table are
            // refreshed.
            public void propertyChange(PropertyChangeEvent ev) {
               sPanel.updateComponents();
            	m_constraintsModel.updateTable(m_model.getFilmstack());
            }
         }
      );

      m_model.addPropertyChangeListener
       (FilmstackTableModel.PARAMETER_CHANGE_PROPERTY,new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev) {
            	// update constraints upon filmstack parameter change
            	m_constraintsModel.updateTable(m_model.getFilmstack());
               // notify listeners of this panel about the parameter change
               firePropertyChange(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY,"0","1");
            }
         }
      );

      m_constraintsModel.addPropertyChangeListener
       (FilmstackTableModel.PARAMETER_CHANGE_PROPERTY,new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev) {
               // filmstack parameters constraints have changed,
               // notify listeners of this panel
               firePropertyChange(FilmstackTableModel.PARAMETER_CHANGE_PROPERTY,"0","1");
            }
      	}
      );


   }

   /**
    * Change filmstack solution panel to the one provided
    * @param sp New panel to substitute existing one
    */
   public void changeSolvePanel(SolvePanel sp) {
   	// A null panel is ignored and the current one stays.
   	if (sp != null) {
   		sPanel = sp;
   		// The new panel is wired to the same action listener and model as the one it replaces.
   		sPanel.initSolvePanel(m_action, m_model);
         // validate re-lays out the tab after the swap.
         tb_panelFlm.setComponentAt(0, sPanel);
         tb_panelFlm.validate();
      }
   }

   /**
    * Return Filmstack table model
    * @return m_model Filmstack table model
    */
   public FilmstackTableModel getTableModel() {
   	return m_model;
   }

   /**
    * Set Measurement table model.
    */
	public void setMeasurementModel(MeasSpectraTableModel msm){
      // Only the current solve panel gets the model; a panel installed later by changeSolvePanel
      // must be given it again.
      sPanel.setMeasurementModel(msm);
	}

/**
 * Main method for unit testing  
 */
   public static void main(String args[]){
      Handler.instance().configureLog();
      Handler.instance().setLookFeel();
      FilmStack flm = (FilmStack) DbManager.instance().getItem("Filmstack", "nit1100");
      if ( flm == null )
         logger.info("Filmstack was NOT loaded");
      else
         logger.info("Filmstack IS loaded");
      FilmstackTableModel model = new FilmstackTableModel(flm);
      FilmstackTablePanel panel = new FilmstackTablePanel(model);
      JDialog dlg = new JDialog(UtilsLeo.getFrame(), true);
      dlg.getContentPane().setLayout(new BorderLayout());
      dlg.getContentPane().add(panel);
      dlg.pack();
      UtilsLeo.centerDialog(dlg);
      dlg.setVisible(true);
	}

   /**
    * Respond to solution start using current filmstack
    */
   class ActionClass implements ActionListener {
   	public void actionPerformed(ActionEvent ev) {
         String command = ((AbstractButton) ev.getSource()).getActionCommand();
         // Only "SolveOC" is handled; other commands are ignored.
         if (command.equals("SolveOC")) {
            // The current sPanel field is used, so a panel swapped in by changeSolvePanel handles
            // the request.
            sPanel.processSolveSelection();
         }
      }
	}
	
   /** Action listener handed to the solve panel */
   private ActionListener m_action;
   private GridBagConstraints m_gbc;
   private GridBagLayout      m_gbl;

}
