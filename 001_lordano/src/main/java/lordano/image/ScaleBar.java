/*
 * Draws a calibrated scale bar with a text label onto an ImagePlusEigen and lets the user adjust
 * it through a modal option dialog. processScale calls showDialog, which derives a starting
 * length, thickness and font size from the selection, calibration and zoom, snapshots the
 * processor and draws a preview through redraw. Each Update click validates the fields through
 * DialogPanel.applyInputs; once they are valid the bar is redrawn and the dialog returns, while
 * Close resets the processor to the snapshot. Style settings live in static fields and so carry
 * over between instances, while length and selection geometry belong to each instance. When all
 * slices were requested, processSlices draws the bar on every slice of a stack.
 */
package lordano.image;

import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Adds a scale bar to the image.
 */
public class ScaleBar {
    ImagePlusEigen image;
    /**
     * Order matters: updateBarPosition and showDialog compare against these by index, and index 4
     * places the bar at the remembered selection.
     */
    static final String[] locationNames = { "Upper Right", "Lower Right", "Lower Left", "Upper Left", "At Selection" };
    /**
     * getBarColor maps these by index, so reordering them changes which Color each name gives.
     */
    static final String[] colorNames = {
            "White", "Black", "Light Gray", "Gray", "Dark Gray", "Red", "Green", "Blue", "Yellow" };

    double barLength;

    /**
     * Base thickness in pixels; showDialog raises barThickness above it when the view is zoomed
     * out.
     */
    static int defaultBarThickness = 3;
    static int barThickness = defaultBarThickness;
    static String location=locationNames[0];
    static String color=colorNames[0];
    
    static boolean boldFont = true;
    static boolean hideText = false;
    /**
     * Zero means unset, so showDialog raises it to at least 12 divided by the magnification.
     */
    static int fontSize = 0; // default
    /**
     * Set from the "All slices" checkbox, which the dialog only offers for stacks.
     */
    static boolean allSlices;

    double calibratedImageWidth;
    double magnification;
    int stackSize = 1;
    int barX, barY;
    int barPixelLength;
    int decimalPlaces =1;
    String unit = "inch";

    /**
     * -1 means no selection has been recorded, which makes updateBarPosition refuse the "At
     * Selection" location.
     */
    int roiX = -1;
    int roiY;
    int roiWidth;
    int roiHeight;

    public ScaleBar(ImagePlusEigen image) {
    		this.image=image; 	
    }
    /**
     * showDialog has already drawn on the current slice; the other slices are only processed for a
     * stack when the checkbox is set.
     */
    public void processScale() {
        if( showDialog() && image.getStackSize()>1 && allSlices)
            processSlices();
    }

    void processSlices() {
        // Remembered so the view returns to the slice the user was on after every slice has been
        // drawn.
        int currentSlice = image.getCurrentSlice();
        for( int i = 1; i<= image.getStackSize(); i++ )
        {
            image.setSlice( i );
            drawBar();
        }
        image.setSlice( currentSlice);
    }

    void drawBar() {
        // Nothing is drawn when "At Selection" is chosen but no selection was ever recorded.
        if( !updateBarPosition() )
            return;

        ImageProcessor ip = image.getProcessor();
        ip.setColor( getBarColor() );
        ip.setRoi( barX, barY, barPixelLength, barThickness );
        // Records the bar's rectangle on the image under the SCALE_BAR property before filling it.
        image.setProperty( ImagePlusEigen.SCALE_BAR, ip.getRoi() );
        ip.fill();
        // Clears the rectangle so it does not remain the processor's region after the fill.
        ip.resetRoi();

        //now we draw the label
        int fontStyle = boldFont? Font.BOLD: Font.PLAIN;
        
        ip.setFont( new Font( "SansSerif", fontStyle, fontSize ) );
        ip.setAntialiasedText( true );
        // Whole lengths get no decimals and others get one, e.g. 50.0 gives "50" and 12.5 gives
        // "12.5"; lengths below 1, e.g. 0.25, get two.
        int decimalCount = (int)barLength==barLength?0:1;
        
        if(barLength<1)
        	decimalCount = 2;
        String label = UtilsLeo.trimDoubleToString( barLength, decimalCount) + " " + image.getCalibration().getUnits();
        int labelWidth = ip.getStringWidth( label );
        // Centres the label under the bar, e.g. a 100 px bar with a 40 px label starts the text 30
        // px right of barX.
        int labelX = barX + (barPixelLength-labelWidth)/2;
        // The baseline sits one font height plus a quarter below the bar, e.g. thickness 3 and
        // font 12 give barY + 18.
        int labelY = barY + barThickness + fontSize + fontSize/4;
        if(!hideText)
        		ip.drawString( label, labelX, labelY);
        // The image is refreshed even when the text is hidden, so the filled bar still shows.
        image.updateAndDraw();
    }

    /**
     * Compares the static color name against colorNames; index 0 and any unknown name both fall
     * back to white.
     */
    Color getBarColor() {
        Color c = Color.white;
        if( color.equals( colorNames[1] ) )
            c = Color.black;
        else if( color.equals( colorNames[2] ) )
            c = Color.lightGray;
        else if( color.equals( colorNames[3] ) )
            c = Color.gray;
        else if( color.equals( colorNames[4] ) )
            c = Color.darkGray;
        else if( color.equals( colorNames[5] ) )
            c = Color.red;
        else if( color.equals( colorNames[6] ) )
            c = Color.green;
        else if( color.equals( colorNames[7] ) )
            c = Color.blue;
        else if( color.equals( colorNames[8] ) )
            c = Color.yellow;
        return c;
    }

    boolean updateBarPosition() {
    	
        Calibration calibration = image.getCalibration();
        // Converts the calibrated length to whole pixels, e.g. 10 units at 0.25 units per pixel
        // gives 40 px.
        barPixelLength = (int)(barLength/calibration.pixelWidth);
        int width = image.getWidth();
        int height = image.getHeight();
        // Margins are one twentieth of each image dimension, e.g. 20 px on a 400 px wide image.
        int scaleFactor = 20;
        int xOffset = width/scaleFactor;
        int yOffset = height/scaleFactor;
        // The default x right-aligns the bar inside the margin, e.g. 400 - 20 - 40 = 340.
        int x = width - xOffset - barPixelLength;
        int y = 0;
        
        if( location.equals( locationNames[0] ) )
            y = yOffset;
        else if( location.equals( locationNames[1] ) )
            y = height - yOffset - barThickness - fontSize;
        else if( location.equals( locationNames[3] ) )
        {
            x = xOffset;
            y = yOffset;
        }
        else if( location.equals( locationNames[2] ) )
        {
            x = xOffset;
            y = height - yOffset - barThickness - fontSize;
        }
        else if( roiX==-1 ) // at selection, but no selection known
            return false;
        else
        {
            // Places the bar at the top-left corner of the remembered selection bounds.
            x = roiX; y = roiY;
        }
        barX = x;
        barY = y;
        return true;
    }

    public boolean showDialog() 
    {
        boolean canceled = false;
        // A current selection forces "At Selection"; without one, a stale "At Selection" left in
        // the static location falls back to Upper Right.
        Roi roi =image.getRoi();
        if( roi!=null) 
        {
            Rectangle r = roi.getBounds();
            roiX = r.x;
            roiY = r.y;
            roiWidth = r.width;
            roiHeight = r.height;
            location = locationNames[4];
        } 
        else
        {
            if( location.equals( locationNames[4]) )
            	location = locationNames[0];
        }
        
        Calibration calibration = image.getCalibration();
        ImagePanel canvas = image.getPanel();
        // Magnification is capped at 1, so zooming in never shrinks the defaults; at 0.5 the font
        // minimum becomes 24.
        magnification = canvas!=null? canvas.getCanvas().getMagnification(): 1.0;
        if( magnification>1.0 )
            magnification = 1.0;
        if( fontSize<12.0/magnification )
            fontSize = (int)( 12.0/magnification );
        unit = calibration.getUnits();
        double pixelWidth = calibration.pixelWidth;
        // A zero pixel width is treated as 1 for the length defaults computed below.
        if( pixelWidth==0.0 )
            pixelWidth = 1.0;
        calibratedImageWidth = image.getWidth()*pixelWidth;
        // A selection wider than 10 px sets the length to its calibrated width, e.g. 120 px at 0.5
        // units per pixel gives 60.
        if( roiX>0 && roiWidth>10 )
        {
            barLength = roiWidth * pixelWidth;
        }
        else
        {
            // Otherwise a length already set on this instance is kept unless it exceeds two thirds
            // of the image width; the default of 80 screen pixels is capped there and truncated
            // when above 5, e.g. pixel width 0.5 and zoom 0.5 give 80, capped to 33 on a 100 px
            // image.
            if( barLength==0.0 || barLength>0.67*calibratedImageWidth ) 
            {
                barLength = (80*pixelWidth)/magnification;
                if( barLength>0.67*calibratedImageWidth )
                    barLength = 0.67 * calibratedImageWidth;
                if( barLength>5.0 )
                    barLength = (int)barLength;
            }
        }

        stackSize = image.getStackSize();
        // Same decimal rule as the drawn label, used to format the length text field.
        decimalPlaces = (int)barLength==barLength?0:1;
        if( barLength<1 )
            decimalPlaces = 2;
        int roughBarWidth = (int)(100.0 * barLength/calibratedImageWidth);

        // Thickness is only raised, never lowered, when zoomed out, e.g. to 6 px at magnification
        // 0.5.
        if( magnification<1.0 && barThickness<defaultBarThickness / magnification )
            barThickness = (int)(defaultBarThickness/magnification);

        // The snapshot must precede the first redraw, since reset() restores it to remove each
        // preview.
        image.getProcessor().snapshot();
        redraw();
        String[] buttonText = new String[] { "Update", "Close" }; 

        /////////////////////////
        // init and show dialog
        DialogPanel mainPanel = new DialogPanel();
    
        // Repeats until the user closes the dialog or submits valid inputs.
        while( true )
        {
            int i = JOptionPane.showOptionDialog( UtilsLeo.getFrame(), mainPanel, "Scale Bar Properties", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
                    null, buttonText, buttonText[ 1] );
 
            // Index 1, the Close button, equals NO_OPTION.
            if( i==JOptionPane.NO_OPTION )
            {
                canceled = true;
                ImageProcessor ip = image.getProcessor();
                ip.reset();//removes the drawing
                image.updateAndDraw();
                break;
            }
            else
            {
                // On invalid input the faulty field is flagged and the dialog is shown again.
                if(mainPanel.applyInputs()) 
                	break;
            }
        }

        if( !canceled )
            redraw();
        return !canceled;
    }

    /**
     * Resetting to the snapshot before drawing keeps repeated previews from piling up on the
     * image.
     */
    void redraw() {
        updateBarPosition();
        ImageProcessor ip = image.getProcessor();
        ip.reset();//removes the drawing
        drawBar();
    }

    /**
     * Inner panel that reads and writes the outer instance's and the static settings directly.
     */
    class DialogPanel extends JPanel{
        DialogPanel() {
            // The true argument makes the panel double-buffered.
            super( true );
            buildLayout();
        }
        private void buildLayout() {
            m_action = new PropertyAction();
            GridBagLayout gridbag = new GridBagLayout();
            setLayout( gridbag );

            // Labels go in column 0, inputs in column 1 and units in column 2, each cell with 5 px
            // insets.
            GridBagConstraints c = new GridBagConstraints( 0, 0, 1, 1, 0, 0, 
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 );

            // Bar Length
            JLabel lbl_length = new JLabel( "Bar Length:" );
            gridbag.setConstraints(lbl_length, c );
            add( lbl_length ); 

            // Bar Thickness------------------------------
            JLabel lbl_thick = new JLabel( "Bar Thickness:" );
            c.gridy = 1;
            gridbag.setConstraints(lbl_thick, c );
            add( lbl_thick ); 

            // Font Size
            JLabel lbl_font = new JLabel( "Font Size:" );
            c.gridy = 2;
            gridbag.setConstraints(lbl_font, c );
            add( lbl_font );
        
            // Color
            JLabel lbl_color = new JLabel( "Color:" );
            c.gridy = 3;
            gridbag.setConstraints(lbl_color, c );
            add( lbl_color );
        
            // Location
            JLabel lbl_loc = new JLabel( "Bar Location:" );
            c.gridy = 4;
            gridbag.setConstraints(lbl_loc, c );
            add( lbl_loc );
            
            //------------------------------
            String tooltip[] = new String[1]; // for tooltip info
            
            // Bold Font:
            tooltip[0] ="Set plain/bold font type";
            JCheckBox cb_bold_font = Handler.instance().createCheckBox( "Bold Font", 110, 20, tooltip, m_action, "bold_font" );
            cb_bold_font.setSelected( boldFont );
            c.gridy = 5;
            gridbag.setConstraints(cb_bold_font, c );
            add( cb_bold_font );
            
            // Hide text:
            tooltip[0] ="Hide/show label text";
            JCheckBox cb_hide_text = Handler.instance().createCheckBox( "Hide text", 110, 20, tooltip, m_action, "hide_text" );
            cb_hide_text.setSelected( hideText );
            c.gridx = 1;
            c.gridy = 5;
            gridbag.setConstraints(cb_hide_text, c );
            add( cb_hide_text );            
            
            // All Slices:
            if( scaleBar.stackSize>1 )
            {
                tooltip[0] ="Add scale bar to each slice";
            JCheckBox cb_all_slices = Handler.instance().createCheckBox( "All slices", 110, 20, tooltip, m_action, "all_slices" );
            cb_all_slices.setSelected( allSlices );
            c.gridx = 0;
            c.gridy = 6;
            gridbag.setConstraints(cb_all_slices, c );
            add( cb_all_slices );
            }
            //--------------------------------------

            // values in col 1
            c.anchor = GridBagConstraints.EAST;
            c.gridx = 1;
            c.gridy = 0;
            tooltip[0] ="The length of the bar";
            // add with fixed size:
            tf_length = Handler.instance().createTextField( UtilsLeo.trimDoubleToString( barLength, decimalPlaces), 100, 20, tooltip );
            gridbag.setConstraints(tf_length, c );
            add( tf_length ); 

            c.gridx = 1;
            c.gridy = 1;
            tooltip[0] ="The width of the bar in pixels";
            // Shows the current thickness, so applying without editing keeps it.
            tf_width = Handler.instance().createTextField( String.valueOf(barThickness), 100, 20, tooltip );
            gridbag.setConstraints(tf_width, c );
            add( tf_width );

            c.gridx = 1;
            c.gridy = 2;
            tooltip[0] ="The font size of the label";
            tf_font = Handler.instance().createTextField( String.valueOf(fontSize), 100, 20, tooltip );
            gridbag.setConstraints(tf_font, c );
            add( tf_font );

            c.gridx = 1;
            c.gridy = 3;
            tooltip[0] ="Select bar color - valid on color images only";
            JComboBox cb_color = Handler.instance().createComboBox( 100, 25, tooltip );
            cb_color.setModel( new DefaultComboBoxModel(ScaleBar.colorNames ) );
            cb_color.setActionCommand( "color_action" );
            // Picking a color only changes the static setting; the image is redrawn after Update.
            cb_color.addActionListener( m_action );
            gridbag.setConstraints(cb_color, c );
            add( cb_color );
            
            c.gridx = 1;
            c.gridy = 4;
            tooltip[0] ="Select location of bar on the image";
            JComboBox cb_loc = Handler.instance().createComboBox( 100, 25, tooltip );
            cb_loc.setActionCommand( "location_action" );
            cb_loc.setModel( new DefaultComboBoxModel(ScaleBar.locationNames ) );
            cb_loc.addActionListener( m_action );
            gridbag.setConstraints(cb_loc, c );
            add( cb_loc );
            // col 2------------------------------------
            c.anchor = GridBagConstraints.WEST;
            c.gridx = 2;
            c.gridy = 0;
            // Shows the calibration unit captured by showDialog.
            lbl_unit = new JLabel( scaleBar.unit );
            gridbag.setConstraints( lbl_unit, c );
            this.add( lbl_unit );
            
            c.gridx = 2;
            c.gridy = 1;
            JLabel lbl_pixels = new JLabel( "pixels" );
            gridbag.setConstraints( lbl_pixels, c );
            this.add( lbl_pixels );
            
        }
        //--------------------------------------------
        boolean applyInputs() {
        	boolean success=true;
        	if( !UtilsLeo.isDoubleString( tf_length.getText()) )
        			success = false;
        
        	Handler.instance().setSpecialBorder( tf_length, success);
        	if(success)
        	{
        		if( !UtilsLeo.isIntegerString( tf_width.getText()) )
        		{	success = false;
        			Handler.instance().setSpecialBorder( tf_width, false);
        		}else
        			Handler.instance().setSpecialBorder( tf_width, true);
        		
        		if(success)
        		{
        			if( !UtilsLeo.isIntegerString( tf_font.getText()) )
        			{	success = false;
        				Handler.instance().setSpecialBorder( tf_font, false);
        			}  
        			else  
        				Handler.instance().setSpecialBorder( tf_font, true);
        		}
        	}
        	if(success)
        	{
        		scaleBar.barLength = UtilsLeo.stringToDouble( tf_length.getText().trim());
        		// Thickness and font size are parsed as doubles and truncated to int.
        		barThickness = (int)UtilsLeo.stringToDouble( tf_width.getText().trim());
        		fontSize = (int)UtilsLeo.stringToDouble( tf_font.getText().trim());
        	}
        	return success;
        }

        //---------------------------------------------
        class PropertyAction implements ActionListener {
            /**
             * Combo boxes set the static color or location; any other source is handled as a
             * button by its action command.
             */
            public void actionPerformed( ActionEvent e ) {
                Object source = e.getSource();
                JComboBox cb_source = null;
                if( source instanceof JComboBox )
                    cb_source = (JComboBox)source; 

                if( cb_source != null )
                {
                    String command = cb_source.getActionCommand();
                    if( command.equals( "color_action" ) )
                    {
                    		color = (String)cb_source.getSelectedItem(); 
                    }
                    else if( command.equals( "location_action" ) )
                    {
                    		location = (String)cb_source.getSelectedItem(); 
                    }
                } else
                {
	                AbstractButton cb_source_check = (AbstractButton)source; // bold font, all slices or hide text
	                String command = cb_source_check.getActionCommand();
	                if( command.equals( "bold_font" ) )
	                	boldFont = cb_source_check.isSelected();
	                else if( command.equals( "all_slices" ) )
	                	allSlices = cb_source_check.isSelected();
	                else if( command.equals( "hide_text" ) )
	                	hideText = cb_source_check.isSelected();
                }
            }
        }
        /**
         * Alias to the outer instance, used for its per-instance fields.
         */
        ScaleBar scaleBar = ScaleBar.this;
        JTextField tf_length, tf_width, tf_font;
        JLabel lbl_unit;
        PropertyAction m_action;

    }
    /** Shows the dialog for debugging. */
    public static void main(String[] args) {
        Handler.instance().setLookFeel(); 
        ScaleBar pl = new ScaleBar(null);

        pl.showDialog();
    }

   
}
