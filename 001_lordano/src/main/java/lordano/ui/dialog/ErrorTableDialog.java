/*
 * Shows an error spectrum as a table in a modal Swing dialog and lets the user plot it, keep
 * copies in the session cache, export it as a delimited text file and switch between absolute and
 * relative values. Every button, the type combo box and both popup items share one ButtonAction,
 * which dispatches on the action command string. setTable supplies the spectrum that plotting,
 * caching, export and the popup all read. setFilmstack supplies the parameter list that decides
 * whether a right-click on the table opens the popup. showPopupMenu records the clicked column,
 * row, material and parameter in fields, and the two edit methods then read them when a menu item
 * is chosen.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ErrorSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Math.Parameter;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.chart.ErrorPlotSource;
import lordano.utils.config.TFPropMgr;
import lordano.utils.layout.LambdaLayout;
import lordano.utils.table.ErrorParameterModel;
import lordano.utils.table.ErrorTableModel;
import lordano.utils.table.MultiLineCellRenderer;
import lordano.utils.table.MultiLineHeaderRenderer;

public class ErrorTableDialog extends JDialog {

  private static Category logger = Category.getInstance("lordano.ui.dialog.ErrorTableDialog");

  /**
   * Spectrum currently shown; setTable replaces it, and plot, cache, export and popup handling all
   * read it.
   */
  private ErrorSpectrum m_errSpec;
  private FilmStack m_flm;
  /**
   * Value type passed to getError and getAvgError on export; onValueTypeChanged overwrites it with
   * the combo box index, where index 0 is titled absolute.
   */
  private int abs_values = ErrorSpectrum.Absolute;

  private JButton btn_Help;
  private JComboBox cb_type;
  private JList lst_cache;
  private JTable errorTable = new JTable();
  /**
   * Read from the freshly built JTable before any change, so setTable can double it on every load
   * without the height compounding.
   */
  private int m_baseRowHeight = errorTable.getRowHeight();
  private JScrollPane sp_errorTable = new JScrollPane();
  private JPopupMenu pm_paramTrans = new JPopupMenu();
  private JMenuItem mi_paramTrans;
  private JMenuItem mi_allParamTrans;
  /**
   * m_row, m_col, m_mat and m_param hold the popup context that showPopupMenu fills and that
   * editParameter and editAllParameters read.
   */
  private int m_row;
  private int m_col;
  private Material m_mat;
  private Parameter m_param;
  /**
   * Parameters gathered by collectParameters; the right-click handler shows the popup only when
   * this list is non-empty.
   */
  private List m_list;
  /**
   * Wavelengths handed unchanged to each ErrorParameterModel built by the edit methods.
   */
  private List m_wl;
  private ButtonAction m_action;

  /**
   * The icon is set on the owner directly, so a null owner throws before the layout is built.
   */
  public ErrorTableDialog(Frame owner) {
    super(owner, true);
    owner.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
    this.setTitle("Error Estimates Table");
    buildLayout();
  }

  /**
   * A failure to attach help is only printed, and the dialog still works without context help.
   */
  private void setupHelp() {
    try {
        TFPropMgr.instance().getHelpBroker().enableHelpOnButton(
            btn_Help, "ErrorEstimatesTable_help", null);
    }
    catch (Exception e) {
        e.printStackTrace();
    }
  }

  /**
   * Lays out a 150-pixel command column on the left and the table on the right; the buttons talk
   * to the dialog only through m_action and their command strings.
   */
  private void buildLayout() {
    m_action=new ButtonAction();
    this.getContentPane().setLayout(new BorderLayout(2,2));

    JPanel main=new JPanel();
    JPanel error_panel=new JPanel();
    this.getContentPane().add(error_panel, BorderLayout.CENTER);
    error_panel.setBorder(Constants.getBorder(2,""));
    LambdaLayout ll=new LambdaLayout();
    ll.setColumnWidth(0,150);
    error_panel.setLayout(ll);
    error_panel.add(main,"0,0,1,3,0,wh,2");
    main.setLayout(new LambdaLayout());

    String[] tips = new String[2];
    tips[0]="Opens the new screen ";
    tips[1]="and displayes a chart of the table data";
    main.add(Handler.instance().createFullButton("Plot", "small_chart.gif",
            106, 25, tips, m_action, "plot"),
            "0,0,1,1,0,w,10");

    tips[0]="Closes current dialog";
    tips[1]="and returns to the previous screen";
    main.add(Handler.instance().createFullButton("Cancel", "Cancel_.gif",
            106, 25, tips, m_action, "cancel"),
            "0,1,1,1,0,w,10");

    tips[0]="Displays  help file information";
    tips[1]="That is context related";
    // Help is the only button not given m_action; setupHelp binds it to the help broker at the end
    // of buildLayout.
    btn_Help = Handler.instance().createButton("Help","QuestionDialog.gif",
        106, 25, tips);
    main.add(btn_Help,"0,2,1,1,0,w,10");

    tips[0]="Save data to current cache that is accessible during the session";
    tips[1]="This cache can be saved as a part of the project and loaded in future sessions";
    main.add(Handler.instance().createFullButton("Cache", "cache.gif",
            106, 25, tips, m_action, "cache"),
            "0,3,1,1,0,w,10");

    tips[0]="Print the table data";
    tips[1]="";
    main.add(Handler.instance().createFullButton("Print", "Print.gif",
            106, 25, tips, m_action, "print"),
            "0,4,1,1,0,w,10");

    tips[0]="Save data to a text file";
    tips[1]="";
    main.add(Handler.instance().createFullButton("Save", "SaveProject_.gif",
            106,25,tips, m_action, "save"),
            "0,5,1,1,0,w,10");

    // Command "type" routes each selection to onValueTypeChanged, which uses the selected index as
    // the value type.
    cb_type = Handler.instance().createComboBox(106, 25, tips);
    cb_type.setActionCommand("type");
    cb_type.addActionListener(m_action);

    String[] data_types = new String[2];
    data_types[0] = "Absolute";
    data_types[1] = "Relative";
    DefaultComboBoxModel cmb_model = new DefaultComboBoxModel(data_types);
    cb_type.setModel(cmb_model);

    main.add(cb_type, "0,6,1,1,5,w,10");

    lst_cache= new JList();
    main.add(Handler.instance().createList(100, 150, lst_cache, "Cached Data"),
            "0,8,1,2,1,w,10");
    // A press on the list loads the selected cached record into the table through setTable, just
    // as loadFromCache does.
    lst_cache.addMouseListener(new MouseAdapter(){
        public void mousePressed(MouseEvent e){
            String item=(String)lst_cache.getSelectedValue();
            Cache cache=CacheMgr.instance().getCurrentCache();
            ErrorSpectrum cs=(ErrorSpectrum)cache.getRecord(Cache.ERROR, item);
            setTable(cs);
        }
    });
    main.setBorder(Constants.getBorder(2,""));
    main.validate();

    JPanel main1=new JPanel();
    main1.setBorder(Constants.getBorder(2,""));
    main1.setLayout(new BorderLayout());

    // Sets up the scroll pane and table listener before the pane is placed in the right-hand
    // panel.
    initErrorTable();
    error_panel.add(main1, "1,0,1,3,0,wh,2");

    main1.add(sp_errorTable);

    // Both popup items report to m_action; "nk_action" edits the clicked parameter and
    // "all_nk_action" edits every calculated parameter of its material.
    mi_paramTrans = Handler.instance().createMenuItem("ParameterToNK",-1,-1,"");
    mi_paramTrans.setPreferredSize(new Dimension(120,27));
    mi_paramTrans.setActionCommand("nk_action");
    mi_paramTrans.addActionListener(m_action);
    pm_paramTrans.add(mi_paramTrans);

    mi_allParamTrans = Handler.instance().createMenuItem("AllParametersToNK",-1,-1,"");
    mi_allParamTrans.setPreferredSize(new Dimension(140,27));
    mi_allParamTrans.setActionCommand("all_nk_action");
    mi_allParamTrans.addActionListener(m_action);
    pm_paramTrans.add(mi_allParamTrans);

    setupHelp();
  }

  public void setWavelengthsList(List wl) {
      m_wl = wl;
  }

  /**
   * The parameter list is rebuilt at once, so the popup reflects the new film stack without any
   * further call.
   */
  public void setFilmstack(FilmStack filmstack) {
      m_flm = filmstack;
      logger.debug(">>>>>>Set the filmstack");
      collectParameters();
  }

  /**
   * Values other than the two ErrorSpectrum constants are ignored and the previous type is kept.
   */
  public void setValueType(int type) {
    if(type == ErrorSpectrum.Absolute || type == ErrorSpectrum.Relative)
      this.abs_values = type;
  }

  private void initErrorTable(){

      sp_errorTable.setBorder(Constants.getBorder(1,"Estimated Errors of Meeasured Parameters"));
      sp_errorTable.setPreferredSize(new Dimension(300, 210));
      sp_errorTable.setMinimumSize(new Dimension(250, 150));
      errorTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      errorTable.getTableHeader().setBackground(Handler.instance().getButtonBackground());

      // Only right presses are handled; left presses keep normal row selection.
      errorTable.addMouseListener(new MouseAdapter() {
          public void mousePressed(MouseEvent e) {
              if (!SwingUtilities.isRightMouseButton(e)) {
                  return;
              }
              List ltmp = getParamList(ErrorTableDialog.this);
              if(ltmp.isEmpty())
                return;
              showPopupMenu(e);
          }
      });
      sp_errorTable.setViewportView(errorTable);
  }

  /**
   * setModel rebuilds the columns, so the header renderer has to be set again on each new column
   * for every spectrum loaded.
   */
  public void setTable(ErrorSpectrum cr )
  {
      m_errSpec = cr;
      ErrorTableModel model = new ErrorTableModel( cr );
      errorTable.setModel( model );
      MultiLineHeaderRenderer renderer = new MultiLineHeaderRenderer();
      Enumeration en = errorTable.getColumnModel().getColumns();

      while( en.hasMoreElements() )
          ( (TableColumn)en.nextElement() ).setHeaderRenderer( renderer );
      // The Object class is resolved once through classForName and kept in the static objectClass
      // field for later loads.
      errorTable.setDefaultRenderer( objectClass == null ?
              ( objectClass = classForName( "java.lang.Object" ) ) : objectClass, new MultiLineCellRenderer() );
      // The height is set to twice the table's initial row height, so repeated loads keep the
      // same height.
      errorTable.setRowHeight( m_baseRowHeight *  2 );
      // pack resizes the dialog to fit the new columns and the doubled row height.
      pack();
  }

  /**
   * Only refills when the cache's error category has entries; the cast relies on createList having
   * installed a LordanoListModel on the list.
   */
  private void refreshCacheList(){
      CacheMgr cmgr = CacheMgr.instance();
      Cache cache = cmgr.getCurrentCache();
      if(!cache.isEmpty(Cache.ERROR)){
        LordanoListModel mdl = (LordanoListModel )lst_cache.getModel();
        mdl.clear();
        mdl.addList(cache.getList(Cache.ERROR));
      }
  }

 /**
  * Gathers the calculated parameters of the substrate first and then of each layer in stack order,
  * skipping materials that are not ParamMaterialBase.
  */
 @SuppressWarnings("unchecked")
 private List collectParameters() {

     List list=new ArrayList();
//substrate
     Material mat = m_flm.getSubstrate();
     if(mat instanceof ParamMaterialBase){
       List<Parameter> p = ((ParamMaterialBase)mat).getCalcParameters();
       list.addAll(p);
     }
//materials
     int num = m_flm.getNumLayers();
     for(int i=0; i<num; i++) {
        mat = m_flm.getLayer(i).getMaterial();
        if(mat instanceof ParamMaterialBase){
          List<Parameter> p = ((ParamMaterialBase)mat).getCalcParameters();
          list.addAll(p);
        }
     }
//remove Thickness params from the list
     if(!list.isEmpty()) {
       int lis_size=list.size();
       String pname="";
       // Walks backwards so removing index i never shifts an unvisited item; e.g. [a, b_Thickness,
       // c] keeps c, removes b_Thickness, keeps a, giving [a, c].
       for(int i=lis_size-1;i>=0;i--) {
         pname=((Parameter)list.get(i)).getName();
         if (pname.endsWith("Thickness")) {
         list.remove(i);
         logger.info("Parameter name= "+pname+" is Removed");
         }
         logger.info("Paraneter name= "+pname);
       }
     } else
         logger.info("List is Empty");

     // Stored in m_list, which the right-click handler reads through getParamList.
     m_list = list;
     return list;
   }


  /**
   * When showing and visibleWindowAlt returns false, the dialog is sized to 550 by 550 and
   * centered before it becomes visible.
   */
  public void setVisible(boolean visible ){

     if( ! UtilsLeo.visibleWindowAlt( visible, this ) && visible ) {
         this.setSize(550, 550);
         UtilsLeo.centerDialog(this);
     }
     super.setVisible( visible );
  }

  /**
   * Opens the dialog with no spectrum or film stack set.
   */
  public static void main(String[] args) {
    ErrorTableDialog commentDialog = new ErrorTableDialog(UtilsLeo.getFrame());
    commentDialog.setVisible( true );
  }

  void closeDialog(ActionEvent evt){
    this.setVisible(false);
  }

  /**
   * The wait cursor stays until pl_dlg.setVisible returns; the plot dialog gets a new centered
   * Frame as parent, not this dialog.
   */
  void showPlot(ActionEvent evt) {
    setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
    ErrorPlotSource data_err = new ErrorPlotSource(m_errSpec);
    Frame parent=new Frame();
    UtilsLeo.centerDialog(parent);
    PlotDialog  pl_dlg = new PlotDialog(parent);
    pl_dlg.setPlot(data_err,null);
    pl_dlg.setVisible(true);
    setCursor( Cursor.getDefaultCursor() );
  }

  void loadFromCache(ActionEvent evt) {
      String item = (String)lst_cache.getSelectedValue();
      CacheMgr cmgr = CacheMgr.instance();
      Cache cache = cmgr.getCurrentCache();
      ErrorSpectrum cs = (ErrorSpectrum)cache.getRecord(Cache.ERROR,
              item);
      setTable(cs);
  }

  /**
   * Default name counts existing error records, so with two stored the default is "ErrorSpec 2"; a
   * cancelled or empty input keeps that default.
   */
  void saveToCache(ActionEvent evt) {
      CacheMgr cmgr = CacheMgr.instance();
      Cache cache = cmgr.getCurrentCache();
      String ins = "ErrorSpec "+cache.getSize(Cache.ERROR);
      String default_name = ins;
      ins = "Please Input a Name for this Spectrum";
      String rds = "A Default Name is "+default_name;
      String[] tip = new String[3];
      tip[0] = ins;
      tip[1] = rds;
      String name = Handler.instance().popInputDialog(tip, "Input Name", "info");
      String sname = default_name;
      if (name != null && !name.equals("")) {
          sname = name;
      }
      try {
          // The record stored is the result of clone(); if cloning is refused nothing is added,
          // yet the list is still refreshed.
          cache.addCacheRecord(Cache.ERROR, sname, m_errSpec.clone());
      }
      catch (CloneNotSupportedException ex) {
      }
      refreshCacheList();
  }

/**
   * Writes the error spectrum data to an ASCII file.
   *@param l_file the filename.
   */
  private void writeErrorSpectrum(File l_file)  {
    String delim="  ,  ";

   FileWriter fmh = null;
   try{
       logger.debug("writeErrorSpectrum::Start try block");
       // The append flag is false, so an existing file is overwritten.
       fmh = new FileWriter(l_file.getPath(),false);
       logger.debug("create FileWriter");
       String line_separator= System.getProperty("line.separator");
       StringBuffer buffer=new StringBuffer();
       buffer.append("Variable");
       // Header for 2 rows reads "Variable, max, avg, max, avg"; the second line repeats each
       // nominal name twice so both of its fields are labelled.
       int num = m_errSpec.getNumRows();
        for(int i=0; i<num; i++) {
        	buffer.append(delim).append("ParameterError(Max)").append(delim).append("ParameterError(Avg)");
        }
       buffer.append(line_separator);

       buffer.append(m_errSpec.getVarName());
       for(int i=0; i<num; i++) {
    	   buffer.append(delim).append(m_errSpec.getNominal(i).getName()).append(delim).append(m_errSpec.getNominal(i).getName());
       }
       buffer.append(line_separator);

       fmh.write(buffer.toString(),0,buffer.length());

       int num_var = m_errSpec.getNumColumns();
       StringBuffer errors_bufer=new StringBuffer();
       
	logger.debug("num_var= " + num_var);
	logger.debug("num= " + num);

        // With 3 columns and 2 rows this writes 3 lines of 5 fields: the variable value, then the
        // max and average error of row 0 and of row 1, each trimmed to 4 digits.
        for(int i=0; i<num_var; i++) {
        	errors_bufer.append(UtilsLeo.trimDoubleToString(m_errSpec.getVarValue(i),4));
	        for(int j=0; j<num; j++) {
	        	logger.debug("i= " + i + " j= " + j);
	        	errors_bufer.append(delim).append(UtilsLeo.trimDoubleToString(m_errSpec.getError(j, i, this.abs_values),4));
	        	errors_bufer.append(delim).append(UtilsLeo.trimDoubleToString(m_errSpec.getAvgError(j, i, this.abs_values),4));
	        }
        	errors_bufer.append(line_separator);


        }

       fmh.write(errors_bufer.toString(),0,errors_bufer.length());
       fmh.flush();
       fmh.close();
     }
     catch(FileNotFoundException e){
       logger.error("Writing Error Resultsa Data",e);
       JOptionPane.showMessageDialog(this, "Could not write the file " + l_file.getPath(),
               "Save", JOptionPane.ERROR_MESSAGE);
     }
     catch(SecurityException s){
        // A security failure is only logged, with no message shown to the user.
        logger.error("Security Exception",s);
     }
     catch(IOException i){
       logger.error("Other Exception",i);
       JOptionPane.showMessageDialog(this, "Could not write the file " + l_file.getPath(),
               "Save", JOptionPane.ERROR_MESSAGE);
     }
     finally{
       if(fmh != null) {
         try {
           fmh.close();
         }
         catch(IOException c){
           logger.error("Other Exception",c);
         }
       }
     }
   }

  /**
   * Proposes "ErrorEstimate" in a simulation folder under the working directory, creating that
   * folder when it is absent.
   */
  void exportData(ActionEvent evt){

    String simulationPath=System.getProperty("user.dir")+File.separator+"simulation"+File.separator;
    File simulationDir=new File(simulationPath);
    if(!simulationDir.exists())
      simulationDir.mkdir();
    String file_name = simulationPath + "ErrorEstimate";
    File end_file=new File(file_name);
    File file=Handler.instance().saveFile(end_file.getParent(),
                                        "SavingErrorEstimationResultsToASCII",
                                         end_file.getName());
    if(file==null)
      return;
    String name = file.getName();
    String parent = file.getParent();
    // Names ending in dat or DAT are used as they are; any other name loses everything from its
    // first dot and gets ".dat", so "run.v2.txt" becomes "run.dat" and "results" becomes
    // "results.dat".
    if((name.endsWith("dat"))||(name.endsWith("DAT"))){;}
    else{
      String end_name;
      if(name.indexOf(".")!=-1)
        end_name=name.substring(0,name.indexOf("."));
      else
        end_name=name;
      file=new File(parent,end_name+".dat");
    }
    writeErrorSpectrum(file);
  }

  /**
   * The table model is told the new type so the cells redraw, and the scroll pane's titled border
   * is retitled to match.
   */
  void onValueTypeChanged(ActionEvent evt) {
    abs_values = cb_type.getSelectedIndex();
    ErrorTableModel etc = (ErrorTableModel)errorTable.getModel();
    etc.setValueType(abs_values);
    TitledBorder tb = (TitledBorder)sp_errorTable.getBorder();
    if(abs_values == 0)
      tb.setTitle("Estimated Absolute Errors");
    else
      tb.setTitle("Estimated Relative Errors");
  }

  /**
   * Column 0 holds the variable, so table column c maps to nominal c - 1; negative columns
   * (outside the table) and column 0 open no menu.
   */
  void showPopupMenu(MouseEvent e) {

      Point tmp = e.getPoint();
      m_col = errorTable.columnAtPoint(tmp);
      if(m_col == 0 || m_col < 0)
          return;
      String param_name = m_errSpec.getNominal(m_col - 1).getName();
      logger.debug("Selected name= " + param_name + " Column= " + m_col);
      // Thickness parameters are left out here, just as collectParameters leaves them out.
      if(param_name.endsWith("Thickness")) return;
      if (param_name.startsWith("substrate")) {
          m_mat = m_flm.getSubstrate();
          if (!(m_mat instanceof ParamMaterialBase))
              return;
      }
      else {
          // Text before the first underscore is a 1-based layer number, so "2_n" picks layer index
          // 1.
          int layer_num=Integer.parseInt(param_name.substring(0, param_name.indexOf("_")));
          m_mat = m_flm.getLayer(layer_num -1).getMaterial();
          if (!(m_mat instanceof ParamMaterialBase))
              return;
      }

      m_param = m_mat.getParameterByName(param_name);
      m_row = errorTable.rowAtPoint(tmp);
      List l_strTmp = ((ParamMaterialBase)m_mat).getCalcParameters();
      // The all-parameters item is disabled when the material has only one calculated parameter,
      // since it would then match the single-parameter item.
      if(l_strTmp.size() == 1)
        mi_allParamTrans.setEnabled(false);
      else
        mi_allParamTrans.setEnabled(true);

      // The menu is offset from the click point so it does not cover the clicked cell.
      pm_paramTrans.show(errorTable, e.getX() + 30, e.getY() + 10);
  }

  /**
   * Builds a one-parameter model for the clicked column and row and opens the parameter table in a
   * dialog owned by the application frame.
   */
  void editParameter(ActionEvent evt){
      logger.info("PopUp menu is selected");
      List list = new ArrayList(1);
      list.add(m_param);
      int[] sel_columns = new int[1];
      sel_columns[0] = m_col;
      ErrorParameterModel model =
              new ErrorParameterModel(m_errSpec, (ParamMaterialBase)m_mat, m_wl,
                       list, m_row, sel_columns);
      ErrorParamTableDialog paramTblDialog = new ErrorParamTableDialog(UtilsLeo.getFrame(),
                                            true);
      paramTblDialog.setTable(model);

      paramTblDialog.setVisible(true);
  }

  /**
   * Maps every calculated parameter of the clicked material to spectrum rows by name and opens
   * them together under a temporary icon-bearing frame.
   */
  void editAllParameters(ActionEvent evt){
      ArrayList ptmp = ((ParamMaterialBase) m_mat).getCalcParameters();
      int len_list = ptmp.size();
      String[] param_names = new String[len_list];
      for(int i=0;i<len_list;i++){
        Parameter par1=(Parameter)ptmp.get(i);
        param_names[i] = par1.getName();
      }
      int[] sel_columns = m_errSpec.getRowsMatchNames(param_names);
      ErrorParameterModel model =
              new ErrorParameterModel(m_errSpec, (ParamMaterialBase)m_mat, m_wl,
                       ptmp, m_row, sel_columns);
      JFrame owner = new JFrame();
      owner.setIconImage(Handler.instance().getImage("lordano_ico_frame.gif").getImage());
      UtilsLeo.centerDialog(owner);

      ErrorParamTableDialog paramTblDialog = new ErrorParamTableDialog(owner,
                                            true);
      paramTblDialog.setTable(model);

      paramTblDialog.setVisible(true);
      // The temporary owner is disposed once setVisible on the parameter dialog returns.
      owner.dispose();
  }

  /**
   * These static accessors let the anonymous listeners reach the list and the parameter list
   * through the dialog instance.
   */
  static JList getCacheList(ErrorTableDialog etd)
  {
      return etd.lst_cache;
  }
  static List getParamList(ErrorTableDialog etd)
  {
      return etd.m_list;
  }

  /**
   * Compares the command with each known string in turn; a command that matches none of them does
   * nothing.
   */
  class ButtonAction implements ActionListener {
     public void actionPerformed(ActionEvent evt){
       String cmd = evt.getActionCommand();
       if(cmd.equals("cancel"))
         closeDialog(evt);
       else if(cmd.equals("plot"))
         showPlot(evt);
       else if(cmd.equals("cache"))
         saveToCache(evt);
       else if(cmd.equals("cache"))
         loadFromCache(evt);
       else if(cmd.equals("save"))
         exportData(evt);
       else if(cmd.equals("type"))
         onValueTypeChanged(evt);
       else if(cmd.equals("nk_action"))
         editParameter(evt);
       else if(cmd.equals("all_nk_action"))
         editAllParameters(evt);
     }
  }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError so setTable need not
     * handle it.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        }
        catch( ClassNotFoundException e ) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }
    /**
     * Filled lazily by the first setTable call and shared by every dialog instance.
     */
    static Class objectClass;

}
