/*
 * Swing panel that lists fit parameters in three left-side tabs (Display, Calculated, Offsets),
 * each backed by its own MainParamTableModel. Data comes in either as a FilmStack through
 * setData(FilmStack) or as a plain Parameter array through setData(Parameter[]), and both are
 * pushed into all three models. Right-clicking the Display or Calculated table opens a popup whose
 * commands go to one shared ClickAction. That action edits the film stack when one is set,
 * otherwise the stored array, and then fires PARAMETER_CHANGE_PROPERTY so listeners can refresh.
 * Offsets are read and written as a JDOM Element through the offsets table model.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.table.MainParamTableModel;

public class MainParameterTablePanel extends JPanel{
	private static Category logger = Category.getInstance(MainParameterTablePanel.class.getName());
	//default button icons
	private static final String[] popupIcons = {"undo.gif", "2left.gif", "Cancel_.gif"};
	/**
	 * The label, icon and tooltip arrays line up by index with both command arrays: 0 resets the
	 * confidence interval, 1 removes the selected row, 2 removes all. ClickAction dispatches on
	 * displayCommands[i] and calcCommands[i], so reordering any one of these arrays breaks the
	 * menu.
	 */
	private static final String[] popupLabels ={"Reset All CI","Remove item", "Remove All"};
	private final static String[] displayCommands = {"reset_ci_display", "remove_param_display", "remove_all_display"};
	private final static String[] calcCommands = {"reset_ci_calc", "remove_param_calc", "remove_all_calc"};
	private static final String[] popupTooltips ={"Resets confidence interval to 0",
   		 										"Removes selected parameter",
   		 										"Removes all parameters"};
	
	/**
	 * fireUpdate passes old value 0 and new value 1. Because firePropertyChange skips equal
	 * values, the differing pair makes every call reach listeners.
	 */
	public static final String PARAMETER_CHANGE_PROPERTY = "param_changed";
	JScrollPane m_scrollCalc, m_scrollDisplay,m_scrollOffset;
   JTable m_tableCalc, m_tableDisplay, m_tableOffset;

	private ClickAction m_action;
	private Color button_clr = Handler.instance().getButtonBackground();
	/**
	 * Whenever this is non-null, every ClickAction branch works on it and ignores m_param.
	 */
	private FilmStack m_flm;
	private Font button_fnt = Constants.buttons_font;
	private Font list_fnt = Constants.list_font;
	private Font title_fnt = Constants.title_font;
	private JPopupMenu m_calcPop, m_displayPop;
	private JTabbedPane tb_panel;
	private String icons_dir = Constants.icons_directory;
	/**
	 * Passed to the Display and Calculated models; the Offsets model is always built with false.
	 */
	private boolean m_ci;
	/**
	 * Set only by setData(Parameter[]) with a non-null array, then replaced by a shorter array on
	 * each removal.
	 */
	private Parameter[] m_param;
	
	public MainParameterTablePanel(boolean ci){
		m_ci = ci;
		initLayout();
	}
	
	public void fireUpdate() {firePropertyChange(PARAMETER_CHANGE_PROPERTY, 0,1);}
	
	/** Unchecks and drops the parameter array entries of this plain name. */
	private void removeFromParameters(String target){
		// Walks backwards so dropping index j never shifts an entry not yet visited, and re-reads
		// the array each pass because setParameters replaces it. Example: names [a, b, a] with
		// target a: j=2 is dropped giving [a, b], j=1 is kept, j=0 is dropped giving [b]. Callers
		// check that the array is non-null first.
		for(int j=getParameters().length-1; j>=0; j--){
			if(getParameters()[j].getName().equals(target)){
				getParameters()[j].setCalculate(false);
				setParameters((Parameter[])ArrayUtils.remove(getParameters(), j));
			}
		}
	}
	
	private void initLayout() {
		setBorder(Constants.getBorder(1, "Selected Parameters"));
		setLayout(new BorderLayout());
		
		tb_panel = new JTabbedPane(SwingConstants.LEFT);
		m_tableDisplay = new JTable();
		(m_tableDisplay).setModel(new MainParamTableModel(10, m_ci));
		(m_tableDisplay).getSelectionModel().setSelectionMode(
			ListSelectionModel.SINGLE_SELECTION);
		(m_tableDisplay).setRowSelectionAllowed(true);
		(m_tableDisplay).getTableHeader().setBackground(Handler.instance().getButtonBackground());
		(m_tableDisplay).getTableHeader().setFont(title_fnt);
		(m_tableDisplay).setRowHeight(20);
		(m_tableDisplay).setShowVerticalLines(false);
		(m_tableDisplay).setShowHorizontalLines(false);
		m_scrollDisplay = new JScrollPane(m_tableDisplay);
		// setDimensionChange later overrides these sizes on all three scroll panes at once.
		m_scrollDisplay.setMinimumSize(new Dimension(300, 200));
		m_scrollDisplay.setPreferredSize(new Dimension(300, 250));
      m_scrollDisplay.setBorder(null);
		tb_panel.addTab("Display", m_scrollDisplay);
		m_tableCalc = new JTable();
   	(m_tableCalc).setModel(new MainParamTableModel(20, m_ci));
   	(m_tableCalc).getSelectionModel().setSelectionMode(
   		ListSelectionModel.SINGLE_SELECTION);
   	(m_tableCalc).setRowSelectionAllowed(true);
   	(m_tableCalc).getTableHeader().setBackground(button_clr);
   	(m_tableCalc).getTableHeader().setFont(title_fnt);
   	(m_tableCalc).setRowHeight(20);
   	(m_tableCalc).setShowVerticalLines(false);
   	(m_tableCalc).setShowHorizontalLines(false);
   	m_scrollCalc = new JScrollPane(m_tableCalc);
   	m_scrollCalc.setMinimumSize(new Dimension(300, 200));
   	m_scrollCalc.setPreferredSize(new Dimension(300, 250));
      m_scrollCalc.setBorder(null);
      // The Calculated and Offsets tables take the scroll pane background; the Display table keeps
      // its default.
      m_tableCalc.setBackground(m_scrollCalc.getBackground());
   	tb_panel.addTab("Calculated", m_scrollCalc);
   	
   	m_tableOffset = new JTable();
   	(m_tableOffset).setModel(new MainParamTableModel(30, false));
   	(m_tableOffset).getSelectionModel().setSelectionMode(
   		ListSelectionModel.SINGLE_SELECTION);
   	(m_tableOffset).setRowSelectionAllowed(true);
   	(m_tableOffset).getTableHeader().setBackground(button_clr);
   	(m_tableOffset).getTableHeader().setFont(title_fnt);
   	(m_tableOffset).setRowHeight(20);
   	(m_tableOffset).setShowVerticalLines(false);
   	(m_tableOffset).setShowHorizontalLines(false);
   	m_scrollOffset = new JScrollPane(m_tableOffset);
   	m_scrollOffset.setMinimumSize(new Dimension(300, 200));
   	m_scrollOffset.setPreferredSize(new Dimension(300, 250));
      m_scrollOffset.setBorder(null);
      m_tableOffset.setBackground(m_scrollOffset.getBackground());
   	tb_panel.addTab("Offsets", m_scrollOffset);
   	// Only the Display and Calculated tables get popup menus below; the Offsets table has none.
   	add(tb_panel);
   	
   	// A single listener serves both popups; the display_ or calc_ command string tells it which
   	// table the click came from.
   	m_action = new ClickAction();
   	m_displayPop = Handler.instance().createPopupMenu(popupLabels, popupTooltips, displayCommands, m_action, popupIcons);
		m_calcPop = Handler.instance().createPopupMenu(popupLabels, popupTooltips, calcCommands, m_action, popupIcons);
		
		m_tableCalc.addMouseListener(new MouseInputAdapter(){
			public void mousePressed(MouseEvent e){
				// The popup opens 10 pixels right of and below the press point, and only for the
				// right button.
				if(SwingUtilities.isRightMouseButton(e))
					getCalcPopup().show(m_tableCalc, e.getX()+10, e.getY()+10);
			}
		});
		
		m_tableDisplay.addMouseListener(new MouseInputAdapter(){
			public void mousePressed(MouseEvent e){
				if(SwingUtilities.isRightMouseButton(e))
					getDisplayPopup().show(m_tableDisplay, e.getX()+10, e.getY()+10);
			}
		});
	}
	
	public void setDimensionChange(int width, int height){
		m_scrollCalc.setMinimumSize(new Dimension(width, height));
   	m_scrollCalc.setPreferredSize(new Dimension(width, height));
   	m_scrollDisplay.setMinimumSize(new Dimension(width, height));
   	m_scrollDisplay.setPreferredSize(new Dimension(width, height));
   	m_scrollOffset.setMinimumSize(new Dimension(width, height));
   	m_scrollOffset.setPreferredSize(new Dimension(width, height));
	}
	
	public void setData(FilmStack flm){
		((MainParamTableModel)m_tableCalc.getModel()).setFilmstack(flm);
		((MainParamTableModel)m_tableDisplay.getModel()).setFilmstack(flm);
		((MainParamTableModel)m_tableOffset.getModel()).setFilmstack(flm);
		m_flm = flm;
		// Switches to the Display tab. m_param is not cleared here, but the film stack takes
		// priority anyway.
		tb_panel.setSelectedIndex(0);
	}
	
	@SuppressWarnings("unchecked")
	public void setData(Parameter[] pars){
		List list;
		// A null array is ignored, so the models and m_param keep their previous contents.
		if(pars!=null){
			m_param = pars;
			list = Arrays.asList(pars);
			((MainParamTableModel)m_tableCalc.getModel()).setData(list, null);
			((MainParamTableModel)m_tableDisplay.getModel()).setData(list, null);
			((MainParamTableModel)m_tableOffset.getModel()).setData(list, null);
			tb_panel.setSelectedIndex(0);
		}
	}
	
	public void setOffsets(Element ell){
		((MainParamTableModel)m_tableOffset.getModel()).setParamOffsets(ell);
	}
	
	public Element getOffsets(){
		return ((MainParamTableModel)m_tableOffset.getModel()).getParamOffsets();
	}
	
	/**
	 * Standalone preview: an empty panel with ci enabled in a dialog, with no data set.
	 */
	public static void main(String[] args) {
		Handler.instance().configureLog();
		JDialog dlg = new JDialog(new Frame());
		UtilsLeo.sizeDialog(dlg);
      UtilsLeo.centerDialog(dlg);
      dlg.getContentPane().setLayout(new BorderLayout());
      MainParameterTablePanel panel = new MainParameterTablePanel(true);
      dlg.getContentPane().add(panel);
      dlg.pack();
      dlg.setVisible(true);
	}

	class ClickAction implements ActionListener{

		public void actionPerformed(ActionEvent e) {
			// Stays true unless a branch finds nothing to act on, so an unmatched command still
			// fires an update.
			boolean fired = true;
			String command = ((AbstractButton)e.getSource()).getActionCommand();
			List param = null;
			// Reset on Display clears the confidence limit of displayed parameters. Unlike the
			// calc reset it fires even when the list is empty.
			if(command.equals(displayCommands[0])){
				if(getFilmStack()!=null){
					param = getFilmStack().getDisplayedParameters();  
				}else if(getParameters()!=null){
					param = (Arrays.asList(getParameters()));
				}				
				if(param!=null){
				  Iterator it = param.iterator();
					while(it.hasNext()){
					  ((Parameter)it.next()).setConfLimit(0d);
				  }
				}else{
					fired = false;
				}
			}else if(command.equals(calcCommands[0])){
				if(getFilmStack()!=null){
					param = getFilmStack().getCalcParameters();  
				}else if(getParameters()!=null){
					param = (Arrays.asList(getParameters()));
				}
				if(param!=null && !param.isEmpty()){
					Iterator it = param.iterator();
					while(it.hasNext()){
						((Parameter)it.next()).setConfLimit(0d);
					}  		
				}else{
					fired = false;
				} 			
			}else if(command.equals(calcCommands[2])){
				if(getFilmStack()!=null){
					param = getFilmStack().getCalcParameters();  
				}else if(getParameters()!=null){
					param = (Arrays.asList(getParameters()));
				}
				if(param!=null && !param.isEmpty()){
					Iterator it = param.iterator();
					while(it.hasNext()){
						((Parameter)it.next()).setCalculate(false);
					}
				}else{
					fired = false;
				}
			}else if(command.equals(displayCommands[2])){
				// With a film stack, each displayed name is passed to removeDisplayOCParameter.
				// With an array, displayed entries are unflagged and dropped, walking backwards as
				// in removeFromParameters.
				if(getFilmStack()!=null){
					param = getFilmStack().getDisplayedNames(); 
					if(!param.isEmpty()){
						Iterator it = param.iterator();
						while(it.hasNext()){
							String target = (String)it.next();
							getFilmStack().removeDisplayOCParameter(target);
						}
					}  
				}else if(getParameters()!=null){
					for(int j=getParameters().length-1; j>=0; j--){
						if(getParameters()[j].isDisplayed()){
							getParameters()[j].setDisplayed(false);
							setParameters((Parameter[])ArrayUtils.remove(getParameters(), j));
						}
					}  
				}else{
					fired=false; 
				}				
			}else if(command.equals(displayCommands[1])){
				String target;
				if(getFilmStack()!=null){
					Object paramname = null;
					// The selected row is the lowest index in the single-selection model.
					int selectedRow = m_tableDisplay.getSelectionModel().getMinSelectionIndex();
					MainParamTableModel model = (MainParamTableModel)m_tableDisplay.getModel();
					paramname = model.getValueAt(selectedRow, 1);
					if(!StringUtils.isBlank((String)paramname)){
						// The film stack key joins column 1 and column 0 with an underscore. For
						// example, a row with p in column 1 and 2 in column 0 gives p_2.
						target = (String)paramname+"_"+(String)model.getValueAt(selectedRow, 0);
						getFilmStack().removeDisplayOCParameter(target);
					}
				}else if(getParameters()!=null){
					Object paramname = null;
					int selectedRow = m_tableDisplay.getSelectionModel().getMinSelectionIndex();
					MainParamTableModel model = (MainParamTableModel)m_tableDisplay.getModel();
					paramname = model.getValueAt(selectedRow, 1);
					// Without a film stack, the match uses the column-1 value alone, with no
					// suffix.
					target = (String)paramname;
					for(int j=getParameters().length-1; j>=0; j--){
						if(getParameters()[j].getName().equals(target)){
							getParameters()[j].setDisplayed(false);
							setParameters((Parameter[])ArrayUtils.remove(getParameters(), j));
						}
					}
				}else{
					fired=false;
				}
			}else if(command.equals(calcCommands[1])){
				if(getFilmStack()!=null){
					String target;
					Object paramname = null;
					Parameter parameter = null;
					// Same composite key as the Display removal, but looked up with
					// getParameterByName(target, true) so the Parameter itself can be unflagged.
					int selectedRow = m_tableCalc.getSelectionModel().getMinSelectionIndex();
					MainParamTableModel model = (MainParamTableModel)m_tableCalc.getModel();
					paramname = model.getValueAt(selectedRow, 1);
					target = (String)paramname;
					if(!StringUtils.isBlank(target)){
						target = target+"_"+(String)model.getValueAt(selectedRow, 0);
						parameter = getFilmStack().getParameterByName(target, true);
					}
					// Fallback order: unflag the film stack parameter if found, otherwise drop
					// array entries by the plain column-1 name. If neither applies, the row is
					// removed from the table model only, under the composite key when column 1 was
					// non-blank or the raw value otherwise, and no update is fired.
					if(parameter!=null){
						parameter.setCalculate(false);
					}else if(getParameters()!=null){
						removeFromParameters((String)paramname);
					}else{
						fired = false;
						model.removeParameterByName(target);
					}
				}else if(getParameters()!=null){
					int selectedRow = m_tableCalc.getSelectionModel().getMinSelectionIndex();
					// Only the column-1 value is used here, the same as the array fallback above.
					removeFromParameters((String)m_tableCalc.getModel().getValueAt(selectedRow, 1));
				}else{
					fired=false;
				}
			}
			// A single notification follows whichever branch ran, so listeners rebuild from the
			// film stack or array.
			if(fired)
				fireUpdate();
		}
		
	}

	private JPopupMenu getCalcPopup() {
		return m_calcPop;
	}

	private JPopupMenu getDisplayPopup() {
		return m_displayPop;
	}

	private FilmStack getFilmStack() {
		return m_flm;
	}

	private Parameter[] getParameters() {
		return m_param;
	}

	private Parameter[] setParameters(Parameter[] param) {
		// Returns the assigned array so it can be used in an expression.
		return m_param = param;
	}

	
}
