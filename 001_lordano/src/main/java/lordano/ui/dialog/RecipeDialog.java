/*
 * Lets a user build a measurement recipe as a JDOM document, store its XML text under a name in
 * the database's "Measurement_recipe" records, and load stored recipes back into the form.
 * Side-panel and list buttons all report to one ButtonAction, which routes them by action command
 * to filmstack edits, loading, saving or the RecipeCreator. RecipeCreator appends "measurement"
 * elements built from the spectrum and conditions tabs into the shared m_xmlRecipe, and the
 * measurement list shows one entry per such element, kept aligned by index. Saving runs in a fixed
 * order: name check, finalizeRecipe writes attributes, filmstack and name into the document, then
 * the document is serialized, stored and committed. Loading parses stored text and spreads its
 * filmstack, attributes and measurements back over the panels.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.MouseInputAdapter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Material;
import lordano.core.Store.DbManager;
import lordano.core.Store.DbRecord;
import lordano.ui.controls.HdwConfigCntl;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;

/** 
 * This is main GUI atom. It should allow to define filmstack, <br>
 * collect measurements and attributes into XML recipe document <br>
 * and save this document into recipe table in database.<br>
 * Hardware target and calibration options are selected too.<br>
 * Four larger logical blocks are present on the GUI:<br>
 * 1) Filmstack panel block<br>
 * 2) Spectrum definition block<br>
 * 3) List of spectrumes and recipe attributes block<br>
 * 4) Recipe ID block: where given recipe will be saved and/or loaded to/from <br>
 */
public class RecipeDialog extends JDialog{
    
    /**
     * Log4j category shared by every dialog instance; recipe load and save progress and failures
     * are written here.
     */
    private static Category logger =Category.getInstance(RecipeDialog.class.getName()); 
    AttributesPanel m_hardPanel;
    /**
     * One listener instance serves the side panel and the measurement list buttons, so every
     * command is dispatched in one place.
     */
    ButtonAction m_btnAction;
    MainFilmstackPanel m_flmPanel;
    MainParameterTablePanel m_paramPanel;
    SpectrumPanel m_specDefPanel;
    MesConditionsPanel m_mesCondPanel;
    SidePanelMain m_sidePanel;    
    MesList m_mesPanel;    
    RecordIdPanel m_idPanel;
    /**
     * Recipe being edited; null until the first spectrum is added or a recipe is loaded. Its
     * "measurement" children are matched by position to the entries of m_mesPanel's list, so code
     * that changes one must change the other at the same index.
     */
    Document m_xmlRecipe;
    /**
     * Non-validating parser created on the first string load and reused for later loads.
     */
    SAXBuilder m_builder;
    
    /** Constructor */
    public RecipeDialog(Frame frame,boolean modality){
        super(frame,modality);
        // All child panels exist once the constructor returns, so the setters can be called right
        // after construction.
        buildLayout();    
    }   
    
    /** layout crator */
    private void buildLayout(){
        // Created first because SidePanelMain receives it and MesList reads owner.m_btnAction
        // while being constructed; building either panel earlier would wire its buttons to a null
        // listener.
        m_btnAction  = new ButtonAction();
        ((JPanel)getContentPane()).setBorder(Constants.getBorder(2,""));
        
        GridBagLayout gridbag = new GridBagLayout();      
        getContentPane().setLayout(gridbag);
        // Anchor 10 is CENTER and fill 1 is BOTH. This one constraints object is reused for every
        // component, so each later component inherits any value not reset, e.g. the weightx of 1.0
        // set below applies to all panels.
        GridBagConstraints gbc = new GridBagConstraints(0,0,1,2,0.0,0.0,10,1,
        new Insets(5,5,5,5),0,0);
        
        // Column 0: side panel across rows 0-1, attributes below it. Column 1: tabs on top,
        // measurement list at row 2. Column 2: filmstack, parameter table, record id panel.
        m_sidePanel = new SidePanelMain(m_btnAction,1);                
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx =1.0;
        gridbag.setConstraints(m_sidePanel,gbc);
        getContentPane().add(m_sidePanel);  
        
        m_hardPanel = new AttributesPanel();
        // gridheight is still 2 here, so the attributes panel spans rows 2 and 3.
        gbc.gridy = 2;
        gridbag.setConstraints(m_hardPanel,gbc);
        getContentPane().add(m_hardPanel);
        
        JTabbedPane tbpPane = new JTabbedPane();
        m_specDefPanel = new SpectrumPanel();
        m_mesCondPanel = new MesConditionsPanel();
        tbpPane.addTab("Spectrum Definition",m_specDefPanel);
        tbpPane.addTab("Measurement Conditions",m_mesCondPanel);    
        gbc.gridx = 1;
        gbc.gridy = 0;
        // Reset to one row for every component added after this point.
        gbc.gridheight = 1;
        gbc.weighty =0.0;
        gridbag.setConstraints(tbpPane,gbc);
        getContentPane().add(tbpPane);
        
        m_flmPanel = new MainFilmstackPanel();  
        // Filmstack buttons are told apart by their text and position: a "Substrate" button edits
        // the substrate through index -1; any other button is mapped by matchLayer, and a negative
        // result means no layer matched, so nothing opens.
        m_flmPanel.addListener(new ActionListener(){
            public void actionPerformed(ActionEvent actEv){
                JButton btn = (JButton)actEv.getSource();
                if(btn.getText().startsWith("Substrate"))
                    editLayer(-1);
                else{
                    int layer = m_flmPanel.matchLayer(btn);   
                    if(layer >= 0)
                        editLayer(layer);                   
                }    
            }
        });   
        // EAST anchor stays in effect for all remaining components.
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx = 2;  
        gbc.gridy = 0;
        gridbag.setConstraints(m_flmPanel,gbc);
        getContentPane().add(m_flmPanel);   
        
        m_paramPanel = new MainParameterTablePanel(false);
        m_paramPanel.setDimensionChange(200,100);
        gbc.gridx = 2;  
        gbc.gridy = 1;
        gridbag.setConstraints(m_paramPanel,gbc);
        getContentPane().add(m_paramPanel);   
        
        m_mesPanel  = new MesList();
        gbc.gridx = 1;  
        gbc.gridy = 2;
        // Only the measurement list gets vertical weight, so extra height goes to that row; the id
        // panel below resets it to 0.
        gbc.weighty = 2.0;
        gridbag.setConstraints(m_mesPanel,gbc);
        getContentPane().add(m_mesPanel);
        
        gbc.gridx = 2;  
        gbc.gridy = 2;
        gbc.weighty = 0.0;
        m_idPanel = new RecordIdPanel();
        gridbag.setConstraints(m_idPanel,gbc);
        getContentPane().add(m_idPanel);  
        
        setTitle("Measurement Recipes");
        // Packing before hiding the calibration panel sizes the dialog with that panel counted, so
        // there is room for it when the Calibration box is later checked.
        pack();  
        m_hardPanel.advancedPanel.setVisible(false);
    }      
    
    /** Filmstack setter */
    public void setFilmstack(FilmStack filmStack){
        // Both views are given the same FilmStack so the parameter table matches the drawn stack.
        m_flmPanel.setFilmstack(filmStack);
        m_paramPanel.setData(filmStack);        
    }
    
    /** Calls corresponsing layer-editor and rescales the filmstack after editing
     * @param layerIndex index of the layer to edit.If index is -1 then we editing substrate.
     */
    private void editLayer(int layerIndex){
        // Edits the FilmStack object held by the filmstack panel and then hands it back to the
        // panel and table. Editors are modal, so setVisible(true) blocks until they close; a
        // result is applied only when the editor is still displayable afterwards, i.e. it was
        // hidden rather than disposed, and this method then disposes it.
        FilmStack filmStack = m_flmPanel.getFilmstack();
        if(layerIndex == -1){
            MaterialCreator materialCreator = new MaterialCreator(UtilsLeo.getFrame(),true);
            materialCreator.setMaterial(filmStack.getSubstrate());
            materialCreator.setVisible(true);
            if(materialCreator != null && materialCreator.isDisplayable()){
                filmStack.setSubstrate(materialCreator.getMaterial());
                // Wavelength range is recomputed after the substrate changes and before the view
                // is refreshed.
                filmStack.scaleWavelengthRange();
                m_flmPanel.setFilmstack(filmStack);
                materialCreator.dispose();
            }            
        }else{
            LayerCreator layerCreator = new LayerCreator(UtilsLeo.getFrame(),true);
            // The FilmStack index is one less than the value from matchLayer: a matched index of 1
            // reads and replaces FilmStack layer 0.
            layerCreator.setLayer(filmStack.getLayer(layerIndex - 1));
            layerCreator.setVisible(true);
            if(layerCreator != null && layerCreator.isDisplayable()){
                filmStack.changeLayer(layerIndex - 1,layerCreator.getLayer());
                filmStack.scaleWavelengthRange();
                m_flmPanel.setFilmstack(filmStack );
                layerCreator.dispose();
            }
        }
        // Runs whether or not the editor's result was applied, so the table is redrawn in both
        // cases.
        m_paramPanel.setData(filmStack);        
    }
        
    public void setVisible(boolean flag){
        // Centering happens only when the helper returns false and the dialog is being shown; the
        // real visibility change below runs in every case.
        if(UtilsLeo.visibleWindowAlt(flag,this)){          
        }else{
            if(flag)
                UtilsLeo.centerDialog(this);
        }
        super.setVisible(flag);
    }
    
    /** Used to set whole XML doc properties contained in xml recipe */
    public void setXMLProperties(Document xmlDoc){
        m_xmlRecipe = xmlDoc;
        Element root = xmlDoc.getRootElement();
        List list = root.getChildren("measurement");
        // With no measurement elements the list is neither cleared nor refilled.
        if(!list.isEmpty()){
            int numRonns = list.size();           
            LordanoListModel listModel = (LordanoListModel)m_mesPanel.lst_spec.getModel();
            listModel.clear();            
            for(int nx = 0; nx < numRonns; nx++){
                String item = "Spectrum_" +String.valueOf(nx + 1) ;
                listModel.addElement(item);
            }            
        }
        Element temp = root.getChild("filmstack");
        // The filmstack element is optional; when present the parameter table is refreshed from
        // the stack the panel rebuilt.
        if(temp != null){
            m_flmPanel.setXMLProperties(temp);  
            FilmStack fs = m_flmPanel.getFilmstack();
            if(fs != null){
                m_paramPanel.setData(fs);
            }
        }
        temp = root.getChild("attributes");
        m_hardPanel.loadAttributes(temp);        
        // The name element written by finalizeRecipe is the key used to find the stored record;
        // when no record matches, the id panel is left unchanged.
        String recipeName = m_xmlRecipe.getRootElement().getChildTextTrim("name");
        DbRecord record = DbManager.instance().getRecord("Measurement_recipe" , recipeName);
        if(record != null)
            m_idPanel.setRecord(record);
    }
    
    /** Parses a recipe from its XML text and applies it.*/
    public boolean setXMLProperties(String xmlContent){
        logger.info("started setXMLProperties(String)");      
        boolean ok = true;
        Document doc =null;
        if(m_builder == null)
            m_builder = new SAXBuilder(false);
        try{
            doc = m_builder.build(new StringReader(xmlContent));
            if(doc != null)
               setXMLProperties(doc);
            else{
               ok = false;
            }
        }catch(Exception ex){
            ok = false;
            logger.error("Problem loading and setting measurement recipe", ex);
        }
        return ok;        
    }
    
    /**
     * Order matters: the name is checked first, finalizeRecipe then writes attributes, filmstack
     * and name into the document, and only after that is the document serialized, so the stored
     * text contains those elements.
     */
    private void saveRecipe(){
        if(m_creator == null)
            m_creator = new RecipeCreator();
        if(!m_idPanel.validateInput()){
            String mes[] = new String[2];
            mes[0] = "Recipe name is missing";
            mes[1] = "Please correct the problem and try again";
            Handler.instance().popMessage(mes,"Recipe has NO Name", "error");
            return ;           
        }
        // finalizeRecipe shows its own messages, so a failed finalize returns silently here.
        if(!m_creator.finalizeRecipe())
            return ;
            
            
            XMLOutputter outputter = new XMLOutputter();
            String outPut = outputter.outputString(m_xmlRecipe);
            logger.debug(outPut);
            
            // Existence is checked by record name; an existing record is overwritten only after
            // the user answers YES in the warning dialog.
            boolean exists = DbManager.instance().containsItem("Measurement_recipe",
                m_idPanel.getRecordName());
            
            if(exists){
                String mes_exist[] = new String[3];
                mes_exist[0] = "Database already has Recipe named: " + m_idPanel.getRecordName();
                mes_exist[1] = "If you proceed - this record will be overwritten";
                mes_exist[2] = "Do you want to proceed with transaction?";
                String title_exist = "Duplicate record";
                int ans = Handler.instance().popConfirmDialog(mes_exist,title_exist, "YES_NO", JOptionPane.WARNING_MESSAGE);
                if(ans != JOptionPane.YES_OPTION){
                    return;
                }
            }
            // The stored record is fetched again after saving and passed to m_idPanel.getRecord,
            // before the commit below.
            DbManager.instance().saveItem("Measurement_recipe" , m_idPanel.getRecordName(),
            outPut, m_idPanel.getRecordComment()) ;
            DbRecord rec = DbManager.instance().getRecord("Measurement_recipe",
            m_idPanel.getRecordName());
            m_idPanel.getRecord(rec);
            // A commit result of 0 is treated as success; any other value shows the error message
            // pointing to the log.
            int rc = DbManager.instance().commit("Measurement_recipe");
            String mess[] = new String[3];
            String title = "";
            if(rc == 0){
                title = "Saved successfully";
                mess[0] = "Measurement recipe:";
                mess[1] = m_idPanel.getRecordName();
                mess[2] = "Was saved successfully";        
                Handler.instance().popMessage(mess, title, "info");
            }else{
                mess[0] = "There was a problem saving recipe";
                mess[1] = m_idPanel.getRecordName();
                mess[2] = "Please check log file for details";                
                Handler.instance().popMessage(mess, "Problem saving recipe", "error");
            }
    }
    
    /**
     * Standalone launch. Logging, look and feel and the user profile are set before the dialog is
     * built because AttributesPanel reads the capability type from ConfigurationManager during
     * construction.
     */
    public static void main(String []args){
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        Handler.instance().checkRegistration();  
        ConfigurationManager.instance().loadUserProfile("Admin_hw");
        RecipeDialog testDlg = new RecipeDialog(UtilsLeo.getFrame(), true);
        FilmStack fs = (FilmStack)DbManager.instance().getItem("Filmstack","nit1100");
        // Sets the filmstack panel directly, so the parameter table is not filled as it would be
        // through setFilmstack.
        testDlg.m_flmPanel.setFilmstack(fs);        
        UtilsLeo.centerDialog(testDlg);       
        testDlg.setVisible(true);
    }
    
    /**
     * Dispatches on the action command string; commands matching no branch are ignored. Each
     * branch that needs a database record takes the name from the side panel and does nothing when
     * that name is null.
     */
    class ButtonAction implements ActionListener{
        public void actionPerformed(ActionEvent ae){
            AbstractButton b = (AbstractButton) ae.getSource();
            String cmd = b.getActionCommand();
            if(cmd.equals("add_layer")){
                String name = m_sidePanel.getLatestRecord();
                if(name != null){
                    Material material = (Material)DbManager.instance().getItem("Material" ,name);
                    // The boolean passed to insertLayer is the only difference between the
                    // "add_layer" and "insert_layer" commands.
                    m_flmPanel.insertLayer(material,true);
                }
            }else            if(cmd.equals("insert_layer")){
                String name = m_sidePanel.getLatestRecord();
                if(name != null){
                    Material material = (Material)DbManager.instance().getItem("Material" ,name);
                    if(material != null)
                        m_flmPanel.insertLayer(material,false);
                }
            } else            if(cmd.equals("flm_load")){
                String name = m_sidePanel.getLatestRecord();
                if(name != null){
                    FilmStack filmstack = (FilmStack)DbManager.instance().getItem("Filmstack", name);
                    if(filmstack != null)
                        m_flmPanel.setFilmstack(filmstack);
                }
            }else if(cmd.equals("save")){
                saveRecipe();
            }else if(cmd.equals("close")){
                // Hidden and then disposed, so closing releases the dialog's resources.
                setVisible(false);
                dispose();
            } else if(cmd.equals("recipe_review")){
                String record = m_sidePanel.getLatestRecord();
                if(record != null){
                    // Stored recipes are held as XML text, so the review path goes through the
                    // string parser rather than the Document setter.
                    String content = (String)DbManager.instance().getItem("Measurement_recipe" ,record);
                    logger.info("Retrieved measurement recipe: " + content);
                    boolean ok = setXMLProperties(content);
                    if(!ok){
                        String [] mess = new String[2];
                        mess[0] = "Problem loading and setting selected measurement recipe";
                        mess[1] = "Please review log file for details";                 
                        Handler.instance().popMessage(mess,"Problem with measurement recipe","error");
                    }
                }                
            }
            else if(cmd.equals("Add_spectrum")){
                // The creator is made lazily by whichever of save, Add or Remove comes first;
                // return values are not used here.
                if(m_creator == null)
                    m_creator = new RecipeCreator();
                m_creator.addSpectrum();
            }else if(cmd.equals("Remove_spectrum")){
                if(m_creator == null)
                    m_creator = new RecipeCreator();
                m_creator.removeSpectrum();
            }
        }
    }
    
    /**
     * One creator per dialog, created on demand. It holds no data of its own and works directly on
     * m_xmlRecipe and the panels of the enclosing dialog.
     */
    RecipeCreator m_creator;
    class RecipeCreator{
        
        /**
         * Both panels are validated first, so invalid input never reaches the document. The
         * document is created on first use, and the new measurement holds the spectrum definition
         * XML followed by the measurement conditions, appended after the existing children.
         */
        boolean addSpectrum(){
            if(!validateInputs())
                return false;
            if(m_xmlRecipe == null)
                createDocument();             
            Element measurementElement = new Element("measurement");
            measurementElement.addContent(m_specDefPanel.toXml());    
            measurementElement.addContent(m_mesCondPanel.getProperties());
            // put whole measurement chunk into the recipe
            Element recipeDoc = m_xmlRecipe.getRootElement();
            recipeDoc.addContent(measurementElement);
            // Redraw JList on the main panel
            LordanoListModel listModel = (LordanoListModel)m_mesPanel.lst_spec.getModel();
            int size = listModel.getSize();
            // The label number is the list size plus one: with two entries the new one is
            // Spectrum_3.
            String item = "Spectrum_" +String.valueOf(size + 1) ;
            listModel.addElement(item);  
            return true;
        }
        
        /**
         * Uses the selected list index as the position among the measurement children, relying on
         * the list and document being aligned. JDOM's getChildren list is live, so removing from
         * it detaches the element from the document.
         */
        boolean removeSpectrum(){
            boolean removed = false;
            int item = m_mesPanel.lst_spec.getSelectedIndex();
            if(item < 0)
                return false;
            Element element =  (Element)m_xmlRecipe.getRootElement().getChildren("measurement").remove(item);
            if(element != null){
                removed =true;
            }
            // Now redraw corresponding JList
            LordanoListModel listModel = (LordanoListModel)m_mesPanel.lst_spec.getModel();
            listModel.remove(item);
            // With the list empty, Remove is disabled until a new selection in the list re-enables
            // it.
            if(listModel.getSize() == 0){
                m_mesPanel.btn_Remove.setEnabled(false);
            }
            return removed;
        }
        
        /**
         * Prepares the document for saving and returns false when saving should stop. At least one
         * measurement is required; the attributes element is replaced on every call, so repeated
         * saves never accumulate copies.
         */
        boolean finalizeRecipe(){
            boolean ok = true;
            if(m_xmlRecipe == null || m_xmlRecipe.getRootElement().getChild("measurement") == null){
                String mes[] = new String[3];
                mes[0] = "Problem creating measurement recipe";
                mes[1] = "Recipe has to contain at least one *measurement*";
                mes[2] = "Please  add a Spectrum Definition and try again";
                Handler.instance().popMessage(mes,"No spectrum defined", "warning");
                return false;
            }
            if(m_xmlRecipe.getRootElement().getChild("attributes") != null)
                m_xmlRecipe.getRootElement().removeChild("attributes");            
            m_xmlRecipe.getRootElement().addContent(m_hardPanel.toXml());
            // The filmstack is written only when No Filmstack is unchecked; any earlier filmstack
            // element is removed first so at most one is added.
            if(!m_hardPanel.chb_hasNoFilmstack.isSelected()){
                if(m_xmlRecipe.getRootElement().getChild("filmstack") != null)
                    m_xmlRecipe.getRootElement().removeChild("filmstack");
                Element flmStckEl = m_flmPanel.getXMLProperties();       
                if(flmStckEl.getChild("calc_parameter") == null){
                    String mes[] = new String[3];
                    mes[0] = "NO calculated parameters selected in the current filmstack";
                    mes[1] = "This recipe will only measure WITHOUT calculation";
                    mes[2] = "Do you want to cancel or proceed anyway?";
                    String[] options={"Cancel","Continue"};                    
                    int ans = Handler.instance().popOptionDialog(mes,"Select Option","warning",options,options[0]);                    
                    // YES_OPTION has the value 0, which is the position of "Cancel" in options, so
                    // that answer stops the save before the filmstack is added.
                    if(ans == JOptionPane.YES_OPTION){
                        return false;
                    }
                }
                m_xmlRecipe.getRootElement().addContent(flmStckEl);
            }
            // The name element is created or updated with the record name, and setXMLProperties
            // later uses this text to find the stored record.
            Element n_element = m_xmlRecipe.getRootElement().getChild("name");
            if(n_element == null){
                n_element = new Element("name");
                m_idPanel.getName();
                n_element.setText(m_idPanel.getRecordName());
                m_xmlRecipe.getRootElement().addContent(n_element); 
            }else{
                n_element.setText(m_idPanel.getRecordName());
            }
            return ok;
        }
        
        /**
         * Both panels are always checked, with no early exit, so the message names every failing
         * panel; when both fail the text is "Measurement Conditions Panel,Spec Definition Panel,".
         */
        private boolean validateInputs(){
            boolean ok = true;
            String mes = "";
            if(!m_mesCondPanel.validateInput()){
                ok = false;
                mes = mes + "Measurement Conditions Panel,";
            }
            if(!m_specDefPanel.isInputValid()){
                ok = false;
                mes = mes + "Spec Definition Panel,";
            }
            if(!ok)
                showValidationError(mes);
            return ok;
        }
        
        /**
         * The panel names become the second line of the error message.
         */
        private void showValidationError(String panelName){
            String mes[] = new String[4];
            mes[0] = "There is a problem with the data in ";
            mes[1] = panelName;
            mes[2] = "Please correct fields marked by RED border";
            mes[3] = "After data is corrected - try  Saving again";
            Handler.instance().popMessage(mes,"Problem with the input data", "error");
        }
        
        /**
         * New documents start with a comment and a version element under the root, so every later
         * child is appended after these.
         */
        private void createDocument(){
            m_xmlRecipe = new Document(new Element("measurement_recipe"));
            Comment comment = new Comment("This is XML properties document contaits setting for a specific measurement recipe");
            m_xmlRecipe.getRootElement().addContent(comment);
            m_xmlRecipe.getRootElement().addContent(new Element("version").addContent("1.0"));            
        }   
    } 
    
    /**
     * Holds the measurement list and its Add and Remove buttons. The buttons send their commands
     * to the dialog's shared ButtonAction, and the list's model is read and changed directly by
     * RecipeCreator and setXMLProperties.
     */
    class  MesList extends JPanel{
        JButton btn_Add;
        JButton btn_Remove;
        JList lst_spec;
        RecipeDialog owner;
        
        MesList(){
            this.owner = RecipeDialog.this;
            buildLayout();
        }
        
        private void buildLayout(){
            setBorder(Constants.getBorder(1,"List of Measurements"));
            GridBagLayout gb = new GridBagLayout();
            setLayout(gb);
            GridBagConstraints gc = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.SOUTH,
            GridBagConstraints.NONE,new Insets(5,5,5,5),0,0);
            String toolTip[]={"Adds currently defined measured spectrum","To the list. Recipe can have several spectra"};
            btn_Add = Handler.instance().createButton("Add ", "2right.gif", 115, 20, toolTip);                     
            btn_Add.setActionCommand("Add_spectrum");
            btn_Add.addActionListener(owner.m_btnAction);       
            gc.weighty = 1.0;
            gb.setConstraints(btn_Add ,gc);
            add(btn_Add);
            String toolTipR[]={"Removes currently selected spectrum"};
            btn_Remove = Handler.instance().createButton("Remove", "2left.gif", 115, 20, toolTipR);  
            btn_Remove.setActionCommand("Remove_spectrum");
            btn_Remove.addActionListener(owner.m_btnAction);
            // Starts disabled because there is no selection yet; the mouse listener below enables
            // it.
            btn_Remove.setEnabled(false);
            gc.gridy = 1;
            gc.anchor = GridBagConstraints.CENTER;
            gb.setConstraints(btn_Remove ,gc);
            add(btn_Remove);
            
            lst_spec = new JList();
            lst_spec.setModel(new LordanoListModel());
            JScrollPane listPane = Handler.instance().createList(120,120, lst_spec, "Measurements");
            gc.gridx = 1;
            gc.gridy = 0;
            gc.fill = GridBagConstraints.BOTH;
            gc.weighty = 1.0;
            gc.gridheight = 2;
            gb.setConstraints(listPane,gc);
            add(listPane);
            
            // A selected entry loads its measurement element back into the spectrum and conditions
            // tabs, using the list index as the element position. mouseClicked repeats the same
            // load, so one click can load the element twice.
            lst_spec.addMouseListener(new MouseInputAdapter(){
                public void mousePressed(MouseEvent me){
                    int rc = lst_spec.getSelectedIndex();
                    if(rc != -1){
                        List list = m_xmlRecipe.getRootElement().getChildren("measurement");
                        Element element = (Element)list.get(rc);
                        m_specDefPanel.loadSpec( element.getChild("spec"));
                        m_mesCondPanel.setProperties(element.getChild("mes_conditions"));
                        btn_Remove.setEnabled(true)  ;                  
                    }                    
                }
                public void mouseClicked(MouseEvent me){
                    mousePressed(me);
                }
            });
        }               
    }
    
    /**
     * This component draws necessary GUI to specify recipe attributes.   
     */
    class AttributesPanel extends JPanel{
        
        JCheckBox chb_calibration; 
        JCheckBox chb_hasNoFilmstack;
        ButtonGroup group_;
        /**
         * These strings are the radio buttons' action commands; toXml writes them and
         * selectCalibrationStep matches them when loading.
         */
        String STANDARD_CALIBRATION = "standard";
        String FIRST_STEP_CALIBRATION = "first_step";
        String SECOND_STEP_CALIBRATION = "second_step";
        JPanel advancedPanel;
        JComboBox cb_hardware;
        /**
         * Built-in hardware names, used only when the hardware configuration cannot be loaded.
         */
        String ELLIPSOMETRY_HDW[]={"TFProbe_SE100","TFProbe_SE200","TFProbe_SE300"};
        String REFLECTANCE_HDW[]={"TFProbe_SP200","TFProbe_SP300"};
        RecipeDialog owner;  
        
        AttributesPanel(){
            // The boolean argument asks JPanel for double buffering.
            super(true);
            this.owner = RecipeDialog.this;
            buildLayout();
        }
        
        private void buildLayout(){
            setBorder(Constants.getBorder(1, "Attributes"));
            GridBagLayout gbLayout = new GridBagLayout();
            setLayout(gbLayout);
            GridBagConstraints gbc = new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,
            GridBagConstraints.BOTH,new Insets(5,5,5,5),0,0);
            //-----------------------------------------------------------
            // Target Hardware component  
            gbc.gridwidth = 2;
            JLabel label = new JLabel("Target Hardware");
            gbLayout.setConstraints(label,gbc);
            add(label);
            cb_hardware = new JComboBox();
            cb_hardware.setModel(new DefaultComboBoxModel());
            cb_hardware.setPreferredSize(new Dimension(150,25));
            cb_hardware.setMinimumSize(new Dimension(150,25));
            gbc.gridy = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbLayout.setConstraints(cb_hardware,gbc);
            add(cb_hardware);
            
            //--------------------------------------------------------------
            // Calibration check box
            chb_calibration = new JCheckBox("Calibration");
            
            // Shows the advanced calibration panel only while the box is checked.
            chb_calibration.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent ae){
                    JCheckBox checkBox = (JCheckBox) ae.getSource();
                    if(checkBox.isSelected()){
                        advancedPanel.setVisible(true);
                       
                    }else{
                        advancedPanel.setVisible(false);
                        System.out.println("Panel is disabled");
                    }
                }
            });
            gbc.gridy = 2;
            gbc.gridwidth = 1;
            gbLayout.setConstraints(chb_calibration,gbc);
            add(chb_calibration);
            chb_hasNoFilmstack = new JCheckBox("No Filmstack");
            gbc.gridy = 2;
            gbc.gridx = 1;
            gbLayout.setConstraints(chb_hasNoFilmstack,gbc);
            add(chb_hasNoFilmstack);
            //----------------------------------------------------------------------------------------
            //Build advanced calibration panel. It is shown only while the calibration
            // check box is selected.
            gbc.gridwidth = 2;
            // The advanced panel spans both columns and two rows starting at row 3.
            gbc.gridheight = 2;
            gbc.gridy = 3;   
            gbc.gridx = 0;
            advancedPanel = createCalibrationPanel();
            
            gbLayout.setConstraints(advancedPanel,gbc);
            add(advancedPanel);
            //----------------------------------------------------------------------------------------
            //Get the list of available hardware
            populateHardware();
        }
        
        /** Constructs the panel with radio buttons.*/
        private JPanel createCalibrationPanel(){
            // The three buttons share one ButtonGroup, so at most one is selected. Standard is
            // preselected, so the group has a selection when toXml reads it.
            JPanel panel = new JPanel();
            panel.setLayout(new GridLayout(3,1,5,5));
            panel.setBorder(Constants.getBorder(1, "Advanced Calibration"));
            group_ = new ButtonGroup();
            JRadioButton radioButton = new JRadioButton("Standard two-step \n calibration");
            radioButton.setSelected(true);
            radioButton.setActionCommand(STANDARD_CALIBRATION);
            JRadioButton firstStep = new JRadioButton("Step One (reference sample)");
            firstStep.setActionCommand(FIRST_STEP_CALIBRATION);
            JRadioButton secondStep = new JRadioButton("Step Two (dark signal)");
            secondStep.setActionCommand(SECOND_STEP_CALIBRATION);
            group_.add(radioButton);
            group_.add(firstStep);
            group_.add(secondStep);
            panel.add(radioButton);
            panel.add(firstStep);
            panel.add(secondStep);
            return panel;
        }
        
        /** Builds the list of available hardware for the current capability type from
         * the hardware configuration. If the configuration cannot be loaded - uses the built-in names.
         */
        private void populateHardware(){
            // Capability 0 lists reflectometers, 1 lists ellipsometers, any other value lists both
            // with reflectometers first. The configuration is loaded at most once here; on failure
            // the user is warned and the built-in names are used instead.
            int capabilities = ConfigurationManager.instance().getCapabilityType();
            HdwConfigCntl ctrl = HdwConfigCntl.getInstance();
            boolean loaded = true;
            if(!ctrl.isXMLLoaded()){
                loaded = ctrl.loadProperties();
                if(!loaded){
                    String mess[] = new String[3];
                    mess[0] = "There was a problem loading and reading XML" ;
                    mess[1] = "Configuration file Hardware.xml";
                    mess[2] = "Please check log filoe for details";
                    Handler.instance().popMessage(mess, "Problem reading configuration", "warning");                      
                }
            }
            String[] names = null;
            String[] first = null;
            String[] second = null;            
            if(capabilities == 0){
                if(loaded){
                    List list = (List)ctrl.getProperty("reflectometers", null, 1);
                    // When the list loads but is empty, names stays null and the combo box ends up
                    // holding only "any".
                    if(list != null && !list.isEmpty()){
                        names = new String[list.size()];
                        list.toArray(names);
                    }
                }else{
                    names = REFLECTANCE_HDW;                    
                }
            }else if(capabilities == 1){
                if(loaded){
                    List list = (List)ctrl.getProperty("ellipsometers", null, 1);
                    if(list != null && !list.isEmpty()){
                        names = new String[list.size()];
                        list.toArray(names);
                    }
                }else{
                    names = ELLIPSOMETRY_HDW;                    
                }
            }else{   
                if(loaded){
                    List list = (List)ctrl.getProperty("reflectometers", null, 1);
                    if(list != null && !list.isEmpty()){                        
                        first = new String[list.size()];
                        list.toArray(first);
                    }else
                        first = new String[0];
                }else{
                    first = REFLECTANCE_HDW;                    
                }
                if(loaded){
                    List list = (List)ctrl.getProperty("ellipsometers", null, 1);
                    if(list != null && !list.isEmpty()){
                        second = new String[list.size()];
                        list.toArray(second);
                    }else
                        second = new String[0];
                }else{
                    second = ELLIPSOMETRY_HDW;                    
                }      
                // Concatenates the two arrays: two reflectometers and three ellipsometers give
                // five names, and the combo box then has six entries counting "any".
                names = new String[first.length + second.length];               
                System.arraycopy(first, 0, names, 0, first.length);
                System.arraycopy(second, 0, names, first.length, second.length);
            }
            //now populate corresponding combo-box
                DefaultComboBoxModel model = (DefaultComboBoxModel)cb_hardware.getModel();
                // "any" is added first; DefaultComboBoxModel selects the first element added to an
                // empty model, so it is the default choice.
                model.addElement("any");
                if(names != null)
                    for(int nx = 0; nx < names.length; nx++)
                        model.addElement(names[nx]);
        }
        
        /**
         * Builds the attributes element in the order hardware, calibration, no_filmstack,
         * advanced_calibration. An empty or missing hardware selection is written as "any", flags
         * as "true" or "false", and the step only when its command is not blank.
         */
        Element toXml(){
            Element attributes = new Element("attributes");
            String value = (String)cb_hardware.getSelectedItem();
            if(value == null || value.equals(""))
                value = "any";
            attributes.addContent(new Element("hardware").setText(value));
            value = String.valueOf(chb_calibration.isSelected());
            attributes.addContent(new Element("calibration").setText(value));
            value = String.valueOf(chb_hasNoFilmstack.isSelected());
            attributes.addContent(new Element("no_filmstack").setText(value));
            String actionCommand = group_.getSelection().getActionCommand();
            if(StringUtils.isNotBlank(actionCommand))
                attributes.addContent(new Element("advanced_calibration").setText(actionCommand));
            return attributes;
        }
        
        /**
         * Selects the first button whose action command equals the given text; with no match the
         * current selection is kept.
         */
        private void selectCalibrationStep(String command){            
            Enumeration enumeration = group_.getElements();
            while(enumeration.hasMoreElements()){
                JRadioButton radioB = (JRadioButton)enumeration.nextElement();
                if(radioB.getActionCommand().equals(command)){
                    radioB.setSelected(true);
                    break;
                }
            }
        }
        /** Loads attributes into interface */
        void loadAttributes(Element properties){
            // JComboBox ignores a name that is not in its list while the box is not editable, so
            // unknown hardware leaves the current choice.
            cb_hardware.setSelectedItem(properties.getChildTextTrim("hardware"));
            // The Boolean(String) constructor yields true only for "true" in any letter case; a
            // missing element gives null and so false.
            chb_calibration.setSelected(new Boolean(properties.getChildTextTrim("calibration")).booleanValue());
            // The advanced panel is shown or hidden here to follow the calibration box, matching
            // the check box listener.
            advancedPanel.setVisible(chb_calibration.isSelected());            
            chb_hasNoFilmstack.setSelected(new Boolean(properties.getChildTextTrim("no_filmstack")).booleanValue());
            // The calibration step is optional; without it the current radio selection is kept.
            Element temp = properties.getChild("advanced_calibration");
            if(temp != null){
                selectCalibrationStep(temp.getTextTrim());
            }
        }
    }
}
