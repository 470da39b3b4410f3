/*
 * Shows measured ellipsometry and reflectance spectra as a list, with the chosen entry's angle,
 * wavelength and point count, and lets the user mark which spectra are selected and how deselected
 * series are drawn. setSpectra fills the list and selects the first row, and each selection change
 * runs selectSpectrum to refresh the detail labels and the checkbox. Checkbox and radio actions
 * write into the shared spectrum array and raise flags that callers read through hasUpdate,
 * isChartUpdated and hasHidePolicy. A double click opens a modal SpectraDialog on the clicked
 * spectrum and merges its flags. setSpectra must run before the list is used, since m_spec stays
 * null until then.
 */
package lordano.ui.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LabelListCellRenderer;
import lordano.utils.UtilsLeo;

public class MeasSpecIndexPanel extends JPanel 
{
	/**
	 * Same array object the caller passes to setSpectra; index i matches list row i, and the
	 * selected state of each entry is changed in place.
	 */
	private ElliSpectrum[]  m_spec;

	private boolean 		isUpdated = false;
	private boolean 		isChartUpdateNeeded = false;
	/**
	 * True means deselected series are hidden, false means they are drawn with a disabled colour;
	 * the constructor argument sets it and the radio buttons change it.
	 */
	private boolean 		isHidePolicy = false;
	private Color     button_clr = Handler.instance().getButtonBackground();
	private Font    title_fnt = Constants.title_font;
	private Font    list_fnt = Constants.list_font;

	JList lst_specs = new JList();
	JScrollPane spane_specs = new JScrollPane();
	JLabel lbl_list = new JLabel();
	JLabel lbl_angle = new JLabel();
	JLabel lbl_wavelength = new JLabel();
	JCheckBox cb_select = new JCheckBox();
	JCheckBox cb_selectedAll = new JCheckBox();
	JLabel lbl_numPts = new JLabel();
	
	public MeasSpecIndexPanel(boolean isHidePolicy) 
	{
	  super();
      this.setBorder(Constants.getBorder(1,"Measured Data"));
      this.setFont(title_fnt);
      this.isHidePolicy = isHidePolicy;
      
      GridBagLayout gbl = new GridBagLayout();
      this.setLayout(gbl);
      // One constraints object is reused for every child: GridBagLayout.setConstraints stores a
      // copy, so later changes to gbc affect only components added afterwards.
      GridBagConstraints gbc = new GridBagConstraints(0,0,1,1,0.0,0.0,
                                                      GridBagConstraints.CENTER,
                                                      GridBagConstraints.BOTH,
                                                      new Insets(10,10,10,10),
                                                      0,
                                                      0);

      lst_specs.setFont(list_fnt);
	  lst_specs.setCellRenderer(new LabelListCellRenderer());
	  String[] toolTip = new String[] { "Please double click the record",
	  				"To display the detailed table",
					"And edit the data" };
      lst_specs.setToolTipText(Handler.instance().assembleHtml(toolTip));
	  spane_specs.setMinimumSize(new Dimension(140, 200));
	  spane_specs.setPreferredSize(new Dimension(140, 200));
	  spane_specs.getViewport().setView(lst_specs);
      spane_specs.setBorder(Constants.getBorder(1,"Data Index"));
      gbc.insets = new Insets(5,10,10,5);
      gbc.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(spane_specs, gbc);
      this.add(spane_specs);

      JPanel p = new JPanel();
      gbc.gridx = 1;
      gbc.insets = new Insets(5,5,10,10);
      gbc.anchor = GridBagConstraints.EAST;
      gbl.setConstraints(p, gbc);
      this.add(p);
      GridBagLayout gbl1 = new GridBagLayout();
      p.setLayout(gbl1);
      GridBagConstraints gbc1 = new GridBagConstraints(0,0,1,1,1.0,0.0,
                                                      GridBagConstraints.WEST,
                                                      GridBagConstraints.NONE,
                                                      new Insets(10,10,5,10),
                                                      0,
                                                      0);

      cb_select.setText("Select Spectrum");
      cb_select.setPreferredSize(new Dimension(115, 34));
      cb_select.setMaximumSize(new Dimension(115, 34));
      gbl1.setConstraints(cb_select, gbc1);
      p.add(cb_select);

      lbl_angle.setText("Angle");
      lbl_angle.setHorizontalAlignment(SwingConstants.LEFT);
      gbc1.gridy = 1;
      gbc1.insets = new Insets(5,10,5,10);
      gbl1.setConstraints(lbl_angle, gbc1);
      p.add(lbl_angle);

      lbl_wavelength.setText("Wavelength");
      lbl_wavelength.setHorizontalAlignment(SwingConstants.LEFT);
      gbc1.gridy = 2;
      gbl1.setConstraints(lbl_wavelength, gbc1);
      p.add(lbl_wavelength);

      lbl_numPts.setText("Number Points:");
      lbl_numPts.setHorizontalAlignment(SwingConstants.LEFT);
      gbc1.gridy = 3;
      gbc1.insets = new Insets(5,10,10,10);
      gbl1.setConstraints(lbl_numPts, gbc1);
      p.add(lbl_numPts);

      ButtonGroup bgroup = new ButtonGroup();
      final JRadioButton hideButton = new JRadioButton("Hide Series");
      final JRadioButton disableButton = new JRadioButton("'Disable color' Series");
      bgroup.add(hideButton);
      bgroup.add(disableButton);
      // Exactly one radio button starts selected, matching the policy passed to the constructor.
      disableButton.setSelected(!isHidePolicy);
      hideButton.setSelected(isHidePolicy);
      // The listener acts only when its button ends up selected; it records the new policy and
      // raises both flags so the caller redraws the chart.
      hideButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (hideButton.isSelected()) {
					isChartUpdateNeeded = true;
					isUpdated = true;
					MeasSpecIndexPanel.this.isHidePolicy = true;
				}
			}
      	});
      disableButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (disableButton.isSelected()) {
					isChartUpdateNeeded = true;
					isUpdated = true;
					MeasSpecIndexPanel.this.isHidePolicy = false;
				}
			}
      	});

      JPanel buttonPanel = new JPanel();
      buttonPanel.setBorder(Constants.getBorder(1, "Deselected Spectra Policy"));
      buttonPanel.setLayout(new FlowLayout());
      buttonPanel.add(hideButton);
      buttonPanel.add(disableButton);
      gbc1.gridy = 4;
      gbc1.insets = new Insets(10,10,10,10);
      gbl1.setConstraints(buttonPanel, gbc1);
      p.add(buttonPanel);

	  // The selection listener keeps the detail labels in step with the highlighted row; the mouse
	  // listener handles double clicks.
	  lst_specs.addListSelectionListener(new SymListSelection());
	  lst_specs.addMouseListener(new ListDoubleClick());

	  SymAction lSymAction = new SymAction();
	  cb_select.addActionListener(lSymAction);
	  cb_selectedAll.addActionListener(lSymAction);
	}

	/**
	 * Both flags are only ever set true inside this panel; callers poll them after the panel is
	 * used.
	 */
	public boolean hasUpdate() {
		return isUpdated;
	}

	public boolean isChartUpdated() {
		return isChartUpdateNeeded;
	}

	public boolean hasHidePolicy()
	{
		return isHidePolicy;
	}

	public void addListenerToList(ListSelectionListener listener)
	{
		lst_specs.addListSelectionListener(listener);
	}

	/**
	 * Builds one label per spectrum named from its type and 1-based position, e.g. the third entry
	 * of type "Wavelength" is "Wavelength_3". The icon is chosen from m_valueType, ignoring case:
	 * both ellipsometry kinds get the ellipsometry icon, while Reflectance, Rp and Rs get the
	 * reflectance icon. Any other value type gets no icon.
	 */
	public void setSpectra(ElliSpectrum[] spectrum)
	{
		int specCount = spectrum.length;
		m_spec = spectrum;
		JLabel[] labels = new JLabel[specCount];
		for (int i = 0; i < specCount; ++i) {
			labels[i] = new JLabel(new String(m_spec[i].m_type + "_" + (i + 1)), JLabel.LEFT);
			String valueType = m_spec[i].m_valueType;
			if (valueType.equalsIgnoreCase("Ellipsometry") ||
				valueType.equalsIgnoreCase("Complete Ellipsometry"))
				labels[i].setIcon(Handler.instance().getImage("elli_mini.gif"));
			else if (valueType.equalsIgnoreCase("Reflectance") ||
					 valueType.equalsIgnoreCase("Rp") ||
					 valueType.equalsIgnoreCase("Rs"))
			   labels[i].setIcon(Handler.instance().getImage("ref_mini.gif"));
		}
		// Replacing the list data clears the old selection. Selecting row 0 is ignored by JList
		// when the array is empty, and selectSpectrum then returns early.
		lst_specs.setListData(labels);
		lst_specs.setSelectedIndex(0);
		selectSpectrum();
	}
	
	/**
	 * For example, with three spectra where only row 1 is selected, canDeselect(1) is false, so
	 * the user cannot uncheck the last selected spectrum; canDeselect(0) is true, so row 0 can
	 * still be checked. A list with one entry always returns false.
	 */
	private boolean canDeselect(int idx) //Returns true if a selected spectrum other than this one is left in the list
	{
		int n = lst_specs.getModel().getSize();
		boolean val = (n > 1);
		if (val) {
			int count=0;
			for (int i=0; i<n; i++)  if (m_spec[i].isSelectedSpectrum()) count++;
			if (count==1 && m_spec[idx].isSelectedSpectrum()) val = false;
		}
		return val;
	}

	/**
	 * The details depend on m_type: for "Wavelength" the angle is fixed and the wavelength spans
	 * min to max, and for any other type the roles are swapped. Every value is read through
	 * getValue1(1) and trimmed to two decimals.
	 */
	public void selectSpectrum()
	{
		int sIndex = lst_specs.getSelectedIndex();
		if (sIndex < 0)
			return;

		if (m_spec[sIndex].m_type.equals("Wavelength")) {
			lbl_angle.setText("Angle : "+ UtilsLeo.trimDoubleToString(m_spec[sIndex].getFixedVarValue().getValue1(1),2) + " deg");
			lbl_wavelength.setText("Wavelength Range: [ "+
						UtilsLeo.trimDoubleToString(m_spec[sIndex].getMinVarValue().getValue1(1),2)+" - "+
						UtilsLeo.trimDoubleToString(m_spec[sIndex].getMaxVarValue().getValue1(1),2)+" ] NM.");
		} else {//angle
			lbl_angle.setText("Angle Range: [ " +
								UtilsLeo.trimDoubleToString(m_spec[sIndex].getMinVarValue().getValue1(1),2)+" - "+
						        UtilsLeo.trimDoubleToString(m_spec[sIndex].getMaxVarValue().getValue1(1),2)+" ] deg.");
			lbl_wavelength.setText("Wavelength : " + UtilsLeo.trimDoubleToString(m_spec[sIndex].getFixedVarValue().getValue1(1),2) + " NM");
		}
		// The checkbox is disabled when unchecking this row would leave no spectrum selected; its
		// state is then set from the spectrum, not kept from the previous row.
		cb_select.setEnabled(canDeselect(sIndex));
		if (m_spec[sIndex].isSelectedSpectrum())
		   cb_select.setSelected(true);
		else
		   cb_select.setSelected(false);

		lbl_numPts.setText("Number Of Points: "+Integer.toString(m_spec[sIndex].getSize()));
		
    }


    /**
     * Copies the checkbox state into the spectrum at the highlighted row. This assumes a row is
     * selected, because index -1 would throw. Both flags are raised so the chart is redrawn.
     */
    void applyCellSelection()
	{
		m_spec[lst_specs.getSelectedIndex()].setSelected(cb_select.isSelected());
		isUpdated = true;
		isChartUpdateNeeded = true;
    }


    /**
     * Applies one checkbox state to every spectrum. Unlike applyCellSelection, it raises only
     * isUpdated and leaves the chart flag unchanged.
     */
    void applySelectAll()
	{
		boolean choice = cb_selectedAll.isSelected();
		int tableSize = m_spec.length;
		for(int i=0;i<tableSize;i++)
			m_spec[i].setSelected(choice);
		isUpdated = true;
    }

	/**
	 * A single listener serves both checkboxes and dispatches by comparing the event source.
	 */
	class SymAction implements ActionListener
	{

		public void actionPerformed(ActionEvent e)
		{
			Object object = e.getSource();
			if (object == cb_select)
				applyCellSelection();
			else if (object == cb_selectedAll)
				applySelectAll();
		}
	}

	/**
	 * Runs selectSpectrum only for events from the spectra list, so listeners added to other lists
	 * through this class do not trigger it.
	 */
	class SymListSelection implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e) {
			if(e.getSource()== lst_specs) {
				selectSpectrum();
			}
		}
	}
	/**
	 * A double click opens a modal SpectraDialog on the spectrum at the highlighted row, so the
	 * user can view and edit it.
	 */
	class ListDoubleClick extends MouseAdapter 
	{
		public void mouseClicked(MouseEvent e) 
		{
			if(e.getClickCount()==2) {
				// The dialog is modal, so setVisible blocks until it is closed. Its flags are
				// copied only while it is still displayable, and they are added to the panel's
				// flags rather than replacing them.
				SpectraDialog dlg = new SpectraDialog(UtilsLeo.getFrame(),true);
				// The dialog receives the same ElliSpectrum object, not a copy made here, so edits
				// in the dialog show up in m_spec.
				dlg.setSpectrum(m_spec[lst_specs.getSelectedIndex()]);
				dlg.setVisible(true);
				if( dlg != null && dlg.isDisplayable())
				{
					isUpdated = isUpdated || dlg.isUpdated();
					isChartUpdateNeeded = isChartUpdateNeeded || dlg.isChartUpdated();
					dlg.dispose();
				}
			}
		}
	}
}
