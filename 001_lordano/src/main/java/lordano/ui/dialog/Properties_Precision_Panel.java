/*
 * Builds a settings panel with two stacked sections: one edits how many significant digits each
 * measured or derived quantity is shown with, the other edits the measurement errors used for
 * fitting. In each section a list selects a parameter group, which reloads that section's table
 * through its PropertySDigitTableModel. An UpdatePanel button then copies the table rows into a
 * shared static TFProperties, under the "unit:significant_digits" or the "unit:error" element.
 * Each element is created and seeded from configured defaults when it is missing, and each table
 * row index maps to a fixed child element name per group. main shows the panel in a modal dialog
 * and saves the configuration only after the dialog closes.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jdom.Element;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.ElliAngle;
import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Reflectance;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.Transmittance;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Ellipsometry.XY_Parameter;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.table.ComponentTableCellRenderer;
import lordano.utils.table.PropertySDigitTableModel;
import lordano.utils.table.SpinnerCellEditor;
import lordano.utils.table.SpinnerRenderer;

public class Properties_Precision_Panel extends JPanel
{
  /**
   * Significant-digits table, assigned in Properties_SD_Panel.createTablePane and read by the S.D.
   * UpdatePanel only when its button is pressed.
   */
  private JTable          tbl_param;
  /**
   * Error table, assigned in Properties_Error_Panel.createTablePane and read by the error
   * UpdatePanel only when its button is pressed.
   */
  private JTable          tbl_var;
  /**
   * List entries of the S.D. section. The entry's index, not its text, picks the model key in
   * Properties_SD_Panel.selectParameter, so reordering here needs the switch there to follow.
   */
  private static final String[] sdParameterNames    = {"Wavelength",
                                                       "Angle",
                                                       "Optical Constants",
                                                       "Thickness",
                                                       "Reflectance/Transmittance",
                                                       "Ellipsometry_Delta",
                                                       "Ellipsometry-Psi"};

  /**
   * Entries of the error section list, matched by index in Properties_Error_Panel.selectParameter:
   * 0 reflectance/transmittance, 1 Delta, 2 Psi.
   */
  private static final String[] errorParameterNames = {"Reflectance/Transmittance",
                                                       "Ellipsometry_Delta",
                                                       "Ellipsometry-Psi"};

 /**
  * Controls that write one section's table into the configuration. s_type 0 serves the
  * significant-digits table and element, and any other value serves the error table and element.
  * Only s_type 1 adds the automatic-update check box.
  */
 class UpdatePanel extends JPanel {
     private int s_type;

     /**
      * Stores the mode before buildUi runs, because buildUi reads s_type to choose the button
      * label and whether to add the check box.
      */
     UpdatePanel(final int s_type) {
         super();

         this.s_type = s_type;

         buildUi();
     }


     //If selected errors do not exist - create them and fill with
     //configured values
     private void fillErrorDefaults(Element errorElem){

      // Each check adds a child only when it is absent, so an element that is partly filled keeps
      // its existing values. The names here (R, T, ...) must match those applyValues writes for
      // the error table, which differ from the S.D. names Reflectance and Transmittance.
      if( errorElem.getChild("R") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_REFLECTANCE_ERROR, true).getValue();
        errorElem.addContent(new Element("R").addContent(value));
      }

      if( errorElem.getChild("Rs") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_RS_ERROR, true).getValue();
        errorElem.addContent(new Element("Rs").addContent(value));
      }

      if( errorElem.getChild("Rp") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_RP_ERROR, true).getValue();
        errorElem.addContent(new Element("Rp").addContent(value));
      }


      if( errorElem.getChild("T") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_TRANSMITTANCE_ERROR, true).getValue();
        errorElem.addContent(new Element("T").addContent(value));
      }

      if( errorElem.getChild("Ts") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_TS_ERROR, true).getValue();
        errorElem.addContent(new Element("Ts").addContent(value));
      }

      if( errorElem.getChild("Tp") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_TP_ERROR, true).getValue();
        errorElem.addContent(new Element("Tp").addContent(value));
      }

      if( errorElem.getChild("Delta") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_DELTA_ERROR, true).getValue();
        errorElem.addContent(new Element("Delta").addContent(value));
      }

      if( errorElem.getChild("CosDelta") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_COSDELTA_ERROR, true).getValue();
        errorElem.addContent(new Element("CosDelta").addContent(value));
      }

      if( errorElem.getChild("Psi") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_PSI_ERROR, true).getValue();
        errorElem.addContent(new Element("Psi").addContent(value));
      }

      if( errorElem.getChild("TanPsi") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_TANPSI_ERROR, true).getValue();
        errorElem.addContent(new Element("TanPsi").addContent(value));
      }

      if( errorElem.getChild("Delta_T") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_DELTA_T_ERROR, true).getValue();
        errorElem.addContent(new Element("Delta_T").addContent(value));
      }

      if( errorElem.getChild("CosDelta_T") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_COSDELTA_T_ERROR, true).getValue();
        errorElem.addContent(new Element("CosDelta_T").addContent(value));
      }

      if( errorElem.getChild("Psi_T") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_PSI_T_ERROR, true).getValue();
        errorElem.addContent(new Element("Psi_T").addContent(value));
      }

      if( errorElem.getChild("TanPsi_T") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_TANPSI_T_ERROR, true).getValue();
        errorElem.addContent(new Element("TanPsi_T").addContent(value));
      }

      if( errorElem.getChild("Y") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_Y_ERROR, true).getValue();
        errorElem.addContent(new Element("Y").addContent(value));
      }

      if( errorElem.getChild("Y_T") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_Y_T_ERROR, true).getValue();
        errorElem.addContent(new Element("Y_T").addContent(value));
      }

      if( errorElem.getChild("X") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_X_ERROR, true).getValue();
        errorElem.addContent(new Element("X").addContent(value));
      }

      if( errorElem.getChild("X_T") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_X_T_ERROR, true).getValue();
        errorElem.addContent(new Element("X_T").addContent(value));
      }

      // The automatic-update flag lives in the same error element, so creating the element here
      // also gives the check-box listener a child to overwrite.
      if(errorElem.getChild("DEFAULT_ERROR_UPDATE") == null)  {
        String value = getConfig().getProperty(TFProperties.MES_UPDATE_ERROR, true).getValue();
        errorElem.addContent(new Element("DEFAULT_ERROR_UPDATE").addContent(value));
      }

     }


    //If selected S.D. do not exist - create it and fill with existing
    //valies
    private void fillSdDefaults(Element sdElem){

      // As in fillErrorDefaults, only absent children are added. Each name must match the one
      // applyValues assigns to a table row, so the update button finds these entries by the same
      // name.
      if(sdElem.getChild("Reflectance") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_REFLECTANCE_DIGITS, true).getValue();

        sdElem.addContent(new Element("Reflectance").addContent(value));
      }

      if(sdElem.getChild("Rs") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_RS_DIGITS, true).getValue();

        sdElem.addContent(new Element("Rs").addContent(value));
      }

      if(sdElem.getChild("Rp") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_RP_DIGITS, true).getValue();

        sdElem.addContent(new Element("Rp").addContent(value));
      }

      if(sdElem.getChild("Transmittance") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_TRANSMITTANCE_DIGITS, true).getValue();

        sdElem.addContent(new Element("Transmittance").addContent(value));
      }

      if(sdElem.getChild("Tp") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_TP_DIGITS, true).getValue();

        sdElem.addContent(new Element("Tp").addContent(value));
      }

      if(sdElem.getChild("Ts") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_TS_DIGITS, true).getValue();

        sdElem.addContent(new Element("Ts").addContent(value));
      }


      if(sdElem.getChild("Delta") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_DELTA_DIGITS, true).getValue();

        sdElem.addContent(new Element("Delta").addContent(value));
      }

      if(sdElem.getChild("Delta_T") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_DELTA_T_DIGITS, true).getValue();

        sdElem.addContent(new Element("Delta_T").addContent(value));
      }

      if(sdElem.getChild("Psi") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_PSI_DIGITS, true).getValue();

        sdElem.addContent(new Element("Psi").addContent(value));
      }

      if(sdElem.getChild("Psi_T") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_PSI_T_DIGITS, true).getValue();

        sdElem.addContent(new Element("Psi_T").addContent(value));
      }

      if(sdElem.getChild("CosDelta") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_COSDELTA_DIGITS, true).getValue();

        sdElem.addContent(new Element("CosDelta").addContent(value));
      }

      if(sdElem.getChild("CosDelta_T") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_COSDELTA_T_DIGITS, true).getValue();

        sdElem.addContent(new Element("CosDelta_T").addContent(value));
      }


      if(sdElem.getChild("TanPsi") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_TANPSI_DIGITS, true).getValue();

        sdElem.addContent(new Element("TanPsi").addContent(value));
      }


      if(sdElem.getChild("TanPsi_T") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_TANPSI_T_DIGITS, true).getValue();

        sdElem.addContent(new Element("TanPsi_T").addContent(value));
      }

      if(sdElem.getChild("X") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_X_DIGITS, true).getValue();

        sdElem.addContent(new Element("X").addContent(value));
      }

      if(sdElem.getChild("X_T") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_X_T_DIGITS, true).getValue();

        sdElem.addContent(new Element("X_T").addContent(value));
      }

      if(sdElem.getChild("Y") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_Y_DIGITS, true).getValue();

        sdElem.addContent(new Element("Y").addContent(value));
      }

      if(sdElem.getChild("Y_T") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_Y_T_DIGITS, true).getValue();

        sdElem.addContent(new Element("Y_T").addContent(value));
      }

      // Wavelength and thickness keep one entry per unit suffix. applyValues maps table rows 0 to
      // 4 (wavelength) and rows 0 to 2 (thickness) onto these names in this order.
      if(sdElem.getChild("Wavelength_A") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_WAVELENGTH_DIGITS_ANGSTROM, true).getValue();

        sdElem.addContent(new Element("Wavelength_A").addContent(value));
      }

      if(sdElem.getChild("Wavelength_NM") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_WAVELENGTH_DIGITS_NM, true).getValue();

        sdElem.addContent(new Element("Wavelength_NM").addContent(value));
      }

      if(sdElem.getChild("Wavelength_MK") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_WAVELENGTH_DIGITS_MK, true).getValue();

        sdElem.addContent(new Element("Wavelength_MK").addContent(value));
      }

      if(sdElem.getChild("Wavelength_EV") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_WAVELENGTH_DIGITS_EV, true).getValue();

        sdElem.addContent(new Element("Wavelength_EV").addContent(value));
      }

      if(sdElem.getChild("Wavelength_CM") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_WAVELENGTH_DIGITS_INVCM, true).getValue();

        sdElem.addContent(new Element("Wavelength_CM").addContent(value));
      }


      if(sdElem.getChild("Thickness_A") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_THICKNESS_DIGITS_ANGSTROM, true).getValue();

        sdElem.addContent(new Element("Thickness_A").addContent(value));
      }

      if(sdElem.getChild("Thickness_NM") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_THICKNESS_DIGITS_NM, true).getValue();

        sdElem.addContent(new Element("Thickness_NM").addContent(value));
      }

      if(sdElem.getChild("Thickness_MK") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_THICKNESS_DIGITS_MK, true).getValue();

        sdElem.addContent(new Element("Thickness_MK").addContent(value));
      }

      if(sdElem.getChild("Angle_DEG") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_ANGLE_DIGITS_DEG, true).getValue();

        sdElem.addContent(new Element("Angle_DEG").addContent(value));
      }

      if(sdElem.getChild("Angle_RAD") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_ANGLE_DIGITS_RAD, true).getValue();

        sdElem.addContent(new Element("Angle_RAD").addContent(value));
      }


      // Optical constants use five entries, matched in this order to rows 0 to 4 of the OptCnst
      // table in applyValues.
      if(sdElem.getChild("EPS1") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_OPTCONST_DIGITS_EPS1, true).getValue();

        sdElem.addContent(new Element("EPS1").addContent(value));
      }

      if(sdElem.getChild("EPS2") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_OPTCONST_DIGITS_EPS2, true).getValue();

        sdElem.addContent(new Element("EPS2").addContent(value));
      }

      if(sdElem.getChild("N") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_OPTCONST_DIGITS_N, true).getValue();

        sdElem.addContent(new Element("N").addContent(value));
      }

      if(sdElem.getChild("K") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_OPTCONST_DIGITS_K, true).getValue();

        sdElem.addContent(new Element("K").addContent(value));
      }

      if(sdElem.getChild("ALPHA") == null) {
        String value = getConfig().getProperty(TFProperties.DEFAULT_OPTCONST_DIGITS_ALPHA, true).getValue();

        sdElem.addContent(new Element("ALPHA").addContent(value));
      }



    }  //All S.D. are filled


    /**
     * Sets the text of the named child, adding an empty child first if absent. setText replaces
     * any previous text, so repeated updates reuse the same child instead of appending new ones.
     */
    private void setChildText(Element parent, String child, String text) {
      Element elem = parent.getChild(child);

      if(elem == null) {
        elem = new Element(child);

        parent.addContent(elem);
      }

      elem.setText(text);
    }


    private void applyValues() {
       // The static configuration may not have been fetched yet, so it is obtained from TFPropMgr
       // on first use; every later getConfig call in this method relies on it.
       if( getConfig() == null ) {
         config = TFPropMgr.instance().getConfig(null);
       }

       PropertySDigitTableModel ptm = null;

       //Configuration ....
       Element config_elem = null;
      // Significant-digits branch: find or create the element, then write one child per table row.
      if(s_type == 0) { //S.D.
       config_elem = getConfig().getContentElement("unit:significant_digits");

       // A missing element is created under "unit:" and seeded with every configured default, so
       // groups not currently shown in the table are stored as well.
       if( config_elem == null ) {
         config_elem = new Element("significant_digits");
         getConfig().addElement( "unit:", config_elem );

         fillSdDefaults( config_elem);  //Fill by internal default values
       }

       // The table is read at button time, by which point Properties_SD_Panel has already created
       // tbl_param, even though this UpdatePanel was built before it.
       ptm = (PropertySDigitTableModel) getParamTable(Properties_Precision_Panel.this).getModel();

       // The model's parameter name is the key set by selectParameter. Row i of the table is
       // written to child ch_names[i], so each branch lists names in the model's row order.
       String sd_name = ptm.getParameterName();
       String[] ch_names = new String[ptm.getRowCount()];;

       // Example: with the Wavelength group selected, rows 0 to 4 are written to Wavelength_A,
       // Wavelength_NM, Wavelength_MK, Wavelength_EV and Wavelength_CM.
       if( sd_name.equals("Wavelength")) { //Wavelength
         ch_names[0] = "Wavelength_A";
         ch_names[1] = "Wavelength_NM";
         ch_names[2] = "Wavelength_MK";
         ch_names[3] = "Wavelength_EV";
         ch_names[4] = "Wavelength_CM";

         // Each group also calls resetSDigits on the value classes it covers.
         // Reflectance/transmittance and both ellipsometric groups cover two classes each.
         Wavelength.resetSDigits();
       }
       else if( sd_name.equals("Thickness")) { //Thickness
         ch_names[0] = "Thickness_A";
         ch_names[1] = "Thickness_NM";
         ch_names[2] = "Thickness_MK";

         Thickness.resetSDigits();
       }
       else if( sd_name.equals("Angle")) { //Angle
         ch_names[0] = "Angle_DEG";
         ch_names[1] = "Angle_RAD";

         Angle.resetSDigits();
       }

       else if( sd_name.equals("OptCnst")) { //Optical Constants
         ch_names[0] = "EPS1";
         ch_names[1] = "EPS2";
         ch_names[2] = "N";
         ch_names[3] = "K";
         ch_names[4] = "ALPHA";

         OptCnst.resetSDigits();
       }

       else if( sd_name.equals("1")) { //Rs/Rp/R
         ch_names[0] = "Reflectance";
         ch_names[1] = "Rp";
         ch_names[2] = "Rs";
         ch_names[3] = "Transmittance";
         ch_names[4] = "Tp";
         ch_names[5] = "Ts";

         Reflectance.resetSDigits();
         Transmittance.resetSDigits();
       }

       else if( sd_name.equals(ElliDerivConstants.DELTA_LBL)) { //Delta
         ch_names[0] = "Delta";
         ch_names[1] = "Delta_T";
         ch_names[2] = "CosDelta";
         ch_names[3] = "CosDelta_T";
         ch_names[4] = "Y";
         ch_names[5] = "Y_T";

         ElliAngle.resetSDigits();
         XY_Parameter.resetSDigits();
       }

       else if( sd_name.equals(ElliDerivConstants.PSI_LBL)) { //PSI
         ch_names[0] = "Psi";
         ch_names[1] = "Psi_T";
         ch_names[2] = "TanPsi";
         ch_names[3] = "TanPsi_T";
         ch_names[4] = "X";
         ch_names[5] = "X_T";

         ElliAngle.resetSDigits();
         XY_Parameter.resetSDigits();
       }

       for(int i=0; i<ch_names.length; i++) {  //Configuration
         // Column 1 holds the digit count as an Integer, bounded 0 to 6 by the spinner editor. For
         // example, 4 in row 1 of the Angle table becomes the text "4" of Angle_RAD.
         int sd = ((Integer)ptm.getValueAt(i, 1)).intValue();

         setChildText(config_elem, ch_names[i], String.valueOf(sd));
       }

      } //S.D.
      else {  //Errors
      // Same pattern as the S.D. branch but for the error element; the defaults filled here also
      // include the automatic-update flag.
      config_elem = getConfig().getContentElement("unit:error");
      if( config_elem == null) {
          config_elem = new Element("error");
          getConfig().addElement( "unit:", config_elem);

          fillErrorDefaults( config_elem);  //Fill by internal default values
      }

       // Reads tbl_var, which Properties_Error_Panel has created by the time the button can be
       // pressed.
       ptm = (PropertySDigitTableModel) getVarTable(Properties_Precision_Panel.this).getModel();

       String sd_name = ptm.getParameterName();
       String[] ch_names = new String[ptm.getRowCount()];

       // Only three keys are handled, matching the three values
       // Properties_Error_Panel.selectParameter can produce.
       if( sd_name.equals(ElliDerivConstants.DELTA_LBL)) { //Delta
         ch_names[0] = "Delta";
        ch_names[1] = "Delta_T";
        ch_names[2] = "CosDelta";
        ch_names[3] = "CosDelta_T";
        ch_names[4] = "Y";
        ch_names[5] = "Y_T";
      }

       else if( sd_name.equals(ElliDerivConstants.PSI_LBL)) { //PSI
         ch_names[0] = "Psi";
         ch_names[1] = "Psi_T";
         ch_names[2] = "TanPsi";
         ch_names[3] = "TanPsi_T";
         ch_names[4] = "X";
         ch_names[5] = "X_T";
       }

       else if( sd_name.equals("1")) { //Rs/Rp/R
         // The error element uses R and T where the significant-digits element uses Reflectance
         // and Transmittance.
         ch_names[0] = "R";
         ch_names[1] = "Rp";
         ch_names[2] = "Rs";
         ch_names[3] = "T";
         ch_names[4] = "Tp";
         ch_names[5] = "Ts";
       }

       for(int i=0; i<ch_names.length; i++) {  //Configuration
         // Unlike the S.D. branch there is no Integer cast: whatever object column 1 holds is
         // stored in its string form.
         setChildText(config_elem, ch_names[i], String.valueOf(ptm.getValueAt(i, 1)));
       }

      } //Errors

    } //apply values



    /**
     * Lays out the update button and, for s_type 1, the check box to its right in a single grid
     * row.
     */
    private void buildUi() {
        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);

        setBorder( Constants.getBorder( 2, ""));

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridheight = 1;
        gbc.gridwidth = 1;

        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;

        String btn_name = "Update configuration";

        // For example, s_type 0 gives "Update configuration (S.D.)" and any other value gives
        // "Update configuration (Precision)".
        if( s_type == 0)
          btn_name += " (S.D.)";
        else
          btn_name += " (Precision)";


        String[] tip = new String[2];
        tip[0] = "Updates configuration with the data from the table";
        tip[1] = "To save  configuration permanently - please use SaveAll button";

        JButton btn_refresh = Handler.instance().createButton( btn_name, "SaveProject_.gif", 250, 25, tip);

        gridbag.setConstraints(btn_refresh, gbc);
        add(btn_refresh);

        // The button only changes the in-memory configuration; nothing is written to disk here, as
        // the tooltip tells the user.
        btn_refresh.addActionListener( new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                applyValues();
             }
         });

        if(s_type == 1) { //Additional check box
          // Places the check box in the column right of the button.
          gbc.gridx = 1;


          tip = new String[3];
          tip[0] = "Automatically update measurement data ";
          tip[1] = "with these values. Unless measurement errors";
          tip[2] = "are explicitely specified";


          final JCheckBox c_box = new JCheckBox(Handler.instance().assembleHtml(tip));

          // This runs during construction, before any button press, so the configuration may still
          // need fetching.
          if( getConfig() == null)
            config = TFPropMgr.instance().getConfig(null);

          // The initial state comes from MES_UPDATE_ERROR. Boolean.valueOf gives true only for the
          // text "true" in any letter case, so any other value leaves the box unchecked.
          c_box.setSelected( Boolean.valueOf(getConfig().getProperty(TFProperties.MES_UPDATE_ERROR, false).getValue()).booleanValue());

          gridbag.setConstraints( c_box, gbc );
          add( c_box);

          c_box.addActionListener(new ActionListener() {
              public void actionPerformed(final ActionEvent ev) {
                //Configuration ....
                Element config_elem = getConfig().getContentElement("unit:error:DEFAULT_ERROR_UPDATE");

                // The flag is looked up by path first. If it is missing, the error element is
                // found or created, and a newly created element already gets the flag from
                // fillErrorDefaults.
                if( config_elem == null) { //flag element does not always exist

                  Element sd_elem = getConfig().getContentElement("unit:error");

                  if( sd_elem == null) {
                    sd_elem = new Element("error");
                    getConfig().addElement( "unit:", sd_elem);

                    fillErrorDefaults( sd_elem);  //Fill by internal default values
                  }

                  config_elem = sd_elem.getChild("DEFAULT_ERROR_UPDATE");

                  // Reached only when the error element existed without the flag; the placeholder
                  // "false" is overwritten by the check-box state right below.
                  if( config_elem == null) {
                    config_elem = new Element("DEFAULT_ERROR_UPDATE").addContent(String.valueOf("false"));

                    sd_elem.addContent( config_elem);
                  }
                }

               // Stores the current check-box state as the text "true" or "false".
               config_elem.setText(String.valueOf(c_box.isSelected()));
                       }
           });

        }
    }
 }

  /**
   * Significant-digits section: the update panel on top spanning both columns, the parameter list
   * bottom left, and the spinner-edited table bottom right.
   */
  class  Properties_SD_Panel extends JPanel {
    Properties_SD_Panel() {
      super(true);
      buildUi();
    }


    /**
     * Lets the list's anonymous mouse listener repaint this panel, since inside the adapter "this"
     * names the adapter instead.
     */
    private void repaintPanel() {
      this.repaint();
    }

    private void buildUi() {
      setBorder( Constants.getBorder( 1, "Parameters presentation - number significant digits"));

      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.gridheight = 1;
      // A width of 2 lets the update panel span both the list column and the table column below
      // it.
      gbc.gridwidth = 2;
      gbc.gridx      = 0;
      gbc.gridy      = 0;

      gbc.insets = new Insets(5, 10, 5, 10);
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.BOTH;

      UpdatePanel up_panel = new UpdatePanel(0);
      gridbag.setConstraints(up_panel, gbc);
      add(up_panel);

      gbc.gridwidth = 1;
      gbc.gridx     = 0;
      gbc.gridy     = 1;

      gbc.insets = new Insets(10, 10, 10, 10);

      final JList       currentList = new JList();
      JScrollPane        scrollPane = Handler.instance().createList( 300, 150, currentList, "");

      ((LordanoListModel) currentList.getModel()).addFreshArray( sdParameterNames );

      // Index 0 is Wavelength, matching the model created in createTablePane, so the list and the
      // table start on the same group.
      currentList.setSelectedIndex(0);

      currentList.addMouseListener(new MouseAdapter() {
        public void mousePressed(final MouseEvent ev) {
          // getSelectedIndex returns -1 when nothing is selected, and selectParameter's default
          // case turns that into Wavelength.
          int index = currentList.getSelectedIndex();

          selectParameter(index);
          repaintPanel();
         }
      });

      gridbag.setConstraints(scrollPane, gbc);
      add(scrollPane);

      gbc.gridx     = 1;
      JScrollPane tbl_pane = createTablePane();

      gridbag.setConstraints( tbl_pane, gbc);
      add( tbl_pane );
    }

    private JScrollPane createTablePane() {
       // Assigns the outer field directly; every getParamTable call below reads this new table.
       tbl_param = new JTable();

       // Starts on Wavelength with mode 0, the same mode selectParameter passes when it reloads
       // the model.
       final PropertySDigitTableModel ptm = new PropertySDigitTableModel("Wavelength", 0);
       getParamTable(Properties_Precision_Panel.this).setModel( ptm);

       // Column 1 is rendered and edited with spinners limited to 0 to 6 in steps of 1, which
       // bounds the digit counts applyValues can store.
       SpinnerRenderer sp_renderer = new SpinnerRenderer( new JSpinner(new SpinnerNumberModel(0, 0, 6, 1)));
       final SpinnerCellEditor sp_editor = new SpinnerCellEditor( new JSpinner(new SpinnerNumberModel(0, 0, 6, 1)));

       getParamTable(Properties_Precision_Panel.this).getColumnModel().getColumn(1).setCellRenderer( sp_renderer);
       getParamTable(Properties_Precision_Panel.this).getColumnModel().getColumn(1).setCellEditor( sp_editor);

       getParamTable(Properties_Precision_Panel.this).setDefaultRenderer(String.class, new ComponentTableCellRenderer(false));
       getParamTable(Properties_Precision_Panel.this).getTableHeader().setBackground( Handler.instance().getButtonBackground());

       getParamTable(Properties_Precision_Panel.this).getTableHeader().setFont( Constants.title_font);
       getParamTable(Properties_Precision_Panel.this).getTableHeader().setBorder( Constants.getBorder( 2, ""));

       JScrollPane tbl_pane = Handler.instance().createScrolledComponent( 300, 150, getParamTable(Properties_Precision_Panel.this), "");

       // After any model change, for example setData switching groups, each row's column-1 value
       // is passed in turn to the single shared spinner editor, with a null table argument.
       ptm.addTableModelListener( new TableModelListener() { //refresh spinners
         public void tableChanged(final TableModelEvent ev) {
           int row_count = ptm.getRowCount();

           for(int i=0; i<row_count; i++) {
              Object val = ptm.getValueAt(i, 1);

              sp_editor.getTableCellEditorComponent(null, val, false, i ,1);
            }
          }
      });

      return tbl_pane;
    }

  /**
   * Maps a list index to the key that applyValues tests. For example, 2 gives "OptCnst" and 4
   * gives "1"; any index outside 1 to 6, including -1, falls to Wavelength.
   */
  private void selectParameter(final int i) {
    String par = null;

    switch(i) {
      case 1:   par = "Angle";
                break;
      case 2:   par = "OptCnst";
                break;
      case 3:   par = "Thickness";
                break;
      case 4:   par = "1";
                break;
      case 5:   par = ElliDerivConstants.DELTA_LBL;
                break;
      case 6:   par = ElliDerivConstants.PSI_LBL;
                break;
      case 0:
      default:  par = "Wavelength";
    }

    ((PropertySDigitTableModel)getParamTable(Properties_Precision_Panel.this).getModel()).setData( par, 0);
  }
 }

  /**
   * Error section: the same layout as the S.D. section, but its table has no spinner editor and
   * its UpdatePanel carries the check box.
   */
  class Properties_Error_Panel extends JPanel {
    Properties_Error_Panel() {
      super(true);
      buildUi();
    }


    private void buildUi() {
      setBorder( Constants.getBorder( 1, "Measurement precision - for fitting"));

      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.gridheight = 1;
      gbc.gridwidth = 2;
      gbc.gridx      = 0;
      gbc.gridy      = 0;

      gbc.insets = new Insets(5, 10, 5, 10);
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.BOTH;

      // Mode 1 makes this UpdatePanel write to the error element and add the automatic-update
      // check box.
      UpdatePanel up_panel = new UpdatePanel(1);
      gridbag.setConstraints(up_panel, gbc);
      add(up_panel);

      gbc.gridwidth = 1;
      gbc.gridx     = 0;
      gbc.gridy     = 1;

      gbc.insets = new Insets(10, 10, 10, 10);

      final JList       currentList = new JList();

      JScrollPane       scrollPane = Handler.instance().createList( 300, 150, currentList, "");

      ((LordanoListModel) currentList.getModel()).addFreshArray( errorParameterNames );

      currentList.setSelectedIndex(0);

      // Unlike the S.D. list, this listener does not repaint the panel after reloading the table.
      currentList.addMouseListener(new MouseAdapter() {
        public void mousePressed(final MouseEvent ev) {
          int index = currentList.getSelectedIndex();

          selectParameter(index);
        }
      });




      gridbag.setConstraints(scrollPane, gbc);
      add(scrollPane);

      gbc.gridx     = 1;
      JScrollPane tbl_pane = createTablePane();

      gridbag.setConstraints( tbl_pane, gbc);
      add( tbl_pane );
    }


   /**
    * Index 0, and any index other than 1 or 2, selects key "1" (reflectance/transmittance); 1
    * selects Delta and 2 selects Psi.
    */
   private void selectParameter(final int i) {
      String par = null;

      switch(i) {
        case 1:   par = ElliDerivConstants.DELTA_LBL;
                  break;
        case 2:   par = ElliDerivConstants.PSI_LBL;
                  break;
        case 0:
        default:  par = "1";

      }

      ((PropertySDigitTableModel) getVarTable(Properties_Precision_Panel.this).getModel()).setData( par, 1);
   }


    private JScrollPane createTablePane() {
        tbl_var = new JTable();

      // Starts on key "1" with mode 1, matching the list's initial index 0. No spinner is
      // installed, so column 1 uses whatever editor the table picks for the model's column class.
      PropertySDigitTableModel ptm = new PropertySDigitTableModel( "1", 1);
      getVarTable(Properties_Precision_Panel.this).setModel( ptm);

      getVarTable(Properties_Precision_Panel.this).setDefaultRenderer( String.class, new ComponentTableCellRenderer(false));
      getVarTable(Properties_Precision_Panel.this).getTableHeader().setBackground( Handler.instance().getButtonBackground());

      getVarTable(Properties_Precision_Panel.this).getTableHeader().setFont( Constants.title_font);
      getVarTable(Properties_Precision_Panel.this).getTableHeader().setBorder( Constants.getBorder( 2, ""));

      JScrollPane tbl_pane = Handler.instance().createScrolledComponent( 300, 150, getVarTable(Properties_Precision_Panel.this), "");

      return tbl_pane;
    }

  }

  /**
   * Builds both sections at once; they share the static configuration and this instance's two
   * table fields.
   */
  public Properties_Precision_Panel() {
      super(true);
      buildLayout();
  }

  private void buildLayout() {
      setBorder( Constants.getBorder( 2, ""));

      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.gridheight = 1;
      gbc.gridwidth = 1;
      gbc.gridx      = 0;
      gbc.gridy      = 0;

      gbc.insets = new Insets(10, 10, 10, 10);
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.BOTH;

      // The significant-digits section goes in row 0 and the error section below it in row 1, both
      // in column 0.
      Properties_SD_Panel sd_panel = new Properties_SD_Panel();
      gridbag.setConstraints(sd_panel, gbc);
      add(sd_panel);

      gbc.gridy      = 1;

      Properties_Error_Panel error_panel = new Properties_Error_Panel();
      gridbag.setConstraints(error_panel, gbc);
      add(error_panel);
  }

  /**
   * Opens the panel in a modal dialog and saves the configuration afterwards.
   */
  public static void main(String[] args) {
      Handler.instance().setLookFeel();
      Handler.instance().configureLog();

      TFProperties config = TFPropMgr.instance().getConfig(null);
      JDialog property_dialog = new JDialog( UtilsLeo.getFrame(), true);

      property_dialog.getContentPane().setLayout(new BorderLayout());

     Properties_Precision_Panel pt_panel = new Properties_Precision_Panel();
     property_dialog.getContentPane().add(pt_panel);


      property_dialog.pack();
      UtilsLeo.centerDialog(property_dialog);
      // setVisible blocks because the dialog is modal, so the save below runs only after the user
      // closes it.
      property_dialog.setVisible(true);
    
      // Saves the configuration fetched at the start of main, with a null argument as in the
      // getConfig calls.
      config.saveProperties(null);  //save immediately
  }

  static String[] getErrorParameterNames() {
    return errorParameterNames;
  }

  /**
   * Static accessors take the panel instance explicitly; the inner classes pass
   * Properties_Precision_Panel.this.
   */
  static JTable getVarTable(Properties_Precision_Panel panel)
  {
    return panel.tbl_var;
  }

  /**
   * Assigns the error table and returns it, so a call can be used inside an expression.
   */
  static JTable setVarTable(Properties_Precision_Panel panel, JTable table)
  {
    return panel.tbl_var = table;
  }

  static String[] getSdParameterNames()
  {
    return sdParameterNames;
  }

  /**
   * Assigns the significant-digits table and returns it.
   */
  static JTable setParamTable(Properties_Precision_Panel panel, JTable table)
  {
    return panel.tbl_param = table;
  }

  static JTable getParamTable(Properties_Precision_Panel panel)
  {
    return panel.tbl_param;
  }

  /**
   * Returns null until the configuration is fetched lazily in UpdatePanel or set through
   * setConfig.
   */
  static TFProperties getConfig()
  {
    return config;
  }

  static TFProperties setConfig(TFProperties newConfig)
  {
    return config = newConfig;
  }

  /**
   * Static, so every instance of this panel reads and writes one shared configuration object.
   */
  private static TFProperties config;




}//Properties_Precision_Panel
