/*
 * Panel that wraps a JTable over the supplied CalcParamTableModel inside a titled border. Columns
 * 2 and 3 are drawn as check boxes, other String columns use ComponentTableCellRenderer, and only
 * one row can be selected at a time. The panel keeps the model it was given and returns it from
 * getModel, so callers change the table through that model. main builds a test dialog with two
 * sample parameters.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Category;

import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.table.CalcParamTableModel;
import lordano.utils.table.CheckBoxRenderer;
import lordano.utils.table.ComponentTableCellRenderer;

/** CalcParamTablePanel is a simple composite component with a JTable
* showing the calculated parameters.
*/
public class CalcParamTablePanel extends JPanel { 
   private static Category log = Category.getInstance("lordano.ui.dialog.CalcParamTablePanel");
	private Color button_clr = Handler.instance().getButtonBackground();
   private Font title_fnt = Constants.title_font;
   CalcParamTableModel m_model;
   JTable m_table;
   JScrollPane m_scroll;
   
   
   public CalcParamTablePanel(CalcParamTableModel model) {
   		super(true);
   		m_model = model;
   		initComponents();
   }
   
   public CalcParamTableModel getModel() {
      return m_model;      
   }
   
   
   private void initComponents() {
   	m_table = new JTable();
		m_table.setModel(m_model);

		//paint CheckBox cells
		m_table.getColumnModel().getColumn(2).setCellRenderer(new CheckBoxRenderer());
		m_table.getColumnModel().getColumn(3).setCellRenderer(new CheckBoxRenderer());
		//set default custom renderer for the rest of columns
		Class clazz = String.class;
		// The per-column renderers set above take precedence; this default covers the remaining
		// columns whose model class is String.
		m_table.setDefaultRenderer(clazz, new ComponentTableCellRenderer(false));
		//table settings
		m_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_table.getTableHeader().setBackground(button_clr);
   	m_table.getTableHeader().setFont(title_fnt);
		m_table.setRowHeight(20);
		m_scroll = new JScrollPane(m_table);
        m_scroll.setMinimumSize(new Dimension(400,200));
        m_scroll.setPreferredSize(new Dimension(500,200));
		// The scroll pane's own border is removed so only the panel's titled border shows.
		m_scroll.setBorder(null);
        setBorder(Constants.getBorder(1, "Calculated Parameters"));

      setLayout(new BorderLayout());
      add(m_scroll);
   }
   
   
       /** For testing.*/
   public static void main(String[] args) {
   	Handler.instance().configureLog();
      //create dialog
      JDialog test_dialog = new JDialog(new Frame());
      UtilsLeo.sizeDialog(test_dialog);
      UtilsLeo.centerDialog(test_dialog);
      test_dialog.getContentPane().setLayout(new BorderLayout());

      //add panel with tables
      CalcParamTableModel  model = new CalcParamTableModel();
      CalcParamTablePanel panel = new CalcParamTablePanel(model);
      // Sample data: one parameter with a lower bound that is marked for calculation, and one with
      // an upper bound that is marked as displayed.
      Parameter par1 = new Parameter("1_Thickness", 100.0);
      par1.setConstraintMin(0.0);
    	par1.setCalculate(true);
    	Parameter par2 = new Parameter("2_Thickness", 100.0); 
    	par2.setConstraintMax(1000.0);
    	par2.setDisplayed(true);
    	ArrayList list = new ArrayList(1);
    	list.add(par1);
    	list.add(par2);
    	model.setData(list);
      test_dialog.getContentPane().add(panel);
      test_dialog.setVisible(true);		
   }
   static Class loadClass(String name) {
		 try {
			 return Class.forName(name);
		 } catch (ClassNotFoundException e) {
			 // Wraps the checked exception in an Error, so callers need no try block.
			 throw new NoClassDefFoundError(e.getMessage());
		 }
 }

}
