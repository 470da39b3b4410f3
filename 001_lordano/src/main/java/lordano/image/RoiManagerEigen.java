package lordano.image;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.io.RoiDecoder;
import ij.io.RoiEncoder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;

/**  This class creates the Roi Manager component
 *   <code>RoiManagerEigen</code> consists of a list of defined ROIs, which 
 *   are attributed to given ImagePlusEigen. The list has unique names
 *   of ROIs; these names are grouped for each particular ROI in this
 *   class. 
 */
public class RoiManagerEigen extends JPanel {

	private static Category log=Category.getInstance(RoiManagerEigen.class.getName());

	/** listener for the panel buttons */
	ButtonAction m_action;  

	/** link to ImagePlusEigen that manages this class */
	ImagePlusEigen m_imp;

	/** List of ROI names */
	JList m_list;
	
	/** saved Roi coordinates to detect changes of the Roi */
	Roi roiCopy;
	
	/** saved Slice filed to detect changes of the Roi */
	int slice2;

	/** Constructor
	 *
	 *   @param imp  link to ImagePlusEigen to which this class belongs
	 */
	public RoiManagerEigen(ImagePlusEigen imp){
		this.m_imp = imp;
		initComponents();
	}

	/** create components of this class */
	public void initComponents(){
		GridBagLayout gridbag = new GridBagLayout();
		this.setLayout(gridbag);
		this.setBorder(Constants.getBorder(1,"Roi Manager"));
		m_action = new ButtonAction();

		// add JList showing currently defined ROI
		GridBagConstraints c = new GridBagConstraints(
 			0,0,1,8,0.0,0.0,GridBagConstraints.CENTER,
			GridBagConstraints.VERTICAL,new Insets(5,5,5,5),0,0);
		m_list = new JList();
		// add listener to responce the change of selection in ROI JList
		m_list.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e) {
				// Reads the selection on mouse press, so a click on empty space with no selection
				// does nothing.
				int index = m_list.getSelectedIndex();
				if( index != -1)
					selectRoi(index, false);
			}});
		String[] message = new String[2];
		message[0] = "Displays a list of current ROI";
		message[1] = "Selected ROI is displayed on the image";
		JScrollPane sc = Handler.instance().createList(120,200,
			m_list, "ROIs list");
		gridbag.setConstraints(sc, c);
		this.add(sc);
		// End JList

		c.gridheight = 1;

		// Add button
		message[0] = "Adds to the list ROI displayed on image";
		message[1] = "It is registered and set as default ROI";
		JButton b = Handler.instance().createFullButton("Add",
			"cache.gif",115,25,message,m_action,"add_roi");
		c.gridx = 1;		c.gridy = 0;
		gridbag.setConstraints(b, c); this.add(b);

		// Update button
		message[0] = "Change currently selected ROI";
		message[1] = "On ROI that is displayed in the image";
		b = Handler.instance().createFullButton("Update",
			"2right.gif",115,25,message,m_action,"update_roi");
		c.gridx = 1;		c.gridy = 1;
		c.insets = new Insets(0,5,5,5);
		gridbag.setConstraints(b, c); this.add(b);

		// Combine button
		message[0] = "Combine all registered ROIs in one ROI";
		message[1] = "This new ROI will be set as default";
		b = Handler.instance().createFullButton("Combine",
			"Project_.gif",115,25,message,m_action,"combine_roi");
		c.gridx = 1;		c.gridy = 2;
		gridbag.setConstraints(b, c); this.add(b);

		// Delete button
		message[0] = "Delete selected ROI";
		message[1] = "Once deleted - it cannot be restored";
		b = Handler.instance().createFullButton("Delete",
			"Cancel_.gif",115,25,message,m_action,"delete_roi");
		c.gridx = 1;		c.gridy = 3;
		gridbag.setConstraints(b, c); this.add(b);

		// Open button
		message[0] = "Import ROI(s) from file";
		message[1] = "And register with the current image";
		b = Handler.instance().createFullButton("Import",
			"GetData.gif",115,25,message,m_action,"open_roi");
		c.gridx = 1;		c.gridy = 4;
		gridbag.setConstraints(b, c); this.add(b);

		// Save button
		message[0] = "Save registered ROI(s) to file";
		message[1] = "These ROIs can be applied to a different image";
		b = Handler.instance().createFullButton("Save",
			"SaveProject_.gif",115,25,message,m_action,"save_roi");
		c.gridx = 1;		c.gridy = 5;
		gridbag.setConstraints(b, c); this.add(b);

		// measure button
		message[0] = "Analyze registered ROI(s) and display";
		message[1] = "area,min,max,s.d., x,y, etc.";
		b = Handler.instance().createFullButton("Analyze",
			"details.gif",115,25,message,m_action,"measure_roi");
		c.gridx = 1;		c.gridy = 6;
		gridbag.setConstraints(b, c); this.add(b);

		// draw button
		message[0] = "Draw selected ROI directly on image";
		message[1] = "ROI will be permanenetly etched in the image";
		b = Handler.instance().createFullButton("Etch",
			null,115,25,message,m_action,"draw_roi");
		c.gridx = 1;		c.gridy = 7;
		gridbag.setConstraints(b, c); this.add(b);

        //-- add action to get roi when changed on the image ----
		m_imp.addPropertyChangeListener(  new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				String propertyName = evt.getPropertyName();
				// Rebuilds the whole list from the names registered on the image whenever they
				// change.
				if( propertyName.equals(ImagePlusEigen.ROI_CHANGE_PROPERTY)) {
					String[] stringSet = m_imp.getRegisteredROINames();
					((LordanoListModel)m_list.getModel()).addFreshArray(stringSet);
				}
			}} );
	}

	/** Add an ROI to the list; it is set as current one
	 *
	 *  @return    true if ROI has been added
	 */
    boolean  addRoi() {
		Roi roi = m_imp.getRoi();
		if (roi==null) {
			String[] message = new String[2];
			message[0] = "Image does not have a selection";
			message[1] = "Make an ROI and try again";
			Handler.instance().popMessage(message,
				"No ROI","warning");
			return false;
		}
		String label = null;
		switch (roi.getType()) {
			case Roi.RECTANGLE:	  label = "R"; break;
			case Roi.OVAL:		  label = "O"; break;
			case Roi.POLYGON:	  label = "P"; break;
			case Roi.FREEROI:	  label = "F"; break;
			case Roi.TRACED_ROI:  label = "T"; break;
			case Roi.LINE:		  label = "L"; break;
			case Roi.POLYLINE:	  label = "PL"; break;
			case Roi.FREELINE:	  label = "FL"; break;
			case Roi.ANGLE:		  label = "A"; break;
			case Roi.COMPOSITE:   label = "C"; break;
			case Roi.POINT:       label = "p"; break;
		}
		if (label==null) return false;
		// get existing ROI name if ther eis any
	    String name = roi.getName();
		int currentSlice  = m_imp.getCurrentSlice();
		// The stored name is kept only when the ROI still carries the name given at the last add
		// and that name has a '-'. If it moved in x or y, or the slice changed, a fresh name is
		// generated. Width and height are not compared.
		if (name!=null && roiCopy!=null && name.equals(roiCopy.getName()) 
				 && name.indexOf('-')!=-1) {
			Rectangle r1 = roi.getBounds();
			Rectangle r2 = roiCopy.getBounds();
			if (r1.x!=r2.x || r1.y!=r2.y || currentSlice!=slice2)
				name = null;
		}
		// generate new ROI name if no name on exposed image
		String nameFinal = uniqueRoiName((name!=null?name:generateRoiName(m_imp,roi,label)));
		// first add ROI to the JList
		((LordanoListModel)m_list.getModel()).addElement(nameFinal);
		roi.setName(nameFinal);
		// The stored copy, not the live image ROI, is registered and used in the next comparison,
		// so later edits on the image do not change it.
		roiCopy = (Roi) roi.clone();
		slice2 = currentSlice;
		// next register ROI to image
		ImageReviewCntl.instance().registerRoiToImage(m_imp.getTitle(),roiCopy);
		return true;
	}

	/** Update the current ROI
	 *
	 *  @return    true if ROI has been updated
	 */
	boolean updateRoi() {
		Roi roi = m_imp.getRoi();
		if (roi==null) {
			String[] message = new String[2];
			message[0] = "Image does not have a selection";
			message[1] = "Make an ROI and try again";
			Handler.instance().popMessage(message,
				"No ROI","warning");
			return false;
		}
		int index = m_list.getSelectedIndex();
		if (index<0) {
			String[] message = new String[2];
			message[0] = "One item in the list should be selected for update";
			message[1] = "Please select  and try again";
			Handler.instance().popMessage(message,
				"Invalid selection","warning");
			return false;
		}
		String roiName = ((LordanoListModel)m_list.getModel()).getRecord(index);
		// remove it from image and register already updated
		ImageReviewCntl.instance().removeRoiFromImage(m_imp.getTitle(),roiName);
		ImageReviewCntl.instance().registerRoiToImage(m_imp.getTitle(),roi);
		return true;
	}

	/** Delete an ROI from the list
	 *
	 *   @param         replacing if true then it is part of replacement
	 *                  operation and no acknowlegement needed
	 *  @return      true if ROI(s) have been deleted
	 */
	boolean deleteRois(boolean replacing) {
		if (m_list.getModel().getSize() == 0) {
			if (!replacing) {
				String[] message = new String[2];
				message[0] = "There are no ROIs to delete";
				message[1] = "The list is empty";
				Handler.instance().popMessage(message,
					"No ROIs","warning");
			} else return true;
			return false;
		}
		int[] indexes = m_list.getSelectedIndices();
		// Asks before deleting when nothing is selected, or when a replace would drop more than
		// one ROI.
		if ((indexes.length==0 && !replacing) || 
					(replacing && (m_list.getModel().getSize() > 1))) {
			String[] message = new String[1];
			message[0] = "Delete all items on the list?";
			if( replacing)
				message[0] = "Replace all items on the list?";
			String[] options = {"Yes","No","Cancel"};
			int k = Handler.instance().popOptionDialog(message,
				"Select Option","info",options,options[2]);
			if (k==2) return false;
			// "Yes" clears the list and the image registry. "No" falls through and removes only
			// the selected items.
			if (k==0) {
				((LordanoListModel)m_list.getModel()).clear();
				ImageReviewCntl.instance().removeAllRoiFromImage(
					m_imp.getTitle());
				return true;
			};
		}
		// delete Roi(s); from the last one so that earlier indices stay valid
		if (replacing && m_list.getModel().getSize()==1)
			indexes = allIndices();
		if (indexes!=null) {
			for (int i=indexes.length-1; i>=0; i--) {
				String roiName = ((LordanoListModel)m_list.getModel())
					.getRecord(indexes[i]);
				((LordanoListModel)m_list.getModel()).remove(indexes[i]);
				ImageReviewCntl.instance().removeRoiFromImage(
					m_imp.getTitle(),roiName);
			}
		}
		return true;
	}
	
	/** Combine all or selected ROI(s) into one
	 */
	void combineRois() {
		if (m_imp==null) return;
		int[] indexes = m_list.getSelectedIndices();
		if (indexes.length==0) indexes = allIndices();
		ij.gui.ShapeRoi shapeRoi=null; 
		Roi roi;
		for (int i=0; i<indexes.length; i++) {
			String roiName = ((LordanoListModel)m_list.getModel()).getRecord(indexes[i]);
			roi = m_imp.getRoi(roiName);
			// Lines and points have no area and are left out of the union.
			if (roi==null || roi.isLine() || roi.getType()==Roi.POINT)
				continue;
			// The first area ROI becomes the base, and the following ones are OR-ed into it.
			if (shapeRoi==null) {
				if (roi instanceof ij.gui.ShapeRoi)
					shapeRoi = (ij.gui.ShapeRoi)roi;
				else
					shapeRoi = new ij.gui.ShapeRoi(roi);
				if (shapeRoi==null) return;
			} else {
				ij.gui.ShapeRoi shapeRoi2;
				if (roi instanceof ij.gui.ShapeRoi)
					shapeRoi2 = (ij.gui.ShapeRoi)roi;
				else
					shapeRoi2 = new ij.gui.ShapeRoi(roi);
				if (shapeRoi2!=null && roi.isArea())
					shapeRoi.or(shapeRoi2);
			}
		}
		// The union is only set on the image, not registered. It can be added to the list with
		// Add.
		if (shapeRoi!=null)
			m_imp.setRoi(shapeRoi);
	}
	
	/** Highlighting selected ROI
	 *  Setting selected ROI active;
	 *
	 *  @param         index index in the list
	 *  @param         setSlice flag to control setting slice number
	 *  @return      true if successful
	 */
	boolean selectRoi(int index, boolean setSlice) {
		String roiName = ((LordanoListModel)m_list.getModel()).getRecord(index);
		Roi roi = m_imp.getRoi(roiName);
		if (roi==null)
			return false;
		if( roi.getName() == null)
			roi.setName(roiName);
		if (setSlice) {
			int slice = parseSlice( roiName);
			// Slice numbers outside 1..stack size are ignored, including the -1 from names without
			// a slice prefix.
			if (slice>=1 && slice<=m_imp.getStackSize())
				m_imp.setSlice(slice);
		}
		// The stored ROI is copied onto the image only when the image shows a different ROI, so
		// reselecting the shown ROI keeps any edits made on the image.
		if( m_imp.getRoi() == null || m_imp.getRoi().getName() == null
				|| !m_imp.getRoi().getName().equals( roiName))
			m_imp.setRoi( (Roi) roi.clone());
		return true;
	}

	/** draw selected (or all) Rois on the image; they are etched into the data
	 */
	boolean drawRois() {
		// Etching changes pixel data, so it is refused on images that may not be processed.
		if( !m_imp.canProcessData()) {
			String[] message = new String[4];
			message[0] = "This operation is not allowed";
			message[1] = "It will change the original data";
			message[2] = "Please make a copy (right-click; duplicate)";
			message[3] = "And perform operation on the copy of this data";
			Handler.instance().popMessage(message,
				"Operation not allowed","warning");
			return false;
		}
	 	int[] indexes = m_list.getSelectedIndices();
		if (indexes.length==0)
			indexes = allIndices();
		// When nothing is selected, all registered ROIs are etched.
		ImageFiller filler = new ImageFiller(m_imp);
		// Each ROI is selected with its slice before filling, so it is etched on the slice named
		// in it. The loop stops at the first name that has no registered ROI.
		for (int i=0; i<indexes.length; i++) {
			if( !selectRoi(indexes[i],true))
				break;
			filler.draw();
		}
		return true;
	}

	/** Returns an array of integers between 0 and m_list.getModel().getSize()-1. */
	int[] allIndices() {
		int size = m_list.getModel().getSize();
		// An empty list gives an empty array, so callers loop zero times.
		if (size==0) return new int[0];
		int[] indexes = new int[size];
		for (int i=0; i<size; i++) indexes[i]=i;
		return indexes;
	}
	
	/** Translating Roi record to Slice number
	 *  it is supposed in this class that slice number is the first part of
	 *  record term and "-" separates it from the rest
	 *
	 *  @param      roiName is Roi name
	 *  @return     slice number or -1 if it is not a valid number 
	 */
	int parseSlice(String roiName) {
		int slice = -1;
		// Matches the names built by generateRoiName with a slice prefix. "0005-0120-0037" has 14
		// characters with '-' at index 4, and "0005-0120-0037-1" has '-' at index 14; both give
		// slice 5. Names without a slice prefix, such as "0120-0037", give -1.
		if ((roiName.length()==14&&roiName.charAt(4)=='-') || (roiName.length()>14&&roiName.charAt(14)=='-'))
			slice = (int)UtilsLeo.stringToDouble(roiName.substring(0,4));
		return slice;
	}

	/** Generate new ROI name based on current ROI on this image
	 *
	 *  @param       imp ImagePlus with this ROI
	 *  @param       roi  being read
	 *  @param       label legacy string code
	 *  @return      generated ROI name
	 */
	private String generateRoiName(ImagePlus imp, Roi roi, String label) {
		// Name is the bounds centre padded to at least four digits, as y then x; a stack adds the
		// current slice in front. For example, centre x=37, y=120 gives "0120-0037", and on slice
		// 5 of a stack it gives "0005-0120-0037".
		Rectangle b = roi.getBounds();
		int x = b.x+b.width/2;
		int y = b.y+b.height/2;
		int digits = 4;
		String temp = "";
		temp = temp + x;
		if(temp.length()>digits) digits = temp.length();
		temp = "" + y;
		if(temp.length()>digits) digits = temp.length();
		temp = "000"+x;
		String xs = temp.substring(temp.length()-digits);
		temp = "000"+y;
		String ys = temp.substring(temp.length()-digits);
		temp = ys+"-"+xs;
		if (imp.getStackSize()>1) {
			String slice = "000" + imp.getCurrentSlice();
			temp = slice.substring(slice.length()-digits)+"-"+temp;
		}
       return temp;
	}

	/** Opens a ROI.
	 *  It can be a .roi file of a .zip file.
	 *  It is added to the end of Roi List as new element
	 */
	public void open() {
 		File file = Handler.instance().
			getFile(null,"Select ROI file or Zip with ROIs",null);
		if( file == null)
			return;
		String fName = file.getPath();
		// A zip replaces the current ROIs, while a single file is added to the end of the list.
		if (fName.endsWith(".zip")) {
			try {
				openZip(fName);
			}catch( LordaNoException ex) {
				Handler.instance().popMessage( 
					ex.getMessageDescription(), 
					"Problem reading Zip file", "warning");
			}
			return;
		}

		String label = file.getName();
		String name = null;
		Roi roi = openRoi(fName);
		if (roi!=null) {
			// The ".roi" extension is dropped from the list name, and other names are used as they
			// are.
			if (label.endsWith(".roi")) {
				int len = label.length();
				name = label.substring(0,len-4);
			} else name = label;
			name = uniqueRoiName(name);
			((LordanoListModel)m_list.getModel()).addElement(name);
			m_imp.registerROI(name,roi);
		}
	}

	/** Opens a ROI from the specified path. 
	 *
	 *  @param           path path of the ROI file
	 *  @return          Roi object being read
	 */
	static public Roi openRoi(String path) {
		Roi roi = null;
		try {
			RoiDecoder rd = new RoiDecoder(path);
			// Returns null when reading fails; the error is only logged.
			roi=rd.getRoi();
		} catch (IOException e) {
			log.error("Problem reading ROI: RoiDecoder",e);
		}
		return roi;
	}

	/** Opens a zip array of ROIs from the specified path. */
	void openZip(String path) throws LordaNoException {
		ZipEntry entry;
		ZipInputStream zis = null;
		Roi roi;
		byte[] buf = new byte[1024];
		int len = 0;
		boolean firstRoi = true;
		try {
			zis = new ZipInputStream(new FileInputStream(path));
			while (true) {
				entry=zis.getNextEntry();
				if( entry == null)
					break;
				String name = entry.getName();
				// Any entry not ending in ".roi" aborts the whole import. Entries read before it
				// stay in the list.
				if (!name.endsWith(".roi")) {
					log.error("This ZIP archive does not appear to contain \".roi\" files");
					throw new LordaNoException(
						"Problem reading zip file with ROIs",
						"This ZIP archive does not appear to contain \".roi\" files",
						"Operation aborted");
				}
				// The entry is read completely into memory because RoiDecoder is given the whole
				// byte array.
				ByteArrayOutputStream tmp = new ByteArrayOutputStream();	
				while ((len = zis.read(buf)) > 0)
					tmp.write(buf, 0, len);
				tmp.close();
				byte[] bytes = tmp.toByteArray();
				roi = (new  RoiDecoder(bytes, name)).getRoi();
				if (roi!=null) {
					// Existing ROIs are replaced only once the first entry decodes to an ROI. If
					// the user cancels the replacement, the import stops there.
					if (firstRoi) {	// delete existing ROIs
						int size = m_list.getModel().getSize();
						if (size>0) {
							if (!deleteRois(true))
								break;
						}
						firstRoi = false;
					};
					if (name.endsWith(".roi"))
						name = name.substring(0,name.length()-4);
					name = uniqueRoiName(name);
					((LordanoListModel)m_list.getModel()).addElement(name);
					m_imp.registerROI(name,roi);
				}
			};
			zis.close();
		}
		catch (IOException e) {
			log.error("Problem reading ROIs from a zip file",e);
			throw new LordaNoException(
				"Problem reading zip file with ROIs",
				"IOException during reading. Zip file maybe corrupted "
				,"or used by other application - check log for details");
		}
		finally {
			if (zis!=null) {
				try {
					zis.close();
				} catch (IOException ex) {}
			}
		}
	}

	/** Saves the selected ROIs to a Zip array 
	 *
	 *  @param      indexes array with indices in the roi list of ROIs to be saved
	 */
	boolean saveZip(int[] indexes ) {
		File file = Handler.instance().saveFile(
			null,"Save ROIs","Roi_data.zip");
		if( file == null)
			return false; 
			
		// redo path name for getting correct zip ending
		String fName = file.getName();
		String path = file.getPath();
		// Adds ".zip" when the chosen name lacks it in lower or upper case, keeping the chosen
		// folder.
		if( !fName.endsWith( ".zip") && !fName.endsWith( ".ZIP")) {
			fName += ".zip";
			path = file.getParent() + File.separator + fName;
			file = new File( path);
		}
		path = file.getPath();
			
		ZipOutputStream zos=null;
		try {
			zos = new ZipOutputStream(new FileOutputStream(path));
		}
		catch (IOException e) {
			log.error("Problem writing ROI to Zip file",e);
			return false;
		}
		// RoiEncoder writes through a buffer, so it is flushed after each entry. Otherwise its
		// bytes would land in the next zip entry.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(zos));
		RoiEncoder re = new RoiEncoder(out);
		LordanoListModel lmodel = (LordanoListModel)m_list.getModel();
		for (int i=0; i<indexes.length; i++) {
			String label = lmodel.getRecord(indexes[i]);
			Roi roi = m_imp.getRoi( label);
			if (!label.endsWith(".roi"))
				label += ".roi";
			ZipEntry entry = new ZipEntry(label);
			try {
				zos.putNextEntry(entry);
				re.write(roi);
				out.flush();
			}
			catch(IOException e) {
				log.error("Problem writing ROI to Zip file",e);
				try {
					out.close();
				} catch (IOException ex) {}
				file.delete();
				return false;
			}
		}
		try {
			// Closing the outer stream also closes the zip stream, which writes the zip directory.
			out.close();
		}
		catch (IOException e) {
			log.error("Problem writing ROI to Zip file",e);
			return false;
		}
		return true;				
	}
     
	
	/** Save a ROI selected in the list  to a file
	 *
	 *  @return           true if ROI has been saved
	 */
    boolean saveRoi() {
	 	if( m_list.getModel().getSize() == 0) {
			String[] message = new String[1];
			message[0] = "There are no registered ROIs to save";
			Handler.instance().popMessage(message,
				"Nothing to Save","warning");
		 return false;
		}
	 	int[] indexes = m_list.getSelectedIndices();
		if (indexes.length==0)
			indexes = allIndices();
		// Several ROIs, or none selected with more than one registered, are saved together as one
		// zip.
		if (indexes.length>1) return saveZip(indexes);
		int index = indexes[0];

		String oldLabel = ((LordanoListModel)m_list.getModel()).getRecord(index);
		String label = oldLabel;
		if (!label.endsWith("roi")) label += ".roi";
		File file = Handler.instance().saveFile(
			null,"Save ROI to file",label);
		if (file!=null) {
			Roi savedRoi = m_imp.getRoi( oldLabel);
			// The list entry takes the base of the chosen file name, made unique unless it is the
			// ROI's own name, so the list matches the file on disk.
			label = file.getName();
			if (!label.endsWith(".roi"))
				label += ".roi";
			int len = label.length();
			label = label.substring(0,len-4);
			if (!label.equals(oldLabel))
				label = uniqueRoiName(label);
			if (!label.equals(oldLabel)) {
				if( m_imp.changeROIName(oldLabel, label)) {
					((LordanoListModel)m_list.getModel())
						.setElementAt(label,index);
					savedRoi.setName( label);
				}
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				RoiEncoder re = new RoiEncoder(fos);
				re.write( savedRoi);
			}
			catch (IOException e) {
				log.error("Problem writing ROI to file",e);
				if (!label.equals(oldLabel) && m_imp.changeROIName(label, oldLabel)) {
					((LordanoListModel)m_list.getModel())
						.setElementAt(oldLabel,index);
					savedRoi.setName( oldLabel);
				}
				return false;
			} finally {
				try {
					if (fos!=null) fos.close();
				} catch (IOException ex) {}
			}
		}
		// Reselects the saved ROI and moves to its slice when the name carries one.
		if( !selectRoi( index,true))
			return false;
		return true;
	}

	/** Returns a unique name by adding a numeric suffix to the 
	 *   specified name. 
	 */
	String uniqueRoiName(String name) {
		String newName = name;
		String[] names = m_imp.getRoiNames(); 
		// Collisions with registered names are searched whenever any name is known.
		if( names.length > 0) {
			int n = 0;
			int nImg = UtilsLeo.containString( names, name);
			if( nImg != -1) {  // render unique name
				while( nImg != -1) {
					// Suffixes pile up rather than replace each other. With "A" and "A-1" taken,
					// "A" becomes "A-1" and then "A-1-2".
					newName = newName + "-" + String.valueOf(++n);
					nImg = UtilsLeo.containString( names, newName);
				}
			}
		}
		// check if roi has the same name
		if ( m_imp.getRoi()!=null) {
			String nameNow = m_imp.getRoi().getName();
			if( !StringUtils.isBlank(nameNow) && 
					nameNow.equals(newName))
				newName = nameNow + "-" + "1";
		}
		return newName;
	}

	/** main function for testing
	 */
	public static void main (String args[]) {
		Handler.instance().setLookFeel();
		Handler.instance().configureLog();
		final JDialog d = new JDialog( UtilsLeo.getFrame(), true);
		RoiManagerEigen rm = new RoiManagerEigen( null);
		d.getContentPane().add( rm);
		d.pack();
		UtilsLeo.centerDialog(d);
		d.setVisible(true);
	}

	/** Listener class for Roi panel buttons
	 *  <code> ButtonAction </code>
	 */
	class ButtonAction implements ActionListener {
		public void actionPerformed( ActionEvent e) {
			String actionCommand = ((AbstractButton) e.getSource()).getActionCommand();
			if (actionCommand.equals("add_roi"))
				addRoi();
			else if (actionCommand.equals("update_roi"))
				updateRoi();
			else if (actionCommand.equals("combine_roi"))
				combineRois();
			else if (actionCommand.equals("delete_roi"))
				deleteRois(false);
			else if (actionCommand.equals("open_roi"))
				open();
			else if (actionCommand.equals("save_roi"))
				saveRoi();
			else if (actionCommand.equals("measure_roi"))
				return;
			else if (actionCommand.equals("draw_roi"))
				drawRois();
			else return;
		}
	}

}
