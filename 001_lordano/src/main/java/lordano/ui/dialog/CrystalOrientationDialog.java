/*
 * A modal-capable Swing dialog that lets the user pick a crystal orientation from a combo box and,
 * for one choice, enter three rotation angles in degrees. The caller sets the anisotropy type
 * first, which fills the combo box, then shows the dialog; after it hides, the caller reads
 * isSpecialOrientation, getSpecialOrientation and getEulerAngles. The inner ButtonAction listener
 * is shared by the buttons and the combo box. It routes OK to MainPanel validation, closes on
 * Cancel, and adds or removes the angle rows when the selection changes. m_isSpecialOrientation
 * and m_anisotropyType are outer fields that the inner panels read and write.
 */
package lordano.ui.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Category;

import lordano.core.Math.DielectricTensor;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;

public class CrystalOrientationDialog extends JDialog{
    
    protected Category m_cat = Category.getInstance( "lordano.ui.dialog.CrystalOrientationDialog");
    protected MainPanel m_mainPanel;
    protected ButtonPanel m_buttonPanel;
    protected ButtonAction m_action;
    /**
     * True while the angle rows are absent, meaning no angles need reading; MainPanel.modifyPanel
     * is the only place that changes it.
     */
    protected boolean m_isSpecialOrientation = false;
    /**
     * Only the value 1 enables the full orientation list and the angle-entry switching; any other
     * value restricts the combo box to a single entry.
     */
    protected int m_anisotropyType;
    
    private Color button_clr = Handler.instance().getButtonBackground();
    
    private Font button_fnt = Constants.buttons_font;
    private Font list_fnt = Constants.list_font;
    private Font title_fnt = Constants.title_font;
    private String icons_dir = Constants.icons_directory;

    /** Creates a new instance of CrystalOrientationDialog */
    
    public CrystalOrientationDialog( Frame parent, boolean modal) {
        super(parent, modal);
        // Layout must come before help setup, because configureHelp looks up the Help button on
        // the button panel.
        buildLayout();
        configureHelp();
    }
    
    
    /**
     * Places the main panel in row 0 and the button panel in row 1 of the content pane, both
     * stretched to fill with 5-pixel insets.
     */
    private void buildLayout()
    {
        // Dialog properties
        addWindowListener( new WindowAdapter() {
            public void windowClosing( WindowEvent e) {
                closeDialog( e);
            }
        } );
        // The listener is created before both panels because their constructors register it on
        // their buttons and combo box as they are built.
        m_action = new ButtonAction();
        m_mainPanel = new MainPanel();
        m_buttonPanel = new ButtonPanel();
        // set layout
        getContentPane().setLayout(new GridBagLayout() );
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5,5,5,5), 0,0);
        // add main panel
        getContentPane().add( m_mainPanel, gbc);
        // add button panel
        gbc.gridy = 1 ;
        getContentPane().add( m_buttonPanel, gbc);
        // set size to fit contents
        pack();
    }
    
    private void configureHelp()
    {
         try
        {
            // Any failure to obtain the help broker or register the topic is logged, and the
            // dialog still works without help.
            TFPropMgr.instance().getHelpBroker()
                    .enableHelpOnButton( m_buttonPanel.getButton("Help"), "AnisotropicOrientation_help", null );
        }catch( Exception e)
        {
            m_cat.error( "Cannot find help", e);
        }
    }
 
     public boolean isSpecialOrientation()
    {
        return m_isSpecialOrientation;
    }
    
    /**
     * Returns the combo box index, which is -1 when nothing is selected, for example before
     * setAnisotropyType has filled the list.
     */
    public int getSpecialOrientation()
    {
        return m_mainPanel.getComboBox().getSelectedIndex();
    }
    
    public double[] getEulerAngles()
    {
        // Returns the array built by the last OK press that reached the parsing step; it is null
        // if no such press has happened yet.
        return m_mainPanel.getAnglesData();
    }
    
    /**
     * Must be called before the dialog is shown, since the constructor leaves the combo box empty.
     */
    public void setAnisotropyType( int type)
    {
        m_anisotropyType = type;
        m_mainPanel.updateType();
    }
    
    /**
     * Centers the dialog on each show, but not on hide, and only then hands over to JDialog.
     */
    public void setVisible( boolean b)
    {
        if( b)
        {
            UtilsLeo.centerDialog(this);
        }
        super.setVisible(b);
    }
    
    
    /** Closes the dialog */
    private void closeDialog(WindowEvent evt)
    {                
        // The window-close path both hides and disposes, as the Cancel button does; OK only hides.
        super.setVisible( false);
        dispose();
    }
    
     /**
      * Stand-alone launcher that configures logging and opens the dialog with type 1, so the full
      * orientation list is shown.
      */
     public static void main( String[] args)
    {
        Handler.instance().configureLog();
        CrystalOrientationDialog cod = new CrystalOrientationDialog( new Frame(), true);
        cod.setAnisotropyType( 1);
        cod.setVisible(true);
    }

    // ************************** INNER CLASSES **************************//
    
    protected class ButtonPanel extends JPanel
    {
        /**
         * Fixed button size, applied as preferred, minimum and maximum so GridBagLayout never
         * resizes the buttons.
         */
        private static final int BTN_WIDTH = 116;
        private static final int BTN_HEIGHT = 26;
        
        private JButton btn_OK;
        private JButton btn_Cancel;
        private JButton btn_Help;
        
        protected ButtonPanel()
        {
            super( true );
            buildButtons();
        }
        
        private void buildButtons()
        {
            setBorder( Constants.getBorder( 2, ""));
            setLayout( new GridBagLayout() );
            
            /***************************** OK Button **************************/
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(10,10,10,5), 0,0);
            // The visible label is "O.K" while the lookup key in getButton is "O.K."; the key is
            // matched against the argument, not against the label.
            btn_OK = createButton("O.K", "cache.gif");
            btn_OK.addActionListener(m_action);
            add(btn_OK, gbc);
            
            /**************************** Cancel Button ***********************/
            gbc.gridx = 1;
            gbc.insets = new Insets( 10, 5, 10, 5);
            btn_Cancel = createButton("Cancel", "Cancel_.gif");
            btn_Cancel.addActionListener(m_action);
            add(btn_Cancel, gbc);
            
            /****************************** Help Button ***********************/
            gbc.gridx = 2;
            gbc.insets = new Insets( 10, 5, 10, 10);
            // Help gets no action listener here; its behaviour comes from the help broker in
            // configureHelp.
            btn_Help = createButton("Help", "QuestionDialog.gif");
            add(btn_Help, gbc);
        }
        
        private JButton createButton( String label, String iconfile)
        {
            JButton btn = new JButton(label);
            btn.setIcon( Handler.instance().getImage(iconfile) );
            btn.setBackground( button_clr );
            btn.setFont( button_fnt);
            btn.setPreferredSize( new Dimension( BTN_WIDTH, BTN_HEIGHT));
            btn.setMinimumSize( new Dimension( BTN_WIDTH, BTN_HEIGHT ) );
            btn.setMaximumSize( new Dimension( BTN_WIDTH, BTN_HEIGHT ));
            return btn;
        }
        
        protected JButton getButton( String name)
        {                        
            // Any name other than "O.K." or "Cancel", including "Help", falls through to the Help
            // button.
            return name.equals("O.K.") ? btn_OK :
                                         name.equals("Cancel") ? btn_Cancel :
                                                                 btn_Help; 
        }
    }

    protected class MainPanel extends JPanel
    {
        private JComboBox cb_orientation;
        private JTextField tf_xAxis;
        private JTextField tf_yAxis;
        private JTextField tf_zAxis;
      
        /**
         * Filled only by OK_action; stays null until then.
         */
        private double[] angleData;
        private JLabel x_label, y_label, z_label;
        
        /**
         * Kept as a field so modifyPanel can reuse it when adding rows later. Each addition resets
         * gridx, gridy, insets and anchor because the object keeps earlier values.
         */
        private GridBagConstraints gbc; 
        
        protected MainPanel()
        {
            super(true);
            buildControls();
        }
        
        private void buildControls()
        {
            setBorder( Constants.getBorder( 2, ""));
            setLayout( new GridBagLayout() );
            
            cb_orientation = new JComboBox();
            cb_orientation.setModel( new DefaultComboBoxModel() );
            cb_orientation.setPreferredSize( new Dimension( 220, 26 ) );
            cb_orientation.setMinimumSize( new Dimension( 220, 26 ) );
            cb_orientation.setMaximumSize( new Dimension( 220, 26 ) );
            // The shared listener reacts to selection changes to show or hide the angle rows.
            cb_orientation.addActionListener( m_action );
            
            gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                    GridBagConstraints.NONE, new Insets(10,10,5,5), 0,0);
            add(createLabel("Orientation"), gbc);
            
            gbc.gridx = 1;
            gbc.insets = new Insets( 10, 5, 5, 10);
            add(cb_orientation, gbc);           
        }
        
        protected JComboBox getComboBox()
        {
            return cb_orientation;
        }
        
        /**
         * Type 1 loads every entry of DielectricTensor.Label. Any other type loads only Label[3]
         * and hides the angle rows, so the special-orientation flag becomes true.
         */
        protected void updateType()
        {
            DefaultComboBoxModel model = (DefaultComboBoxModel)cb_orientation.getModel();
            if( m_anisotropyType == 1){
                model.removeAllElements();
                for( int i = 0; i < DielectricTensor.Label.length; i++){
                   model.addElement( DielectricTensor.Label[ i]);
                }
            }else {
                model.removeAllElements();
                model.addElement( DielectricTensor.Label[3] );
                modifyPanel( false);
            }
        }
        
        /**
         * true adds three label and field rows in rows 1 to 3; false removes them and marks the
         * orientation as special. Either way pack() then resizes the outer dialog to fit.
         */
        protected void modifyPanel(boolean modify)
        {
            // insert fields 
            if( modify)
            {
                // The panel starts with 2 components (label and combo box) and holds 8 once the
                // rows are added. The count above 3 therefore stops the rows being added twice
                // when index 3 is re-selected.
                if( this.getComponentCount() > 3) return;
                gbc.gridy = 1;
                gbc.gridx = 0;
                gbc.insets = new Insets(10,10,5,5);
                gbc.anchor = GridBagConstraints.EAST;
                x_label = createLabel("Rotation about X-axis( \u03B8 )[deg]");
                add( x_label, gbc );
                
                tf_xAxis = createAxisField();
                gbc.gridy = 1;
                gbc.gridx = 1;
                gbc.insets = new Insets(5,10,5,10);
                gbc.anchor = GridBagConstraints.WEST;
                add( tf_xAxis, gbc );
                
                gbc.gridy = 2;
                gbc.gridx = 0;
                gbc.insets = new Insets(10,10,5,5);
                y_label = createLabel("Rotation about Y_Axis ( \u03C8 )[deg]");
                gbc.anchor = GridBagConstraints.EAST;
                add( y_label, gbc);
                
                tf_yAxis = createAxisField();
                gbc.gridy = 2;
                gbc.gridx = 1;
                gbc.insets = new Insets(5,10,5,10);
                gbc.anchor = GridBagConstraints.WEST;
                add( tf_yAxis, gbc);
                
                gbc.gridy = 3;
                gbc.gridx = 0;
                gbc.insets = new Insets(10,10,5,5);
                gbc.anchor = GridBagConstraints.EAST;
                z_label = createLabel("Rotation about Z_Axis ( \u03C6 )[deg]");
                add(z_label, gbc);
                
                tf_zAxis = createAxisField();
                gbc.gridy = 3;
                gbc.gridx = 1;
                gbc.insets = new Insets(5,10,5,10);
                gbc.anchor = GridBagConstraints.WEST;
                add( tf_zAxis, gbc);
                
                m_isSpecialOrientation = false;
            }else{
                // delete fields
                if( tf_xAxis != null) remove( tf_xAxis);
                if( tf_yAxis != null) remove( tf_yAxis);
                if( tf_zAxis != null) remove( tf_zAxis);
                if( x_label != null) remove( x_label);
                if( y_label != null) remove( y_label);
                if( z_label != null) remove( z_label);
                m_isSpecialOrientation = true;
            }
            pack();
        }
        
        /**
         * Returns true when the dialog may close. With the angle rows hidden no input is needed.
         * Otherwise all three fields must parse, and a NumberFormatException keeps the dialog
         * open.
         */
        protected boolean OK_action()
        {
            if(m_isSpecialOrientation) return true;
            // else, build angle data
            angleData = new double[3];
            try{
                // The order is X (theta), Y (psi), Z (phi), stored at indexes 0, 1 and 2.
                angleData[0] = UtilsLeo.stringToDouble( tf_xAxis.getText());
                angleData[1] = UtilsLeo.stringToDouble( tf_yAxis.getText());
                angleData[2] = UtilsLeo.stringToDouble( tf_zAxis.getText());
                
            }catch( NumberFormatException e)
            {
                return false;
            }
           
            return true;
        }
        
        protected double[] getAnglesData()
        {
            return angleData;
        }
        
        private JTextField createAxisField()
        {
            JTextField tf = new JTextField();
            tf.setPreferredSize( new Dimension( 116, 26));
            tf.setMinimumSize( new Dimension( 116, 26));
            tf.setMaximumSize( new Dimension( 116, 26));
            return tf;
        }
        
        private JLabel createLabel( String title)
        {
            JLabel lbl = new JLabel(title);
            // Labels share the 220-pixel width of the combo box so the left column lines up.
            lbl.setPreferredSize( new Dimension( 220, 26));
            lbl.setFont( title_fnt );
            lbl.setHorizontalAlignment( JLabel.CENTER);
            return lbl;
        }
    }
    
    protected class ButtonAction implements ActionListener{
        
        protected ButtonAction()
        {
        }
        
        public void actionPerformed( ActionEvent e)
        {
            Object source = e.getSource();
            // OK hides without disposing, so the caller of a modal dialog can still read the
            // results afterwards; invalid input leaves it showing.
            if( source == m_buttonPanel.getButton("O.K.")){
                if( m_mainPanel.OK_action() ){
                    setVisible(false);
                }
            }else if( source == m_buttonPanel.getButton("Cancel") ){
                setVisible(false);
                dispose();
            }else if( source == m_mainPanel.getComboBox() ) {
                // For types other than 1, selection changes never alter the panel; updateType has
                // already hidden the rows.
                if( m_anisotropyType != 1) return;
                // Index 3 is the only selection that shows the angle fields; every other index
                // removes them and sets the special-orientation flag.
                if( m_mainPanel.getComboBox().getSelectedIndex() == 3)
                    m_mainPanel.modifyPanel( true );
                else
                    m_mainPanel.modifyPanel( false);
            }
        }
        
    }
}
