/*
 * Collects a new name and a comment, and records which of three buttons closed the dialog. The
 * layout is built with GridBagLayout and Handler's factory helpers instead of fixed bounds. An
 * integer dialog type chooses the title and whether the new name must keep the current name's
 * extension. The constructor defaults the type to MATERIAL_DLG, so extension enforcement is on
 * until setDialogType picks another type. Buttons are told apart by action-command strings given
 * at creation and matched in SymAction. Save-as and rename set the flag to "SaveAs" or "Rename"
 * and hide the dialog; close sets "" and disposes it.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Save dialog offering save-as, rename and close, with a title chosen by dialog type.
 */
public class SaveOptionsDialog extends JDialog {

    /**
     * Type codes for setDialogType; beyond the title, only MATERIAL_DLG changes behaviour by
     * turning on fixExtension.
     */
    public final static int MATERIAL_DLG=1;
    public final static int FILMSTACK_DLG=2;
    public final static int PROJECT_DLG=3;
    public final static int CALC_RECIPE=4;
    public final static int MEASUREMENT_DLG=5;
    JTextField tf_comment;
    JTextField tf_current, tf_new;
    private Font title_fnt = Constants.title_font;
    private String flag;
    private String m_name;
    private int m_type;

    public SaveOptionsDialog(Frame parent, boolean modal) {
        super(parent, modal);

        // The default means a dialog never given a type still enforces material extensions.
        m_type=MATERIAL_DLG;

        buildLayout();
    }

    public SaveOptionsDialog(Frame parent, String title, boolean modal) {
        this(parent, modal);
        setTitle(title);
    }
    
    /**
     * Places the button panel at column 0 and the names panel at column 1, both spanning rows 0–1,
     * with the comment panel across all three columns in row 2. The single gbc object is mutated
     * between adds, so each add depends on the values left by the previous step.
     */
    private void buildLayout() {
        GridBagLayout gbl = new GridBagLayout();
        getContentPane().setLayout(gbl);
        setResizable(false);
        
        //GridBagConstraints(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int anchor, int fill, Insets insets, int ipadx, int ipady) 
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 2, 0, 0, 10, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0);
        // to contain save feature buttons
        JPanel jpButtons = new JPanel();
        // The widths 120 + 250 add up to the 370 given to the comment panel, so the bottom row
        // matches the top row.
        jpButtons.setPreferredSize(new Dimension(120, 150));
        
        JPanel jpNames = new JPanel();
        jpNames.setPreferredSize(new Dimension(250, 150));
        
        JPanel jpComment = new JPanel();
        jpComment.setPreferredSize(new Dimension(370, 50));
        
        jpNames.setBorder(Constants.getBorder(2,""));
        jpButtons.setBorder(Constants.getBorder(2,""));
        jpComment.setBorder(Constants.getBorder(2,""));
        gbl.setConstraints(jpButtons, gbc);
        getContentPane().add(jpButtons);
        // gridheight is still 2 from the initial constraints, so the names panel spans the same
        // two rows as the buttons.
        gbc.gridx=1;
        gbc.gridwidth=2;
        gbl.setConstraints(jpNames, gbc );
        getContentPane().add(jpNames);
        // The row index is 2 because the two upper panels occupy rows 0 and 1.
        gbc.gridx=0;   gbc.gridy=2;  gbc.gridheight=1;   gbc.gridwidth=3;   gbc.weightx=1.0;   gbc.fill= GridBagConstraints.HORIZONTAL;
        gbl.setConstraints(jpComment, gbc);
        getContentPane().add(jpComment);
        
        // Layout of the SaveOptions panel: buttons
        jpButtons.setLayout( new FlowLayout( FlowLayout.LEADING, 10, 10) );
        // One listener serves all three buttons; the command strings passed below ("saveas",
        // "rename", "cancel") must match the strings tested in SymAction.actionPerformed.
        SymAction lSymAction = new SymAction();
        String help[]= new String[1];
        
        help[0]= "Save using selected new name";
        jpButtons.add( Handler.instance().createFullButton("SaveAs", "SaveProject_.gif", 100, 24, help, lSymAction, "saveas") );
        
        help[0]= "Rename existing record in the database";
        jpButtons.add( Handler.instance().createFullButton("Rename", "Rename.gif", 100, 24, help, lSymAction, "rename") );
        
        help[0]= "Close dialog";
        jpButtons.add( Handler.instance().createFullButton("Close", "Cancel_.gif", 100, 24, help, lSymAction, "cancel") );
        // Layout of the SaveOptions panel: name
        GridBagLayout gbl1 = new GridBagLayout();
        // The insets are replaced for each cell, giving a 5-pixel gap between each label and its
        // field and 10 pixels at the outer edges.
        GridBagConstraints gbc1 = new GridBagConstraints(0, 0, 1, 1, 0, 0, 10, GridBagConstraints.NONE, new Insets(10,10,10,5), 0, 0);
        jpNames.setLayout(gbl1);
        JLabel lblCurrentName= new JLabel("Current Name:");
        lblCurrentName.setPreferredSize( new Dimension(84, 25) );
        //GridBagConstraints(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int anchor, int fill, Insets insets, int ipadx, int ipady) 
        gbl1.setConstraints(lblCurrentName, gbc1);
        jpNames.add(lblCurrentName);
        help[0]= "Current name";
        tf_current= Handler.instance().createTextField("", 100, 25, help);
        // Read-only, because this text is the extension source for fixExtension and is set only
        // through setOldName.
        tf_current.setEditable(false);
        gbc1.gridx=1;  gbc1.insets=new Insets(10,5,10,10);
        gbl1.setConstraints(tf_current, gbc1);
        jpNames.add(tf_current);
        JLabel lblNewName= new JLabel("New name:");
        lblNewName.setPreferredSize( new Dimension(84, 25) );
        gbc1.gridx=0;  gbc1.gridy=1;  gbc1.insets=new Insets(10,10,10,5);
        gbl1.setConstraints(lblNewName, gbc1);
        jpNames.add(lblNewName);
        help[0]= "New name";
        tf_new= Handler.instance().createTextField("", 100, 25, help);
        gbc1.gridx=1;  gbc1.gridy=1;  gbc1.insets=new Insets(10,5,10,10);
        gbl1.setConstraints(tf_new, gbc1);
        jpNames.add(tf_new);
        
        // layout of the SaveOptions panel: comment
        GridBagLayout gbl2 = new GridBagLayout();
        jpComment.setLayout(gbl2);
        GridBagConstraints gbc2 = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 10, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0);
        JLabel lblComment = new JLabel("Comment: ");
        lblComment.setPreferredSize( new Dimension(80,25) );
        gbl2.setConstraints(lblComment, gbc2);
        jpComment.add(lblComment);
        gbc2.gridwidth=2;    gbc2.gridx=1;  gbc2.fill=GridBagConstraints.HORIZONTAL;
        help[0]= "Comment regarding related to this record";
        // getComment returns this preset text "comment" unless the user or setComment changes it.
        tf_comment= Handler.instance().createTextField("comment", 250, 25, help);
        gbl2.setConstraints(tf_comment, gbc2);
        jpComment.add(tf_comment);
        
        // The dialog takes its packed preferred size, and setResizable(false) above keeps it
        // there.
        pack();
    }
    
    /**
     * Any value outside the five constants gets the generic title and no extension enforcement. A
     * title passed to the three-argument constructor is replaced by whatever this sets.
     */
    public void setDialogType(int type){
        m_type=type;
        switch(m_type){
            case MATERIAL_DLG: setTitle("Save Material"); break;
            case FILMSTACK_DLG: setTitle("Save Filmstack"); break;
            case PROJECT_DLG: setTitle("Save Project"); break;
            case CALC_RECIPE: setTitle("Save Calculation Recipe"); break;
            case MEASUREMENT_DLG: setTitle("Save Measured Data"); break;
            default: setTitle("Save Options"); break;
        }
    }

    /**
     * Null until save-as or rename succeeds.
     */
    public String getNewName(){
        return m_name;
    }
    
    public void setNewName(String nm){
        tf_new.setText(nm);
    }
    
    public void setOldName(String nm){
        tf_current.setText(nm);
    }
    
    public String getFlag(){
        return flag;
    }

    public String getComment(){
        return tf_comment.getText();
    }
    
    public void setComment(String comm){
        tf_comment.setText(comm);
    }

    /**
     * Only showing triggers recentering; hiding leaves the position alone.
     */
    public void setVisible(boolean b){
        if(b){  
            UtilsLeo.centerDialog(this);
        }
        super.setVisible(b);
    }
    
    /**
     * The emptiness check uses equals(""), so whitespace-only names pass. An empty name pops a
     * warning and leaves the dialog open with the flag unchanged. On success the dialog is hidden,
     * not disposed.
     */
    void handleSaveAs(ActionEvent e)
    {
        if (!tf_new.getText().equals("")) {
            flag="SaveAs";
            m_name= tf_new.getText();
            // Only the material type adjusts the name; for other types m_name stays exactly as
            // typed.
            if(m_type==MATERIAL_DLG)
                fixExtension();
            setVisible(false);
        }else{
            String msgInfo[]={"Cannot Complete Save", "Please Enter The Name"};
            Handler.instance().popMessage(msgInfo, "Save Problem", "warning");
        }
    }
    
    /**
     * Same as handleSaveAs except for the "Rename" flag value.
     */
    void handleRename(ActionEvent e)
    {
        if(!tf_new.getText().equals("")){
            flag="Rename";
            m_name= tf_new.getText();
            if(m_type==MATERIAL_DLG)
                fixExtension();
            setVisible(false);
        }else{
            String msgInfo[]={"Cannot Complete Save", "Please Enter The Name"};
            Handler.instance().popMessage(msgInfo, "Save Problem", "warning");
        }
    }
    
    /**
     * Sets the flag to "" so callers can tell a cancel from a save; m_name is left untouched.
     */
    void handleCancel(ActionEvent e)
    {
        setVisible(false);
        dispose();
        flag="";
    }
    
    /**
     * Takes the extension from the first '.' of the current name, and only when that dot sits
     * after index 0. Example: current "gold.mat" and new "ag.dat" give "ag.mat" with a mismatch
     * warning. New "ag" becomes "ag.mat" with a missing-extension warning.
     */
    private void fixExtension(){
        String current_name= tf_current.getText();
        String new_name= tf_new.getText();
        String ext;
        
        if( current_name.indexOf('.')>0 ){
            ext= current_name.substring( current_name.indexOf('.'), current_name.length());
            if( new_name.indexOf('.')>0 ){
                String new_ext= new_name.substring( new_name.indexOf('.'), new_name.length());
                if( !ext.equals(new_ext) ){  // corrupted ext
                    // fix the extension
                    new_name= new_name.substring(0, new_name.indexOf('.') )+ext;
                    
                    String msgInfo[]={"Extentions Must Match. Problem Fixed"};
                    Handler.instance().popMessage(msgInfo, "Extension Problem", "warning");
                }
            }else{
                new_name= new_name+ext;
                
                String msgInfo[]={"Extentions is Missing. Problem Fixed"};
                Handler.instance().popMessage(msgInfo, "Extension Problem", "warning");
            }
        }
        
        // Writing back keeps the field and m_name equal for the caller.
        tf_new.setText(new_name);
        m_name = new_name;
    }
    
    class SymAction implements ActionListener
    {
        private final SaveOptionsDialog dialog;

        SymAction()
        {
            dialog = SaveOptionsDialog.this;
        }

        public void actionPerformed(ActionEvent event)
        {
            // Casts the source to AbstractButton, so this listener works only on buttons. A
            // command matching none of the three strings is ignored.
            String command = ((AbstractButton)event.getSource()).getActionCommand();

            if( command.equals("saveas") )
            {
                dialog.handleSaveAs(event);
            }
            else if( command.equals("rename") )
            {
                dialog.handleRename(event);
            }
            else if(command.equals("cancel") )
            {
                dialog.handleCancel(event);
            }
        }
    }
}
