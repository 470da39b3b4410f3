/*
 * Keeps one shared controller for the images shown in a tab control and files each image by name
 * in one of three stores: measurement maps, calculation results and standard images. Measurement
 * map names are grouped into calculation sets, where index 0 of each set's name array is the base
 * map. The tab-building methods wrap an image panel in a TabPanelImaging, add it as a tab and
 * register the image in the matching store. Queries on the selected tab cast it to TabPanel and
 * act only when its type is 0. Picking a pixel or ROI gathers points from the current image and
 * the other maps of its set, turns them into spectra and passes them to the companion.
 * registerTabPanel and setReference must be called first, since tabControl and companion start
 * null; most edits to maps, sets and active ROIs fire one of four property change names.
 */
package lordano.image;

import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.Parameter;
import lordano.ui.dialog.TFCompanion;
import lordano.utils.ElliSpectrumHelper;
import lordano.utils.ErrorMessageHelper;
import lordano.utils.Handler;
import lordano.utils.TFCTabcontrol;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;
import lordano.utils.parse.ImageDataExporter;
import lordano.utils.parse.LinescanWriter;

/**
 * This class is image review data control
 *
 */
public class ImageReviewCntl{
    
    /**
     * Used to log failures while picking points, exporting or shrinking, and to log the accepted
     * shrink factors.
     */
    private static Category logger = Category.getInstance("lordano.image.ImageReviewCntl");
     
    /**
     * Created lazily by instance() and set back to null by kill(), so the next instance() call
     * builds a fresh controller with empty stores.
     */
    private static ImageReviewCntl instance = null;
    
    /**
     * Property names passed to firePropertyChange. Every event carries "0" as the old value and
     * "1" as the new one, because PropertyChangeSupport drops an event whose old and new values
     * are equal and non-null; listeners must read the state back from this controller.
     */
    public static final String MES_MAP_LIST_CHANGED   = "mes_map_list_changed";
    public static final String LINK_MAP_LIST_CHANGED  = "link_map_list_changed";  
    public static final String CALCULATION_NAME_CHANGED  = "calc_name_changed";
    public static final String CALCULATION_ROI_CHANGED = "calc_roi_changed";
    
    /**
     * Codes returned by getImageType and accepted by getImageNames; each code selects one store: 0
     * measurementMaps, 1 resultImages, 2 standardImages. IMAGE_TYPES lists one label per code in
     * the same order.
     */
    public static final int MEASURED_DATA_IMAGE     = 0; 
    public static final int CALCULATED_DATA_IMAGE   = 1; 
    public static final int IMAGE_DATA_UNKNOWN      = 2; 
    public static final String [] IMAGE_TYPES       = {"Measured Data","Calculated Results", "Standard Image"}; 
    
    //DATA FIELDS
    ErrorMessageHelper errorHelper             = new ErrorMessageHelper();
    /**
     * Calculation set name to an array of ROI display names. getActiveRoiNames takes the part
     * before "-->", so each entry must contain that marker. Stays null until the first
     * setActiveROI call.
     */
    HashMap activeRois;
    /**
     * Measurement map name to ImagePlusEigen. registerMapMeasurement and renameMeasurement keep
     * each key equal to its image's title.
     */
    HashMap measurementMaps                    =  new HashMap(); // maps for measurement set
    /**
     * Calculation set name to a String array of measurement map names. Index 0 is the base map,
     * which addMesMap uses for the pixel check and as the ROI source.
     */
    HashMap calculationSets                    =  new HashMap(); // calcualtion sets to have map    
    /**
     * Created by the first addResultsDataPanel call, so code that reads it must allow for null.
     */
    HashMap resultImages;                                                                                  // simulated/calculated images
    /**
     * Created by the first non-measured addTabImagePanel call; it is null until then.
     */
    HashMap standardImages;
    /**
     * Set by registerTabPanel. Most methods check it for null; the tab-adding methods and
     * uniqueTabName use it directly.
     */
    TFCTabcontrol tabControl;
    /**
     * Set only through setCurerentImage and read by the point-picking methods. It can differ from
     * getCurrentImage(), which reads whatever tab is selected.
     */
    private ImagePlusEigen currentImage;    
    /**
     * Created by the first addPropertyChangeListener call; until then firePropertyChange returns
     * without doing anything.
     */
    private PropertyChangeSupport propertyChangeSupport;    
    /**
     * Name of the calculation set chosen through selectCalculation. removeCalculationSet resets it
     * to null when that set is removed.
     */
    private String selectedCalculation;
    /**
     * Receives the spectra built in convertDataPoint; it must be set through setReference before
     * any point is picked.
     */
    private TFCompanion companion;    
    private AOICalibration aoiCalibration;
    /**
     * Only stored and returned here; the AOI calibration object itself is held separately in
     * aoiCalibration.
     */
    private boolean useAOICalibration;
    CalculationConditionsFlags calculationFlags = new CalculationConditionsFlags();
    CalculationOptions calcOptions = new CalculationOptions();
    
    class CalculationConditionsFlags{
        boolean conditionsChecked;
        boolean conditionsValid;        
    }
    
    /**
     * Private, so callers must obtain the controller through instance().
     */
    private ImageReviewCntl(){
    }
    
    /**
     * This method returns singlton intance
     */
    public static ImageReviewCntl instance(){
        // Double-checked creation. The outer test skips locking once the instance exists. The lock
        // is the Class object, loaded once through loadClass and cached in imageReviewClass. The
        // inner test stops a second object from being built when two threads pass the outer test
        // together.
        if(instance == null){
            synchronized(imageReviewClass != null ? imageReviewClass : 
                            (imageReviewClass = loadClass("lordano.image.ImageReviewCntl"))){
                if(instance == null)
                    instance = new ImageReviewCntl();
            }
        }
        return instance;
    }
    
    /**
     * This method set referenct to caller 
     */
    public void setReference(TFCompanion comp){
        companion = comp;
    }
    
    /**
     * The tab titled like img is selected only when no image is displayed or the displayed one has
     * a different title, so selecting the same image twice does not switch tabs. Then img is
     * stored as the point-picking source.
     */
    public void setCurerentImage(ImagePlusEigen img){
        ImagePlusEigen curImg = getCurrentImage();
        if(curImg == null || !curImg.getTitle().equals(img.getTitle())){
            tabControl.setSelectedTab(img.getTitle());
        }
        currentImage = img;
    }
    /**
     * Leaves a third of the tab control's width and 150 pixels of its height for other parts of
     * the layout; a 900x700 control gives 600x550, and the width uses integer division.
     */
    public Dimension getImageMaxSize(){
        int width,height;
        Dimension dm = tabControl.getSize();
        width = dm.width - dm.width/3;
        height = dm.height - 150;
        return new Dimension(width,height);
    }  
    
    /**
     * Falls back to tab 0 when no tab is selected, so at least one tab must exist. The result is 5
     * pixels smaller on each side, for example 400x300 becomes 395x295.
     */
    public Dimension getTabComponentSize(){
        int tabId = tabControl.getSelectedIndex() > -1 ? tabControl.getSelectedIndex() : 0;
        Dimension dm = tabControl.getComponentAt(tabId).getSize();
        int width = dm.width, height = dm.height;
        width -= 5; height -=5;
        return new Dimension(width,height);
    } 
    
    public void setAOICalibration(AOICalibration aoi){
        aoiCalibration = aoi;
    }
    
    public AOICalibration getAOICalibration(){
        return aoiCalibration;
    }
    
    public boolean hasAOICalibration(){
        return aoiCalibration != null;
    }
    /**
     * The flag is only stored and read back by isAOICalibration.
     */
    public void setUseAOICalibration(boolean f){
        useAOICalibration = f;
    }
    public boolean isAOICalibration(){
        return useAOICalibration;
    }
    /**
     * This method collect images in a group using data flag
     * It won't collect images from selected tab 
     * @param groupId - id of group
     * @param dataType
     * @param tabcontrol
     */
    private ImagePlusEigen [] collectGroupImages(String groupId, int dataType, TFCTabcontrol tabcontrol){
        ImagePlusEigen [] imgs = null;
        // A null argument falls back to the registered tab control.
        tabcontrol =  tabcontrol != null ? tabcontrol : tabControl;
        // The selected tab is skipped so that the image a caller is exporting is not collected
        // twice; exportLinescan appends it at the end itself.
        int currentTabId = tabcontrol.getSelectedIndex();
        
        int nTabs = tabcontrol.getTabCount();
        for(int i=0;i<nTabs;++i){            
            if(i != currentTabId){
                Component comp = tabcontrol.getComponentAt(i);
                TabPanel panel = null;
                if(comp instanceof TabPanel)
                    panel = (TabPanel)comp;
                if(panel != null && panel.getType() == 0){ // check if panel type is image
                    ImagePlusEigen img = (ImagePlusEigen)((TabPanelImaging)panel).getMainImagePanel().getImagePlus();
                    String tmp = null;
                    // An image qualifies only when it has the requested data type and a
                    // PLOT_GROUP_ID property equal to groupId. tmp is assigned inside the
                    // condition and is compared only when it is non-null.
                    if(img.isDataType(dataType) && ((tmp = (String)img.getProperty(ImagePlusEigen.PLOT_GROUP_ID)) != null) &&
                            tmp.equals(groupId)){
                        // ArrayUtils.add turns a null array into a one-element array. If no tab
                        // matches, the method returns null, not an empty array.
                        imgs = (ImagePlusEigen [])ArrayUtils.add(imgs,img);
                    }
                }
            }
        }
        
        return imgs;
    }
    /**
     * Works like getCurrentImagePanel but on any tab control and returns the image itself. It
     * returns null when the selected tab is not an image tab.
     */
    private ImagePlusEigen getSelectedImage(TFCTabcontrol tabcontrol){
        ImagePlusEigen img = null;
        ImagePanel panel = null;
        tabcontrol =  tabcontrol != null ? tabcontrol : tabControl;        
        JComponent comp;        
        if(tabControl != null){
            comp = (JComponent)tabcontrol.getSelectedComponent();
            if(((TabPanel)comp).getType() == 0){ // check if panel type is image            
                panel = ((TabPanelImaging)comp).getMainImagePanel();                
            }
        }
        if(panel != null){
            img = (ImagePlusEigen)panel.getImagePlus();
        }
        return img;
    }
    /**
     * Reads the image of the selected tab in the registered control. It returns null when there is
     * no tab control, no selected tab, or the selected tab is not an image tab.
     */
    public ImagePlusEigen getCurrentImage(){
        ImagePlusEigen img = null;
        ImagePanel panel = getCurrentImagePanel();
        if(panel != null){
            img = (ImagePlusEigen)panel.getImagePlus();
        }
        return img;
    }
    public ImagePanel getCurrentImagePanel(){
        ImagePanel panel = null;
        JComponent comp;        
        if(tabControl != null){
            comp = (JComponent)tabControl.getSelectedComponent();
            // The null check covers an empty tab control, where getSelectedComponent yields null.
            if(comp != null && ((TabPanel)comp).getType() == 0){ // check if panel type is image            
                panel = ((TabPanelImaging)comp).getMainImagePanel();
            }
        }
        return panel;
    }
    /**
     * Returns the visible part of the selected image tab's viewport, or null when the selected tab
     * holds no image.
     */
    public Rectangle getCurrentImageBounds(){
        Rectangle rect = null;
        JComponent comp;        
        if(tabControl != null){
            comp = (JComponent)tabControl.getSelectedComponent();
            if(((TabPanel)comp).getType() == 0){ // check if panel type is image            
                rect = ((TabPanelImaging)comp).getViewport().getViewRect();
                //this is precaution to avoid returning too wide viewport
                //that could happen if only one scrolbar is showing vertical for example
                Dimension dm = ((TabPanelImaging)comp).getCompositePanel().getImagePanel().getCanvas().getPreferredSize();
                // Only the width is clamped: a 800 pixel wide view over a canvas that prefers 600
                // pixels gives a 600 wide rectangle, and the height is kept as it is.
                if(dm.width  < rect.width)
                    rect.width = dm.width;
            }
        }
        return rect;
    }

    /**
     * Scrolls the selected image tab's viewport so that rect comes into view; for other tab types
     * nothing happens.
     */
    public void moveToVisible(Rectangle rect){
        JComponent comp;        
        if(tabControl != null){
            comp = (JComponent)tabControl.getSelectedComponent();
            if(((TabPanel)comp).getType() == 0){ // check if panel type is image            
                ((TabPanelImaging)comp).getViewport().scrollRectToVisible(rect);
            }
        }
    }

    /**
     * Refreshes the composite panel, if there is one, with a zoom-in at 0,0, then the image panel,
     * then revalidates the whole tab. The selected tab must hold an image, since impanel is used
     * without a null check.
     */
    public void refreshImage(){
        if(hasCompositePanel()){ 
            CompositeImagePanel comppanel = getCompositePanel();
            comppanel.updatePanel(0,0,"zoom-in");
            comppanel.repaint();
        }
        ImagePanel impanel = getCurrentImagePanel();
        impanel.updateImagePanel();
        updateSelectedTab();
    }

    /**
     * True only when the selected tab is an image tab that holds a composite panel.
     */
    public boolean hasCompositePanel(){
        boolean hasComp = false;
        JComponent comp;        
        if(tabControl != null){
            comp = (JComponent)tabControl.getSelectedComponent();
            if(((TabPanel)comp).getType() == 0){ // check if panel type is image            
                hasComp = ((TabPanelImaging)comp).hasCompositePanel();
            }
        }
        return hasComp;                
    }

    /**
     * Returns null when the selected tab is not an image tab.
     */
    public CompositeImagePanel getCompositePanel(){
        CompositeImagePanel comppanel = null;
        JComponent comp;        
        if(tabControl != null){
            comp = (JComponent)tabControl.getSelectedComponent();
            if(((TabPanel)comp).getType() == 0){ // check if panel type is image            
                comppanel = ((TabPanelImaging)comp).getCompositePanel();
            }
        }

        return comppanel;
    }

    /**
     * Non-image tabs get the plain tab size. Image tabs let TabPanelImaging work out the free
     * viewport space from that size. The result is null only when no tab control is registered.
     */
    public Dimension getAvailableImageViewportSize(){
        JComponent comp;        
        Dimension dim = null;
        if(tabControl != null){
            comp = (JComponent)tabControl.getSelectedComponent();
            if(((TabPanel)comp).getType() == 0){ // check if panel type is image            
                dim = ((TabPanelImaging)comp).getAvailableViewportSize(getTabComponentSize());
            }else{
                dim = getTabComponentSize();
            }
        }
        return dim;
    }
    /**
     * This method returns type of the currently active tab
     * @return int
     */
    public int getCurrentPanelType(){
        int type = -1;
        JComponent comp;        
        if(tabControl != null){
            comp = (JComponent)tabControl.getSelectedComponent();
            if(comp != null)
                type = ((TabPanel)comp).getType();
        }
        return type;        
    }
    
    /**
     * Switches the view of the selected image tab; other tab types are ignored.
     */
    public void toogleImagePanelView(){
        JComponent comp;        
        if(tabControl != null){
            comp = (JComponent)tabControl.getSelectedComponent();
            if(((TabPanel)comp).getType() == 0){ // check if panel type is image            
                ((TabPanelImaging)comp).toggleView();
            }
        }
    }
    
    /**
     * The zoom reaches the panel only when the selected tab is an image tab and its panel 0 is a
     * CompositeImagePanel. The add methods put the composite panel first for this reason. The tab
     * is revalidated and repainted in every case.
     */
    public void updateCurrentPanel(int zoomX,int zoomY,String ZoomType ){
        JComponent comp;        
        if(tabControl != null){
            comp = (JComponent)tabControl.getSelectedComponent();
            if(((TabPanel)comp).getType() == 0){ // check if panel type is image            
                JComponent panel = ((TabPanel)comp).getPanel(0);
                if(panel instanceof CompositeImagePanel)
                    ((CompositeImagePanel)panel).updatePanel(zoomX,zoomY,ZoomType);
            }
            comp.validate();
            comp.repaint();
        }
    }
    /**
     * updateUI re-applies the look and feel to the selected tab before it is repainted.
     */
    public void updateSelectedTab(){
        JComponent comp;        
        if(tabControl != null){
            comp = (JComponent)tabControl.getSelectedComponent();
            if(comp != null){
                comp.validate();
                comp.updateUI();
                comp.repaint();
            }       
        }
    }
    /**
     * Must be called before any method that adds tabs, picks names or reads the selected tab.
     */
    public void registerTabPanel(TFCTabcontrol tabControl){
        this.tabControl = tabControl;
    }

    /**
     * This method adds panel for simulation/calculation result images
     * The image is added to result images storage
     * @param ImagePanel panel
     * @param String name
     * @return int index to the added tab 
     */
    public int addResultsDataPanel(ImagePanel panel,String name ){
        // If the name is cancelled or blank, the selected index, or 0, is returned and no tab is
        // added, so the caller cannot tell the two cases apart from the value.
        int tabIndex = tabControl.getSelectedIndex();
        tabIndex = tabIndex != -1 ? tabIndex : 0;
        // May open input dialogs until the user gives a free name or cancels.
        String tabName = uniqueTabName(name);
        if(StringUtils.isNotBlank(tabName)){            
            if(resultImages == null)
                resultImages = new HashMap();
            // The image is stored under the final tab name, so the tab title and the resultImages
            // key match.
            resultImages.put(tabName,panel.getImagePlus());
            TabPanelImaging tab = new TabPanelImaging(tabName);
            CompositeImagePanel compositePanel = new CompositeImagePanel(panel);
            tab.addPanel(compositePanel);
            panel.setContainerReference(tab);
            tabIndex = tabControl.addTab(tabName,tab);
        }
        return tabIndex;
    }

    /**
     * This method adds image panel as measurement image 
     */
    public int addMeasurementImagePanel(ImagePanel panel,String name, String path ){
        int tabIndex = tabControl.getSelectedIndex();
        tabIndex = tabIndex != -1 ? tabIndex : 0;
        String tabName = uniqueTabName(name);
        if(StringUtils.isNotBlank(tabName)){ 
            tabIndex = addTabImagePanel(panel,tabName,path,true);
            registerMapMeasurement(tabName,(ImagePlusEigen)panel.getImagePlus());
        }

        return tabIndex;
    }

    /**
     * This method creates all images associated with image panel and add it to tab
     * This container is origialliy designed for measurement images
     */
    private int addTabImagePanel(ImagePanel panel, String tabName, String path, boolean measured){
        // Callers pass a name already made unique; the selected index, or 0, is returned when that
        // name is blank.
        int tabId = tabControl.getSelectedIndex();
        tabId = tabId != -1 ? tabId : 0;
        if(StringUtils.isNotBlank(tabName)){
            TabPanelImaging tab = new TabPanelImaging(tabName);
            if(!StringUtils.isEmpty(path))
                tab.setFileLocation(path);
            // The tab reference is set before the panel is wrapped, so the composite panel sees
            // its container.
            panel.setContainerReference(tab);
            CompositeImagePanel compositePanel = new CompositeImagePanel(panel);
            // The composite panel goes in as panel 0 and the ROI manager second, which is the
            // order updateCurrentPanel relies on when it reads getPanel(0).
            tab.addPanel(compositePanel);
            tabId = tabControl.addTab(tabName,tab);        
            ImagePlusEigen img = (ImagePlusEigen)panel.getImagePlus();
            RoiManagerEigen roiMgr = new RoiManagerEigen(img);        
            tab.addPanel(roiMgr);
            // Only non-measured images are stored here. Measured ones are registered by
            // addMeasurementImagePanel after this call returns.
            if(!measured){
                if(standardImages == null)
                    standardImages = new HashMap();
                standardImages.put(tabName,img); 
            }
        }
        return tabId;
    }

    /**
     * This method simply adds image with image location into tab
     * If the image is of measured type it will be addedd as fully functional 
     * measured data image using class - TabPanelImaging and added to measurement
     * maps
     * If the image is not measured it will be added to Tab with panel
     */
    public int addGenericImagePanel(ImagePanel panel,String name, String path ){
        // Measurement images take the full measurement path, which picks the unique name itself.
        // Other images get their unique name here and land in standardImages through
        // addTabImagePanel with measured set to false.
        int tabId;
        ImagePlusEigen img = (ImagePlusEigen)panel.getImagePlus();            
        tabId = img.isDataType(ImagePlusEigen.MEASUREMENT_DATA) ? 
                        addMeasurementImagePanel(panel,name,path ) :
                        addTabImagePanel(panel,uniqueTabName(name),path,false);            
        return tabId;
    }

    /**
     * This method addsnon-data panel to main tab container
     */
    public int addNonDataImagePanel(ImagePanel panel, String name){
        // Adds a tab that is not registered in any of the three stores, so getImage and
        // getImageType do not see it.
        int tabIndex = tabControl.getSelectedIndex();
        tabIndex = tabIndex != -1 ? tabIndex : 0;
        JComponent currentComponent;
        Dimension dim;
        JScrollPane scrollPane = null;
        String tabName = uniqueTabName(name);
        if(StringUtils.isNotBlank(tabName)){
            TabPanelImaging tab = new TabPanelImaging(tabName);
            // When tabs already exist, the panel is put in a scroll pane sized like the selected
            // tab, or like tab 0 if none is selected. Its preferred size is cleared first. With no
            // tabs, the panel is added directly.
            if(tabControl.getTabCount() > 0){
                currentComponent = (JComponent)tabControl.getSelectedComponent();
                if(currentComponent == null)
                    currentComponent = (JComponent)tabControl.getComponentAt(0);
                dim = currentComponent.getSize();
                panel.setPreferredSize(null);
                scrollPane = Handler.instance().createScrolledComponent(dim.width,dim.height,panel,"");
            }
            panel.setContainerReference(tab);
            if(scrollPane == null)
                tab.addPanel(panel);
            else
                tab.addPanel(scrollPane);

            tabIndex = tabControl.addTab(tabName,tab);
        }
        return tabIndex;        
    }

    /**
     * This method adds duplicate of the image 
     * to tab container
     */
    public int addDuplicateImage(ImagePlusEigen image){
        // A failed duplication shows a warning and returns -1. The copy gets a new tab but is not
        // placed in any store.
        ImageDuplicator duplicator = new ImageDuplicator();
        ImagePlusEigen img = duplicator.duplicate(image);
        int tabIndex = -1;
        if(img == null){
            Handler.instance().popMessage(new String[]{"There was a problem duplicating the image",
                            "Please check log file for details"},"Problem duplicating","warning");
            return tabIndex;
        }        
        // The unique name starts from the source image's title, so the user is asked for a new
        // name whenever that title is still open as a tab.
        String name = uniqueTabName(image.getTitle());
        if(StringUtils.isNotBlank(name)){
            TabPanel tab = new TabPanelImaging(name);
            ImagePanel panel = img.getImagePanel();
            panel.setContainerReference(tab);
            // Linescan plots are shown in a scroll pane sized to the source image, with its
            // IMAGE_LOCATION or "" as the path. Other images get a composite panel plus a ROI
            // manager, like measurement tabs.
            if(image.isDataType(ImagePlusEigen.LINESCAN_CALC_PLOT)){
                String path = (String)image.getProperty(ImagePlusEigen.IMAGE_LOCATION);
                if(path == null)
                    path = "";
                panel.setPreferredSize(null);
                tab.addPanel(Handler.instance().createScrolledComponent(image.getWidth(),image.getHeight(),panel,path));
            }else{
                tab.addPanel(new CompositeImagePanel(panel));
                RoiManagerEigen manager = new RoiManagerEigen(img);
                tab.addPanel(manager);
            }        
            panel.setContainerReference(tab);        
            tabIndex = tabControl.addTab(name,tab);                    
        }
        return tabIndex;
    } 


    /**
     * This method change tab name
     * It will aslo check all maps and imageds to update if selected mape 
     * is in any
     *
     */
    public String changeTabName(String name){

        String currentName;
        String tabName = "";
        // Works on the selected tab only. It returns "" when no tab is selected and a blank string
        // when the user cancels the naming dialog.
        int tabIndex = tabControl.getSelectedIndex();
        if(tabIndex != -1){
            currentName = tabControl.getTitleAt(tabIndex);            
            tabName = uniqueTabName(name);
            if(StringUtils.isNotBlank(tabName)){
                tabControl.setTitleAt(tabIndex,tabName);
                // Only the measurement store is renamed here. renameMeasurement also rewrites the
                // old name in every calculation set that holds it.
                if(!measurementMaps.isEmpty() && measurementMaps.containsKey(currentName))
                    renameMeasurement(currentName,tabName);
            }
        }
        return tabName;
    }

    /**
     * A blank name first triggers a prompt. With no tabs open, any name is returned unchecked.
     * Otherwise the user is asked again while the title is taken; for example, with "A" open,
     * entering "A" prompts again and "B" is returned. A blank answer ends the loop and is
     * returned, which callers treat as cancel.
     */
    String uniqueTabName(String name){
        String tabName = name;
        int tabs = tabControl.getTabCount();
        if(StringUtils.isBlank(name)){
            tabName = name = Handler.instance().popInputDialog(new String [] {"Please select a name"},"New Image");
        }
        if(tabs == 0)
            return tabName;
        String [] message = new String[2];
        message[1] = "Please select another name";
        while(tabControl.hasTitle(tabName)){
            message[0] = "Selected tab name:"+name+" is not unique";
            tabName = Handler.instance().popInputDialog(message, name);
            if(StringUtils.isBlank(tabName)){
                message[0] = "Tab name "+tabName+"is invalid - operation is cancelled";
                break;
            }
        }
        return tabName;
    }

    /**
     * Stops every registered task frame and drops the instance. The stores and listeners go with
     * the old object.
     */
    public static void kill(){
        TaskFramesRegistry.removeAndStopAll();
        instance = null;
    }

    //--- methods for picking up data ----

    /**
     * This method converts selected pixel to array of data
     * It also check if other active images are available and are included in calcualtion set
     * Is such it includes data points from acitve imges
     */
    public void convertDataPoint(int x, int y,Roi roi){
        // Reads the currentImage field, so setCurerentImage must have been called. For title
        // "map1" the label becomes "map1_r1" for a ROI named "r1", "map1_roi" for an unnamed ROI,
        // and "map1_10:20" for pixel 10,20. Any exception is only logged.
        ElliPt [] data = null;
        try{
            String prefix = currentImage.getTitle();
            String suffix;
            if(roi != null){
                data = collectRoiPoints(roi);
                if(roi.getName() != null)
                    suffix = prefix+"_"+roi.getName();
                else
                    suffix = prefix+"_roi";            
            }else{
                data = collectPoints(x,y);
                suffix = prefix+"_"+String.valueOf(x)+":"+String.valueOf(y);
            }

            if(data != null){
                ElliSpectrumHelper helper = new ElliSpectrumHelper(data);            
                ElliSpectrum[] spectrums = helper.collectSpectrum();
                if(spectrums != null)
                    companion.setSpectrum(spectrums,suffix);
                // The companion is brought to the front even when no spectra were produced.
                companion.toFront();                    
            }
        }catch(Exception ex){
            logger.error("Problem picking the point or converting data",ex);
        }
    }

    /**
     * Builds one point per image from the ROI's mean value, placed at the centre of the ROI
     * bounds. Bounds x=10, width=5 give x=12 by integer division. The current image comes first,
     * then the linked images.
     */
    private ElliPt [] collectRoiPoints(Roi roi){
        ElliPt [] pts = new ElliPt[1];
        float avg = (float)roi.getStatistics().mean;
        Rectangle rec = roi.getBounds();
        int x,y;
        x = rec.x + rec.width /2; // center of the roi bounds
        y = rec.y + rec.height /2;
        pts[0] = currentImage.makeMeasPt(avg,x,y);

        String name = currentImage.getTitle();
        ImagePlusEigen [] imgs = null;
        imgs = getOtherLinkedImages(name);
        if(imgs != null){
            for(int i=0;i<imgs.length;++i){
                // A clone is used for each linked image, so the caller's ROI stays attached to the
                // current image while the mean is measured on the linked image's pixels.
                Roi tmp = (Roi)roi.clone();
                tmp.setImage(imgs[i]);
                avg = (float)tmp.getStatistics().mean;
                pts = (ElliPt [])ArrayUtils.add(pts,imgs[i].makeMeasPt(avg,x,y));
            }
        }
        return pts;
    }
    /**
     * Same order as collectRoiPoints: the current image's point first, then the point at the same
     * pixel of each linked map.
     */
    private ElliPt [] collectPoints(int x, int y){
        ElliPt [] pts = new ElliPt[1];
        pts[0] = currentImage.getMeasPt(x,y);

        String name = currentImage.getTitle();
        ImagePlusEigen [] imgs = null;
        imgs = getOtherLinkedImages(name);
        if(imgs != null){
            for(int i=0;i<imgs.length;++i){
                pts = (ElliPt [])ArrayUtils.add(pts,imgs[i].getMeasPt(x,y));
            }
        }
        return pts; 
    }
    /**
     * The selected calculation set wins when it contains the image and holds more than one map.
     * Otherwise the first set found by belongToMesSet is used. Every other map of that set is
     * returned, in set order, as measurementMaps.get yields it. The result is null when the image
     * is in no set or its set has one map.
     */
    private ImagePlusEigen [] getOtherLinkedImages(String imageName){
        String calcSetName = null;
        if(!StringUtils.isEmpty(selectedCalculation)){
            String [] mapNames = (String [])calculationSets.get(selectedCalculation);
            if(mapNames != null && mapNames.length > 1 && UtilsLeo.containString(mapNames,imageName) != -1){
                calcSetName = selectedCalculation;
            }
        }
        ImagePlusEigen [] imgs = null;
        if(calcSetName == null)
            calcSetName = belongToMesSet(imageName);
        if(calcSetName != null){
            String [] mapNames = (String [])calculationSets.get(calcSetName);
            if(mapNames != null && mapNames.length > 1){
                for(int i=0;i<mapNames.length;++i){
                    if(!mapNames[i].equals(imageName)){
                        imgs = (ImagePlusEigen [])ArrayUtils.add(imgs,(ImagePlusEigen)measurementMaps.get(mapNames[i]));
                    }
                }
            }
        }
        return imgs;
    }
    /**
     * A non-empty array replaces the set's active list, and a null or empty array removes it. The
     * event is fired only when calcName is the selected set, and calcName must not be null because
     * equals is called on it.
     */
    public void setActiveROI(String calcName, String [] rois){
        if(activeRois == null)
            activeRois = new HashMap();
        if(rois != null &&  rois.length != 0){
            activeRois.put(calcName,rois);
            if(calcName.equals(selectedCalculation))
                firePropertyChange(CALCULATION_ROI_CHANGED,"0","1");
        }else if(activeRois.containsKey(calcName)){
            activeRois.remove(calcName);
            if(calcName.equals(selectedCalculation))
                firePropertyChange(CALCULATION_ROI_CHANGED,"0","1");
        }
    }


    /**
     * This method return for specified calculation active display names of ROI 
     */
    public String [] getActiveRoiDisplayNames(String calcName){
        String [] rois = null;
        if(activeRois != null && activeRois.containsKey(calcName)){
            rois = (String [])activeRois.get(calcName);
        }
        return rois;
    }

    /**
     * Strips each display name at "-->", so "roi1-->film" becomes "roi1". The result has the same
     * order and length as the stored display names, which removeRoiFromImage relies on. An entry
     * without the marker makes substring(0,-1) throw.
     */
    public String [] getActiveRoiNames(String calcName){
        String [] rois = null;
        if(activeRois != null && activeRois.containsKey(calcName)){
            String [] dispNames = (String [])activeRois.get(calcName);
            if(dispNames != null && dispNames.length != 0 ){
                rois = new String[dispNames.length];
                for(int i=0;i<rois.length;++i){
                    rois[i] = dispNames[i].substring(0,dispNames[i].indexOf("-->"));
                }                    
            }            
        }
        return rois;
    }

    /**
     * This method select active calcuation set
     */
    public void selectCalculation(String calcName){
        if(!calculationSets.isEmpty() && calculationSets.containsKey(calcName)){            
            if(selectedCalculation == null || !selectedCalculation.equals(calcName)){
                selectedCalculation = calcName;
                firePropertyChange(CALCULATION_NAME_CHANGED,"0","1");
            }
        }else{
            Handler.instance().popMessage(new String[] {"Calculation node: "+calcName+" is not found"},"Invalid name","warning");
        }
    }

    /**
     * Returns selected calculation name for map/image review view ( browser ) 
     */
    public String getSelectedCalculation(){
        return selectedCalculation;
    }
    
    /**
     * Control utils
     */

    public boolean hasErrorMessage(){
        // The set operations queue their reasons for failure in errorHelper; callers read them
        // after a false result.
        return errorHelper.hasMessage();
    }

    public String [] getErrorMessage(){
        return errorHelper.getErrorMessage();
    }

    //------ methods for editing maps and images ---

    private boolean renameMeasurement(String oldName, String newName){
        boolean success = false;
        if(measurementMaps != null && measurementMaps.containsKey(oldName)){
            ImagePlusEigen img = (ImagePlusEigen)measurementMaps.remove(oldName);
            img.setTitle(newName);
            measurementMaps.put(newName,img);
            firePropertyChange(MES_MAP_LIST_CHANGED,"0","1");
            String setName;
            if((setName = belongToMesSet(oldName)) != null){
                String [] mapNames;
                Set setSet = calculationSets.keySet();
                for(Iterator i = setSet.iterator();i.hasNext();){
                    setName = (String)i.next();
                    mapNames = (String [])calculationSets.get(setName);
                    int id = -1;
                    if((id = UtilsLeo.containString(mapNames, oldName)) != -1)
                        mapNames[id] = newName;
                }
                firePropertyChange(LINK_MAP_LIST_CHANGED,"0","1");
            }
            success = true;
        }
        return success;
    }

    /**
     * This method register map with measurement system
     * Assigns map name to this map and adds map to privious storage for mapps
     */
    public boolean registerMapMeasurement(String mapName,ImagePlusEigen img){
        if(measurementMaps.containsKey(mapName)){
            Handler.instance().popMessage(new String[]{"Measurement: "+mapName+" is already registed","Each measurement has to have unique name"},"Duplicate name","warning");
            return false;
        }   else{
            measurementMaps.put(mapName,img);
            img.setTitle(mapName);
            firePropertyChange(MES_MAP_LIST_CHANGED,"0","1");
            return true;
        }
    }

    /**
     * True when the name is in any of the three stores, not only in the measurement store.
     */
    public boolean isRegisteredMeasurement(String name){
        return getImageType(name) != -1 ? true : false;
    }

    /**
     * Returns false for measurement maps and unknown names, which lets unregisterMap go on to the
     * measurement path.
     */
    private boolean removeResultOrStandardImage(String name){
        boolean success = false;
        int type = getImageType(name);
        if(type != -1 && type != MEASURED_DATA_IMAGE){
            if(type == CALCULATED_DATA_IMAGE && resultImages.containsKey(name)){
                resultImages.remove(name);
                success = true;
            }else if(type == IMAGE_DATA_UNKNOWN && standardImages.containsKey(name)){
                standardImages.remove(name);
                success = true;
            }
        }
        return success;
    }

    /**
     * This method unregister specified map for measurement
     * In case name of map is not in storage
     * It does nothinig
     * It include checks for selected map against calculation set
     * if it belong to what set and removes it from set if it is
     * @param String mapName
     * @return frag describing was with operation
     */
    public boolean unregisterMap(String mapName){
        boolean success = true;
        if(removeResultOrStandardImage(mapName)){
            return success;
        }
        if(measurementMaps.containsKey(mapName)){
            String calcSetName = belongToMesSet(mapName);
            if(calcSetName != null)
                success = removeMesMap(calcSetName,mapName);
            if(success){
                measurementMaps.remove(mapName);
            }else{// ask user if it should be removed anyway
                String [] message = null;
                if(hasErrorMessage())
                    message = getErrorMessage();
                if(message != null){
                    message = (String [])ArrayUtils.add(message,0,"There was a problem removing: "+mapName+" from "+calcSetName +" set");
                    message = (String [])ArrayUtils.add(message,0,"Proceeding with removing the map may create data inconsistency");
                }else{
                    message = new String[] {"There was a problem removing: "+mapName+" from "+calcSetName +" set",
                                            "Proceeding with removing the map may create data inconsistency"};
                }
                String [] options = new String[] {"Remove Anyway","Cancel"};        
                if(Handler.instance().popOptionDialog(message,"Problem removing from the Set","warning",options,options[1]) == 1)
                    success = false;
                else{
                    measurementMaps.remove(mapName);
                }
            }
        }
        return success;
    }

    /**
     * This method return true if control has measurement maps 
     * or calucation maps 
     */
    public boolean hasImages(){
        if(measurementMaps != null && !measurementMaps.isEmpty())
            return true;
        if(resultImages != null && !resultImages.isEmpty())
            return true;
        if(standardImages != null && !standardImages.isEmpty())
            return true;
        return false;
    }
    /**
     * This method return ImagPluEigen reference for specified registered name   
     * If name is invalid of absent return null
     */
    public ImagePlusEigen getMap(String mapName){
        ImagePlusEigen img = null;
        if(measurementMaps != null && !measurementMaps.isEmpty())
            img = (ImagePlusEigen)measurementMaps.get(mapName);
        return img;
    }

    /**
     * this mehtod checks if map belong to any calcualtion set
     * @return String name of calcuation set that map belong to
     * @retun null if map does not belong to any set
     */
    public String belongToMesSet(String mapName){
        String calcSetName = null;
        if(calculationSets != null && !calculationSets.isEmpty()){
            String [] mapList;
            Set calcSetNames = calculationSets.keySet();
            for(Iterator i = calcSetNames.iterator();i.hasNext();){
                calcSetName = (String)i.next();
                mapList = (String [])calculationSets.get(calcSetName);
                if(UtilsLeo.containString(mapList,mapName) != -1){
                    break;
                }                        
                calcSetName = null;
            }
        }
        return calcSetName;
    }
    /**
     * This method returns image for map name 
     */
    public ImagePlusEigen getImage(String imgName){
        ImagePlusEigen img = null;
        if(measurementMaps != null && !measurementMaps.isEmpty() && measurementMaps.containsKey(imgName))
            img = (ImagePlusEigen)measurementMaps.get(imgName);
        else if(resultImages != null && !resultImages.isEmpty() && resultImages.containsKey(imgName))
            img = (ImagePlusEigen)resultImages.get(imgName);
        else if(standardImages != null && !standardImages.isEmpty() && standardImages.containsKey(imgName))
            img = (ImagePlusEigen)standardImages.get(imgName);
        return img;
    }

    /**
     * This method returnd type of image 
     * It can be measurement - calculation output or other
     * @param String imgName - image name
     */
    public int getImageType(String imgName){
        int type = -1;
        if(StringUtils.isNotBlank(imgName)){
            if(measurementMaps != null && !measurementMaps.isEmpty() && measurementMaps.containsKey(imgName))
                type = MEASURED_DATA_IMAGE;
            else if(resultImages != null && !resultImages.isEmpty() && resultImages.containsKey(imgName))
                type = CALCULATED_DATA_IMAGE;
            else if(standardImages != null && !standardImages.isEmpty() && standardImages.containsKey(imgName))
                type = IMAGE_DATA_UNKNOWN;        
        }
        return type;        
    }

    /**
     * Concatenates measurement, result and standard names in that order, each group in HashMap
     * order. The result is null when all three are empty.
     */
    public String [] getAllImageNames(){
        String [] names,allNames = null;
        names = getImageNames(MEASURED_DATA_IMAGE);
        if(names != null){
            allNames = (String [])ArrayUtils.addAll(allNames,names);
        }
        names = getImageNames(CALCULATED_DATA_IMAGE);
        if(names != null){
            allNames = (String [])ArrayUtils.addAll(allNames,names);
        }
        names = getImageNames(IMAGE_DATA_UNKNOWN);
        if(names != null){
            allNames = (String [])ArrayUtils.addAll(allNames,names);
        }
        return allNames;
    }
    /**
     * Returns null for an unknown type code and for an empty or not yet created store.
     */
    public String [] getImageNames(int type){
        String [] mapNames = null;
        HashMap map = null;
        switch(type){
           case MEASURED_DATA_IMAGE:
               map = measurementMaps;
               break;
           case CALCULATED_DATA_IMAGE:
               map = resultImages;
               break;
           case IMAGE_DATA_UNKNOWN:
               map = standardImages;
               break;
           default:
               break;
        }
        if(map != null && !map.isEmpty()){
            mapNames = new String[map.size()];
            map.keySet().toArray(mapNames);
        }
        return mapNames;
    }
    /**
     * This method return list of all created measurement maps
     * It look to measurements storage and if nothing has collects names
     * of all maps 
     * If there are no images on input 
     * @return null
     */
    public String [] getAllMeasMapNames(){
        String [] mapNames = null;
        if(!measurementMaps.isEmpty()){
            mapNames = new String[measurementMaps.size()];
            measurementMaps.keySet().toArray(mapNames);
        }
        return mapNames;
    }
    /**
     * This method create calculation set 
     * and assign m it initial ( like base measurement )
     * I there is such a mape it has to be added 
     * @return boolean
     */
    public  boolean createCalculationSet(String setName, String initMapName){
        boolean success = true;
        if(!calculationSets.isEmpty() && calculationSets.containsKey(setName)){
            errorHelper.addErrorMessage("Measurement: "+setName+" already exist");
            errorHelper.addErrorMessage("Please remove it first and try again");
            success = false;
        }        
        if(measurementMaps.isEmpty() || !measurementMaps.containsKey(initMapName)){
            errorHelper.addErrorMessage("Cannot find Map "+initMapName);
            success = false;
        }
        if(success ){
            String [] mapNames = new String[1];
            mapNames[0] = initMapName;
            calculationSets.put(setName,mapNames);
            firePropertyChange(LINK_MAP_LIST_CHANGED,"0","1");
        }
        return success;
    }
    /**
     * Also drops the set's active ROI list and clears the selection when this set was selected.
     * Unknown names are ignored without any event.
     */
    public void removeCalculationSet(String calcName){
        if(!calculationSets.isEmpty() && calculationSets.containsKey(calcName)){
            calculationSets.remove(calcName);
            // remove also active ROI list 
            if(activeRois != null && activeRois.containsKey(calcName))
                activeRois.remove(calcName);
            if(selectedCalculation != null && selectedCalculation.equals(calcName))
                selectedCalculation = null;
            firePropertyChange(LINK_MAP_LIST_CHANGED,"0","1");
        }
    }
    
    /**
     * Returns null and shows a warning when no valid set is selected. Otherwise it returns each
     * distinct wavelength, by equals, in the order of the set's maps, skipping names not in
     * measurementMaps.
     */
    public List getAllWavelengths(){
        List wls = null;
        if(selectedCalculation == null || !calculationSets.containsKey(selectedCalculation)){
            Handler.instance().popMessage(new String[]{"No Calculation Set is selected",
                                "Please select Calculation Set and try again"},"No calculation","warning");
            return wls;
        }
        String [] mapNames = (String [])calculationSets.get(selectedCalculation);
        if(mapNames != null && mapNames.length != 0){
            wls = new ArrayList();
            for(int i=0;i<mapNames.length;++i){
                ImagePlusEigen img = (ImagePlusEigen)measurementMaps.get(mapNames[i]);
                if(img == null)
                    continue;
                Wavelength wl = img.getAttributes().getWavelength();
                if(!wls.contains(wl)){
                    wls.add(wl);
                }
            }
        }
        return wls;
    }
    /**
     * Returns the live map itself, so changes made by a caller alter the controller's sets
     * directly.
     */
    public Map getLinkMap(){
        return calculationSets;
    }
    /**
     * This method return all calcualiton sets in control panel 
     * In case if there are no sets is returns null
     */
    public String [] getAllCalculationSets(){
        String [] calcSets = null;
        if(!calculationSets.isEmpty()){
            Set calcSetNames = calculationSets.keySet();
            calcSets = new String[calcSetNames.size()];
            calcSetNames.toArray(calcSets);
        }
        return calcSets;
    }
    /**
     * This method returns all linked measurement under calculaiton set 
     * It returns also base measurment which is first in list
     */
    public ImagePlusEigen [] getLinkedMeasurement(String calculationName ){
        ImagePlusEigen [] selectedImgs = null;
        if(!calculationSets.isEmpty() && calculationSets.containsKey(calculationName)){
            String [] mapNames = (String [])calculationSets.get(calculationName);
            selectedImgs = new ImagePlusEigen[mapNames.length];
            for(int i=0;i<mapNames.length;++i){
                selectedImgs[i] = (ImagePlusEigen)measurementMaps.get(mapNames[i]); // get image object
            }
        }
        return selectedImgs;
    }
    /**
     * This mehtod checks that all images in list have the same angle
     * If angle is not uniform it will return null
     */
    private String getCommonAngle(ImagePlusEigen [] imgs){
        String angle = "Angle";
        if(imgs.length > 1){
            for(int i=1;i<imgs.length;++i){
                if(!imgs[i].getAttributes().getAngle().equals(imgs[0].getAttributes().getAngle())){
                    angle = null;
                    break;
                }                
            }
        } 
        return angle;
    }
    
    /** 
     * This method return fixed parameter for calculation set( linked images )
     * List of images is checked for uniform angle parameter first 
     * if it is uniformed fixed parameter of first image is returned
     * and the same parameter is set to all other linked images.
     * If no uniformity in angle then null is returned.
     */
    public Parameter getCalcSetFixedParameter(String calculationName){
        Parameter param = null;
        ImagePlusEigen [] mesImages = getLinkedMeasurement(calculationName);
        if(mesImages != null){
            String angle = getCommonAngle(mesImages);
            if(angle != null){
                param = mesImages[0].getAttributes().getFixedParameter();
            }
            if(mesImages.length > 1){
                for(int i=1;i < mesImages.length;++i){
                    mesImages[i].getAttributes().setFixedParameter(param);
                }

            }
        }
        return param;
    }
    
    /**
     * For an unknown set, the first check queues a message but does not return. The null lookup
     * then queues a second message and returns false. The removed map's fixed parameter is
     * cleared. This method fires no event, so callers must announce the change.
     */
    public boolean removeMesMap(String calcName, String mapName){
        boolean success = true;
        if(calculationSets.isEmpty() || !calculationSets.containsKey(calcName)){
            errorHelper.addErrorMessage("Measurement set: "+calcName+" is not available");
            success = false;
        }
        String [] mapNames = (String [])calculationSets.get(calcName);
        if(mapNames == null || mapNames.length == 0){
            errorHelper.addErrorMessage("Measurement set: "+calcName+" is empty or was already removed");
            return false;
        }
        int id = UtilsLeo.containString(mapNames,mapName);
        if(id != -1 && measurementMaps.containsKey(mapName)){ //turn off fixed parameters
            ImagePlusEigen img = (ImagePlusEigen)measurementMaps.get(mapNames[id]);
            if(img != null)
                img.getAttributes().setFixedParameter(null);
        }
        
        if(id != -1){
            // Reads as (id == 0 && length == 1) || id != 0: any non-base map, or a base map that
            // is alone, is simply removed. The last removal leaves an empty array under the set
            // name.
            if(id == 0 && mapNames.length == 1 || id != 0){
                mapNames = (String [])ArrayUtils.remove(mapNames,id);
                calculationSets.put(calcName,mapNames);
            }else if(id == 0){
                // Removing a base map that has other maps after it makes mapNames[1] the new base.
                // If the base holds a filmstack, ROI mapping or ROI names, the user chooses first.
                if(measurementMaps.containsKey(mapName)){
                    ImagePlusEigen rootImg = (ImagePlusEigen)measurementMaps.get(mapNames[id]);
                    if(rootImg.getDefaultFilmstack() != null || rootImg.getRoiFlmMap() != null || rootImg.getRoiNames() != null ){
                        String [] message = new String[] {"All ROIs selections and filmstack mapping for this measurement set",
                                                          "Will be lost when select root map: "+mapName+" is removed from the set",
                                                          "Do you want to preserve this ROIs and mapping?",
                                                          "Mes Map: "+mapNames[1]+" will become come a root map for this set",
                                                          "You can select to transfer this data to the new root map: "+mapNames[1]};
                        String [] options = new String[]{"Remove","Save Data and Remove","Cancel"};
                            int answ = Handler.instance().popOptionDialog(message, "Select the option", "warning", options, options[0]);
                            // Answer 2 cancels and returns false, and answer 0 removes without
                            // saving. Every other answer falls to default, which moves the mapping
                            // to the next map before removal.
                            switch(answ){
                                case 2:
                                    return false;
                                case 0:
                                    break;
                                default:
                                    ImagePlusEigen newRootImg  = (ImagePlusEigen)measurementMaps.get(mapNames[id+1]);
                                    if(newRootImg != null && rootImg != null){
                                        rootImg.transferMapping(newRootImg);
                                    }
                            };
                            mapNames = (String [])ArrayUtils.remove(mapNames,id);
                            calculationSets.put(calcName,mapNames);                            
                    }else{
                        mapNames = (String [])ArrayUtils.remove(mapNames,id);
                        calculationSets.put(calcName,mapNames);
                    }
                }else{
                    mapNames = (String [])ArrayUtils.remove(mapNames,id);
                    calculationSets.put(calcName,mapNames);
                }
            }
        }else{
            success = false;
            errorHelper.addErrorMessage("Map: "+mapName+" was not found in selected measurement set");
        }        
        return success;
    }

    /**
     * Copies the base map's ROIs into a newly linked map. ALL_MAP, DEFAULT_ROI and any name the
     * target already has are skipped. Each ROI is cloned and re-attached, so the two images do not
     * share Roi objects.
     */
    private void copyRois(String croppedMapName, String maskedMapName){
        ImagePlusEigen croppedMap  = (ImagePlusEigen)measurementMaps.get(croppedMapName);
        ImagePlusEigen maskedMap  = (ImagePlusEigen)measurementMaps.get(maskedMapName);
        String [] names = croppedMap.getRoiNames();
        maskedMap.getRoiNames();
        if(names != null && names.length != 0){
            Roi roi;
            for(int i=0;i<names.length;++i){ 
                if(!names[i].equals(ImagePlusEigen.ALL_MAP) && !names[i].equals(ImagePlusEigen.DEFAULT_ROI)
                        && maskedMap.getRoi(names[i]) == null){
                    roi = (Roi)croppedMap.getRoi(names[i]).clone();
                    roi.setImage(maskedMap);
                    maskedMap.registerROI(roi.getName(),roi);
                }
            }                
        }            
    }

    /**
     * The map must be a registered measurement. The ROI is then also registered on every map of
     * its set that lacks that name, using the same Roi object rather than a clone.
     */
    public void registerRoiToImage(String imgName, Roi roi){        
        ((ImagePlusEigen)measurementMaps.get(imgName)).registerROI(roi.getName(),roi);
        String calcName = belongToMesSet(imgName);
        if(calcName != null){
            ImagePlusEigen [] imgs = getLinkedMeasurement(calcName);
            if(imgs != null && imgs.length > 1 ){
                for(int i=0;i< imgs.length;++i){
                    if(imgs[i].getRoi(roi.getName()) == null)
                        imgs[i].registerROI(roi.getName(),roi);
                }
            }
        }
    }

    /**
     * Removes the ROI from the named map and every map of its set, then removes it from the set's
     * active list.
     */
    public void removeRoiFromImage(String imgName, String roiName){        
        ((ImagePlusEigen)measurementMaps.get(imgName)).removeROI(roiName);
        String calcName = belongToMesSet(imgName);
        if(calcName != null){
            ImagePlusEigen [] imgs = getLinkedMeasurement(calcName);
            if(imgs != null && imgs.length > 1 ){
                for(int i=0;i< imgs.length;++i){
                    imgs[i].removeROI(roiName);
                }
            }
            // Removes the entry whose ROI name part equals the given name from the set's active ROI list.
            String [] dispNames = getActiveRoiDisplayNames(calcName);
            // Both arrays come from the same stored list, so the index found among the stripped
            // names points to the matching display name.
            String [] names = getActiveRoiNames(calcName);
            int id = names != null ? UtilsLeo.containString(names,roiName) : -1;
            if(id != -1)
                removeRoiFromSet(calcName,dispNames[id]);
        }
    }
    /**
     * Matches roiDisplayName exactly against the stored entries and fires no event.
     */
    private void removeRoiFromSet(String calcName,String roiDisplayName){
        if(activeRois == null || activeRois.isEmpty())
            return;
        String [] rois = (String [])activeRois.get(calcName);
        if(rois != null && rois.length > 0){
            int id = UtilsLeo.containString(rois,roiDisplayName);
            if( id != -1){
                rois = (String [])ArrayUtils.remove(rois,id);
                activeRois.put(calcName,rois);
            }
        }
    }

    /**
     * The names are read before removeAllRoi clears them. They are then removed from every linked
     * map, and the active list is cleaned only while i is 0, so once per name. removeRoiFromSet
     * matches these plain names exactly against the stored display names.
     */
    public void removeAllRoiFromImage(String imgName){
        ImagePlusEigen img = ((ImagePlusEigen)measurementMaps.get(imgName));
        String [] roiNames = img.getRoiNames();
        img.removeAllRoi();        
        String calcName = belongToMesSet(imgName);
        if(calcName != null && roiNames != null && roiNames.length > 0){
            ImagePlusEigen [] imgs = getLinkedMeasurement(calcName);
            if(imgs != null && imgs.length > 1 ){
                for(int i=0;i< imgs.length;++i){
                    for(int j=0;j<roiNames.length;++j){
                        imgs[i].removeROI(roiNames[j]);
                        if(i==0)
                            removeRoiFromSet(calcName,roiNames[j]);
                    }
                }
            }
        }    
    }
    
    /**
     * This method adds selected map to a calculation set
     * If calculation set does not exist it returns false
     * If map already exist it returns false with message
     */
    public boolean addMesMap(String calcName,String mapName){
        boolean success = true;
        if(calculationSets.isEmpty() || !calculationSets.containsKey(calcName)){
            errorHelper.addErrorMessage("Measurement set: "+calcName+" is not available");
            success = false;
        }
        if(success && !measurementMaps.containsKey(mapName)){
            errorHelper.addErrorMessage("Measurement map: "+mapName+" is not available");
            success = false;
        }        
        if(success){
            String [] mapNames = (String [])calculationSets.get(calcName);
            // first check if selected map name is unique and is not included in list
            if(UtilsLeo.containString(mapNames,mapName) != -1){
                success = false;
                errorHelper.addErrorMessage("Measurement map: "+mapName+" is already included");
                errorHelper.addErrorMessage("In the specified Calcualtion set: "+calcName);
                errorHelper.addErrorMessage("Duplicates are not allowed - action ignored");
            }
            if(success){
                    success = checkPixelsMatch(mapNames[0],mapName); // cehck is pixels match
                    if(success){
                        mapNames = (String [])ArrayUtils.add(mapNames,mapName);
                        calculationSets.put(calcName,mapNames);
                        copyRois(mapNames[0],mapName);
                    }
            }
        }
        if(success)
            firePropertyChange(LINK_MAP_LIST_CHANGED,"0","1");
        return success;
    }
    
    /**
     * The second map's processor is cast to FloatProcessor without a check, while the first must
     * be a FloatProcessor or the map is reported as invalid. Missing attributes on the second map
     * queue both messages. A size difference, for example 100x80 against 100x81, opens a dialog
     * whose Cancel answer returns false at once.
     */
    private boolean checkPixelsMatch(String firstMapName,String secondMapName){
        ImagePlusEigen firstImg = (ImagePlusEigen)measurementMaps.get(firstMapName);
        ImagePlusEigen secondImg = (ImagePlusEigen)measurementMaps.get(secondMapName);
        ImageProcessor ip1 = firstImg.getProcessor();
        FloatProcessor ip2 = (FloatProcessor)secondImg.getProcessor();
        boolean success = ip1 instanceof FloatProcessor ? true : false;
        if(secondImg.getAttributes() == null){
            success = false;
            errorHelper.addErrorMessage("Measurement conditions the current map are missing");
        }
        if(success){
            success = ip1.getWidth() == ip2.getWidth() && ip1.getHeight() == ip2.getHeight() ? true : false;
            if(!success){
                String [] str = new String[] {"Number of pixels in this image does not match the base image",
                                            "X base= "+String.valueOf(ip1.getWidth())+"X current = "+String.valueOf(ip2.getWidth()),
                                            "Y base= "+String.valueOf(ip1.getHeight())+"Y current = "+String.valueOf(ip2.getHeight()),
                                            "Would you like to modify the image to match pixel numbers"};
                String [] options = new String[] {"Modify","Cancel"};
                int answ = Handler.instance().popOptionDialog(str,"Pixels do not match problem","warning",options,options[1]);
                if(answ == 1)
                    return false;
            }
        }else{
            errorHelper.addErrorMessage("Image does not contain valid measured data");
        }
        
        return success;
    }

    /**
     * This method exports linescan data of the image and its group
     */
    private void exportLinescan(ImagePlusEigen img, TFCTabcontrol tabcontrol){
        if(!Handler.instance().checkRegMessage())
            return;
        
        String groupId = (String)img.getProperty("group_id");
        Parameter [] params = null;
        
        tabcontrol =  tabcontrol != null ? tabcontrol : tabControl;
        ImagePlusEigen [] imgs = collectGroupImages(groupId,6,tabcontrol);
        imgs = (ImagePlusEigen [])ArrayUtils.add(imgs,img);
        String [] header = null;
        ArrayList lines = new ArrayList();
        int [] coord = (int [])img.getProperty("linescan_coord");
        String location = (String)img.getProperty("image_location");        
        for(int i=0;i<imgs.length;++i){
            lines.add((double [])imgs[i].getProperty("linescan_data") );
            header = (String [])ArrayUtils.add(header,(String)imgs[i].getProperty("param_name"));
            params = (Parameter[])ArrayUtils.add(params,(Parameter)imgs[i].getProperty("calc_param"));
        }        
        try{
            LinescanWriter wr = new LinescanWriter(lines,header,coord,location,params);
            boolean success = false;
            success = wr.exportData();
            if(!success)
                Handler.instance().popMessage(new String[] {"There was a problem exporting linescan data ",
                                                            "Please check log file for details"},
                                                            "Problem exporting data","warning");
        }catch(Exception ex){
            logger.error("Problem exporting linescan - this is internal error",ex);
            Handler.instance().popMessage(new String[] {"There was a problem exporting linescan data ",
                                                        "Please check log file for details"},
                                                        "Problem exporting data","warning");
        }
    }

    /**
     * This method export calculation data 
     * of the selected image
     *
     */
    public void exportCalculation(TFCTabcontrol tabcontrol){
        tabcontrol =  tabcontrol != null ? tabcontrol : tabControl;
        
        if(tabcontrol.getSelectedIndex() == -1 || 
            ((TabPanel)tabcontrol.getSelectedComponent()).getType() != 0)
        {
            Handler.instance().popMessage(new String[] {"No image is selected - action is ignored",
                "Please select a tab with a valid image","And try again"},"No Image Selected","warning");
            return;
        }
        if(!Handler.instance().checkRegMessage())
            return; 
        
        ImagePlusEigen img = getSelectedImage(tabcontrol);
        if(img == null){
            Handler.instance().popMessage(new String[] {"Problem exporting data","No image found"},"Image not found","warning");
        } else{
            try{                
                ExportRunner runnable = new ExportRunner(img,tabcontrol);
                ThreadPool.instance().addRequest(runnable);
            }catch(Exception ex){
                logger.error("Problem in export data thread",ex);
                Handler.instance().popMessage(new String[] {"Problem exporting calculation data","Please check log for details"},
                                            "Export problem","warning");
            }
        }
    }

    /**
     * This method rotate image accoding to input operation type
     */
    public void rotateImage(String operation){
        ImagePanel panel = getCurrentImagePanel();
        if(panel == null){
                Handler.instance().popMessage(new String[] {"No image is selected",
                                                            "Please select a panel with an image and try again"},
                                                            "No Image selected","warning");
            return;
        }
        if(operation.equals("flip_horizontally"))
            ((ImageCanvasEigen)panel.getCanvas()).rotateImage(ImageCanvasEigen.FLIP_HORIZONTAL,0);
        else if(operation.equals("flip_vertically"))
            ((ImageCanvasEigen)panel.getCanvas()).rotateImage(ImageCanvasEigen.FLIP_VERTICAL,0);
        else if(operation.equals("90_left"))
            ((ImageCanvasEigen)panel.getCanvas()).rotateImage(ImageCanvasEigen.ROTATE_LEFT,0);
        else if(operation.equals("90_right"))
            ((ImageCanvasEigen)panel.getCanvas()).rotateImage(ImageCanvasEigen.ROTATE_RIGHT,0);
        else if(operation.equals("rot_arbit")){
            double angle = 0;
            String text;
            boolean invalid = true;
            String [] title = new String[] {"Please input image rotation angle","Angle can be in the -360 to 360 deg range",
                                            "Note. Negative values indicate counter-clockwise rotation", null};
            // Blank or out-of-range input, outside -360 to 360, repeats the prompt. After the
            // first bad entry the fourth line shows the error text. The dialog has no cancel path,
            // and the input "0" rotates by zero degrees.
            while(invalid){
                text = Handler.instance().popInputDialog(title, "0");
                if(!StringUtils.isBlank(text) && UtilsLeo.isValidDoubleString(text,-360,360)){
                    angle = UtilsLeo.stringToDouble(text);
                    invalid = false;
                    continue;
                }                
                title[3]="Invalid input value - please correct";
            }   
            ((ImageCanvasEigen)panel.getCanvas()).rotateImage(ImageCanvasEigen.ROTATE_ANGLE,angle);
        }
        updateCurrentPanel(0,0,"zoom-in");
    }

    /**
     * This method shrinks image to less size
     * It also records the action in image actions history
     */
    public void shrinkImage(){
        ImagePanel panel = getCurrentImagePanel();
        if(panel == null){
                Handler.instance().popMessage(new String[] {"No image is selected",
                                                            "Please select a panel with an image and try again"},
                                                            "No Image selected","warning");
            return;
        }
        JPanel contentsPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        // The explanation label spans two columns and two rows at the top. The X and Y labels sit
        // in column 0 of rows 2 and 3, with their fields in column 1.
        gbc.gridheight  = 2;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor      = GridBagConstraints.CENTER;
        gbc.insets = new Insets(5,5,5,5);
        
        contentsPanel.setLayout(layout);
        String [] text = new String[] {"Please input scale factors for X and Y directions",
                                       "Scale factor should be equal of greater then 1.0",
                                       "Scale factor indicates a number of pixels that will be averaged",
                                       "To shring selcted image in corresponding direction"};
        javax.swing.JLabel compLabel = new javax.swing.JLabel(Handler.instance().assembleHtml(text));
        layout.setConstraints(compLabel,gbc);
        contentsPanel.add(compLabel);
        gbc.gridheight = 1;
        gbc.gridwidth  = 1;
        gbc.gridx = 0;
        gbc.gridy = 2;
        compLabel = new javax.swing.JLabel("X scale: ");
        layout.setConstraints(compLabel,gbc);
        contentsPanel.add(compLabel);
        gbc.gridy =3;
        compLabel = new javax.swing.JLabel("Y scale: ");
        layout.setConstraints(compLabel,gbc);
        contentsPanel.add(compLabel);
        gbc.gridx = 1; gbc.gridy = 2;
        String [] tip = new String[]{"X direction shrink factor"};
        JTextField xScaleField = Handler.instance().createTextField("1.0",100,25,tip);
        layout.setConstraints(xScaleField,gbc);
        contentsPanel.add(xScaleField);
        gbc.gridx = 1; gbc.gridy = 3;
        tip[0] = "Y direction shrink factor";
        JTextField yScaleField = Handler.instance().createTextField("1.0",100,25,tip);
        layout.setConstraints(yScaleField,gbc);
        contentsPanel.add(yScaleField);
        double xscale = 1.0; double yscale = 1.0;
        boolean isNotValid = true;
        int answ;
        String [] options = new String[]{"Shrink Image","Cancel"}; 
        int width = panel.getImagePlus().getWidth();
        int height = panel.getImagePlus().getHeight();
        String val;
        do{
            answ = JOptionPane.showOptionDialog(UtilsLeo.getFrame(),contentsPanel, "Scale Factors Input",
                                                            JOptionPane.OK_CANCEL_OPTION,JOptionPane.INFORMATION_MESSAGE,null,
                                                            options,options[0]);

            // "Cancel" is option index 1, which equals NO_OPTION. Closing the dialog also cancels.
            if(answ == JOptionPane.NO_OPTION || answ == JOptionPane.CLOSED_OPTION)
                return;
            val = xScaleField.getText().trim();
            if(StringUtils.isBlank(val) ||!UtilsLeo.isValidDoubleString(val,1.0,width)){
                Handler.instance().setSpecialBorder(xScaleField, false);
                Handler.instance().popMessage(new String[]{"XScale factor should be in the range [1.0,"+ UtilsLeo.trimDoubleToString(width,1), 
                                        "Please correct your input and try again"},"Invalid input","warning");
                // continue jumps to the while test, where isNotValid is still true, so the dialog
                // opens again with the fields as the user left them.
                continue;
            }
            Handler.instance().setSpecialBorder(xScaleField, true);
            val = yScaleField.getText().trim();
            if(StringUtils.isBlank(val) ||!UtilsLeo.isValidDoubleString(val,1.0,height)){
                Handler.instance().setSpecialBorder(yScaleField, false);
                Handler.instance().popMessage(new String[]{"YScale factor should be in the range [1.0,"+UtilsLeo.trimDoubleToString(height,1),
                                                          "Please correct your input and try again"},"Invalid input","warning");
                continue;
            }
            Handler.instance().setSpecialBorder(yScaleField, true);
            isNotValid = false;
            if(!isNotValid){
                xscale = UtilsLeo.stringToDouble(xScaleField.getText().trim());
                // val still holds the trimmed Y text at this point, while X is re-read from its
                // field.
                yscale = UtilsLeo.stringToDouble(val);
                logger.info("xscale= "+xscale+" yscale= "+yscale);
            }
        }while(isNotValid);
        
        try{
            // The action is recorded in the history before the canvas changes the image.
            ImageActionsHistory.instance().addAction(panel.getImagePlus(),panel.getImagePlus().getTitle(),ImageActionsHistory.SIZE_MODIFICATION);        
            ((ImageCanvasEigen)panel.getCanvas()).shrinkImage(xscale,yscale,false);
        }catch(Exception ex){
            logger.error("Problem shrinking selected image",ex);
            Handler.instance().popMessage(new String[]{"Problem scaling image","Please see log for details"},"Problem scaling","warning");
        }
    }
    //----- event notification -----

    /**
     * This method allows owner to attach properyChangeListener 
     * to this class
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener  listener){
        if(listener == null)
            return;
        if(propertyChangeSupport == null)
            propertyChangeSupport = new PropertyChangeSupport(this);
        propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * This method is called to notify listeber
     */
    protected void firePropertyChange(String propertyName, Object oldValue,Object newValue){
        // Events raised before any listener is added are dropped.
        if(propertyChangeSupport == null)
            return;
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Holds the Class used as the lock in instance().
     */
    static java.lang.Class imageReviewClass; // stores loaded class once

    /**
     * A ClassNotFoundException is rethrown as NoClassDefFoundError, so the caller does not have to
     * catch a checked exception.
     */
    static Class loadClass(String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    } 

    /**
     * Runs on a thread-pool thread. Images whose current or original data type is 6 go to
     * exportLinescan, text-exportable images go to ImageDataExporter, and any other image only
     * gets a warning.
     */
    class ExportRunner implements Runnable{
        private ImagePlusEigen image;
        TFCTabcontrol tabs;
        
        ExportRunner(ImagePlusEigen image,TFCTabcontrol tabs){
            this.image = image;
            this.tabs = tabs;
        }

        public void run(){
            if(image.isDataType(6) || image.isOriginalDataType(6))
                exportLinescan(image,tabs); // export linescan for generic only
            else if(image.isTextExportable()){
                ImageDataExporter ex = new ImageDataExporter(image);
                if(!ex.exportData()){
                    Handler.instance().popMessage(new String[] {"Problem exporting the data","Operation aborted - please chack log file"},
                    "Data Export problem","error");
                }
            }else{
                Handler.instance().popMessage(new String[] {"The data you have selected can not be exported",
                                                            "Please select measured or calculated/simulated results"},
                                                            "Invalid data type","warning"); 
            }                
        }        
    }
    
}
