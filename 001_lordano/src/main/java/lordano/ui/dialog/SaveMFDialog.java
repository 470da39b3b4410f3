/*
 * Collects a new name and a comment, and records which of three buttons closed the dialog; callers
 * read the outcome through getFlag, getNewName and getComment. The constructor builds three
 * bordered panels with LambdaLayout and wires one window listener and one shared action listener,
 * which routes clicks by event source to handleSaveAs, handleRename or handleCancel. Save-as and
 * rename both need a non-empty new name and set the flag to "SaveAs" or "Rename". If
 * setMaterialDialog was called first, they also force the new name to carry the current name's
 * extension through fixExtension. Cancel sets the flag to an empty string and disposes the dialog.
 */
package lordano.ui.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.layout.LambdaLayout;

/**
 * Save dialog offering save-as, rename and cancel.
 */
public class SaveMFDialog extends JDialog
{

    /**
     * Stays null until save-as or rename succeeds, then holds the new-name text, adjusted by
     * fixExtension in material mode.
     */
    private String m_name;
    /**
     * Null until a button acts, then "SaveAs", "Rename" or "" after cancel; closing the window
     * through hideDialog leaves it as it was.
     */
    private String flag;
    /**
     * Only ever switched on; no method turns material mode off again.
     */
    private boolean MATERIAL_DLG=false;
    private Color button_clr= Handler.instance().getButtonBackground();
    private Font button_fnt= Constants.buttons_font;
    private Font title_fnt= Constants.title_font;
    
    public void setMaterialDialog(){
        MATERIAL_DLG = true;
    }

    public String getNewName(){
        return m_name;
    }
    
    public void setNewName(String nm){
        tf_new.setText(nm);
    }
    
    /**
     * The current name is the source of the extension that fixExtension enforces, so in material
     * mode set it before the user presses a button.
     */
    public void setOldName(String nm){
        tf_current.setText(nm);
    }
    
    public String getFlag(){
        return flag;
    }

    /**
     * Read live from the field, so an untouched dialog returns the preset text "Comment".
     */
    public String getComment(){
        return tf_comment.getText();
    }

    public SaveMFDialog(Frame parent, boolean modal)
    {
        super(parent, modal);

        LambdaLayout layout = new LambdaLayout();
        getContentPane().setLayout(layout);
        setBackground(Color.lightGray);
        setFont(new Font("Dialog", Font.PLAIN, 12));
        // Calls the overridden setVisible with false, so the centering branch is skipped and the
        // dialog only starts hidden.
        setVisible(false);
        getContentPane().add(bp_left, "0,0,1,1,0,wh,2");
        getContentPane().add(bp_bottom, "0,1,4,1,0,wh,2");
        getContentPane().add(bp_top, "1,0,3,1,0,wh,2");
        bp_top.setBorder(BorderFactory.createLineBorder(Color.black));
        bp_left.setBorder(BorderFactory.createLineBorder(Color.black));
        bp_bottom.setBorder(BorderFactory.createLineBorder(Color.black));
        bp_left.setLayout(new LambdaLayout());
        bp_left.add(btn_SaveAs, "0,0,1,1,0,,10");
        bp_left.add(btn_ReName, "0,1,1,1,0,,10");
        bp_left.add(btn_Cancel, "0,2,1,1,0,,10");
        
        btn_SaveAs.setLabel("SaveAs");
        btn_SaveAs.setBackground(button_clr);
        btn_SaveAs.setFont(button_fnt);
        btn_SaveAs.setIcon(Handler.instance().getImage("SaveProject_.gif"));
        btn_SaveAs.setBounds(10, 21, 100, 24);
        
        btn_ReName.setLabel("ReName");
        btn_ReName.setBackground(button_clr);
        btn_ReName.setFont(button_fnt);
        btn_ReName.setIcon(Handler.instance().getImage("Rename.gif"));
        btn_ReName.setBounds(10, 54, 100, 24);
        
        btn_Cancel.setLabel("Cancel");
        btn_Cancel.setBackground(button_clr);
        btn_Cancel.setFont(button_fnt);
        btn_Cancel.setIcon(Handler.instance().getImage("Cancel_.gif"));
        btn_Cancel.setBounds(10, 87, 100, 24);
        
        bp_top.setLayout(new LambdaLayout());
        bp_top.add(tf_current, "1,0,1,1,0,w,20");
        tf_current.setBounds(198, 21, 100, 27);
        bp_top.add(tf_new, "1,1,1,1,0,w,20");
        tf_new.setBounds(198, 75, 100, 27);
        lbl_current.setText("Current Name:");
        lbl_current.setAlignment(0);
        lbl_current.setBounds(114, 21, 84, 30);
        lbl_current.setFont(title_fnt);
        bp_top.add(lbl_current, "0,0,1,1,0,,5");
        lbl_newName.setText("New Name:");
        lbl_newName.setAlignment(0);
        lbl_newName.setFont(title_fnt);
        lbl_newName.setBounds(114, 75, 84, 30);
        bp_top.add(lbl_newName, "0,1,1,1,0,,10");
        bp_bottom.setLayout(new LambdaLayout());
        tf_comment.setText("Comment");
        bp_bottom.add(tf_comment, "1,0,5,1,0,w,10");
        tf_comment.setBounds(114, 132, 258, 27);
        lbl_comment.setText("Comment");
        lbl_comment.setFont(title_fnt);
        bp_bottom.add(lbl_comment, "0,0,1,1,0,w,10");
        validate();
        lbl_comment.setBounds(36, 132, 76, 24);
        setTitle("Save Options");
        pack();

        // Runs after pack, so the dialog always opens at 485 by 250, whatever size pack computed.
        setSize(485, 250);
        SymWindow aSymWindow = new SymWindow();
        addWindowListener(aSymWindow);
        SymAction lSymAction = new SymAction();
        btn_SaveAs.addActionListener(lSymAction);
        btn_ReName.addActionListener(lSymAction);
        btn_Cancel.addActionListener(lSymAction);
    }

    /**
     * On the first call only, grows the window by its insets and shifts each top-level component
     * right and down by the left and top insets. The size is captured before super.addNotify
     * creates the native peer. Example: 485x250 with insets left 4, right 4, top 30 and bottom 4
     * becomes 493x284.
     */
    public void addNotify()
    {
        Dimension dimd = getSize();

        super.addNotify();

        // Later addNotify calls would otherwise grow the window and shift components again each
        // time.
        if (fComponentsAdjusted)
        {
            return;
        }

        setSize(insets().left + insets().right + dimd.width, insets().top + insets().bottom + dimd.height);

        Component acomponent[] = getComponents();


        for (int i = 0; i < acomponent.length; i++)
        {
            Point p = acomponent[i].getLocation();

            p.translate(insets().left, insets().top);
            acomponent[i].setLocation(p);
        }

        fComponentsAdjusted = true;
    }

    /**
     * False by default, and set true after the first inset adjustment in addNotify.
     */
    boolean fComponentsAdjusted;

    public SaveMFDialog(Frame parent, String title, boolean modal)
    {
        this(parent, modal);
        setTitle(title);
    }

    /**
     * When showing, centers over the parent's bounds. Example: a parent at x=100 with width 800
     * and a dialog width of 485 gives x = 100 + 315/2 = 257 under integer division. Hiding skips
     * repositioning.
     */
    public void setVisible(boolean vis)
    {
        if (vis)
        {
            Rectangle bnds = getParent().getBounds();
            Rectangle myBnds = getBounds();

            setLocation(bnds.x + (bnds.width - myBnds.width) / 2, bnds.y + (bnds.height - myBnds.height) / 2);
        }
        super.setVisible(vis);
    }

    /**
     * These instance initializers run before the constructor body, so the constructor can use
     * these components even though they are declared after it.
     */
    JButton btn_SaveAs = new JButton();
    JButton btn_ReName = new JButton();
    JButton btn_Cancel = new JButton();
    JPanel bp_top = new JPanel();
    JPanel bp_left = new JPanel();
    JPanel bp_bottom = new JPanel();
    TextField tf_current = new TextField();
    TextField tf_new = new TextField();
    Label lbl_current = new Label();
    JTextField tf_comment = new JTextField();
    Label lbl_comment = new Label();
    Label lbl_newName = new Label();

    /**
     * Routes the close button of this window to hideDialog, which only hides the dialog; it is not
     * disposed and the flag keeps its previous value.
     */
    class SymWindow extends WindowAdapter
    {
        private final SaveMFDialog dialog;

        SymWindow()
        {
            dialog = SaveMFDialog.this;
        }

        public void windowClosing(WindowEvent event)
        {
            Object object = event.getSource();

            if (object == dialog)
            {
                dialog.hideDialog(event);
            }
        }
    }

    void hideDialog(WindowEvent event)
    {
        setVisible(false);
    }

    /**
     * A single instance serves all three buttons and dispatches on the identity of the event
     * source; events from any other source are ignored.
     */
    class SymAction implements ActionListener
    {
        private final SaveMFDialog dialog;

        SymAction()
        {
            dialog = SaveMFDialog.this;
        }

        public void actionPerformed(ActionEvent event)
        {
            Object object = event.getSource();

            if (object == dialog.btn_SaveAs)
            {
                dialog.handleSaveAs(event);
            }
            else if (object == dialog.btn_ReName)
            {
                dialog.handleRename(event);
            }
            else if (object == dialog.btn_Cancel)
            {
                dialog.handleCancel(event);
            }
        }
    }
    
    /**
     * The emptiness test uses equals(""), so a name of only spaces passes. On success the dialog
     * is hidden but not disposed. On an empty name a warning pops up, the dialog stays open and
     * the flag is unchanged.
     */
    void handleSaveAs(ActionEvent e)
    {
        if (!tf_new.getText().equals("")) {
            flag="SaveAs";
            m_name= tf_new.getText();
            // fixExtension reassigns m_name, so the plain assignment above is the final name only
            // outside material mode.
            if( MATERIAL_DLG){
                fixExtension();
            }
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
            if( MATERIAL_DLG){
                fixExtension();
            }
            setVisible(false);
        }else{
            String msgInfo[]={"Cannot Complete Save", "Please Enter The Name"};
            Handler.instance().popMessage(msgInfo, "Save Problem", "warning");
        }
    }
    
    /**
     * m_name keeps whatever it held before, which is null if no save or rename ever succeeded.
     */
    void handleCancel(ActionEvent e)
    {
        setVisible(false);
        dispose();
        flag="";
    }
    
    /**
     * The extension is everything from the first '.' of the current name. Example: current
     * "si.mat" and new "oxide" give "oxide.mat". New "oxide.txt" also gives "oxide.mat". New
     * "a.b.mat" gives ".b.mat" as its extension, which does not match, so it becomes "a.mat". Each
     * change pops a warning.
     */
    private void fixExtension(){
        String current_name= tf_current.getText();
        String new_name= tf_new.getText();
        String ext;
        
        // A dot at index 0, as in ".mat", counts as no extension, so the new name passes through
        // unchanged.
        if( current_name.indexOf('.')>0 ){
            ext= current_name.substring( current_name.indexOf('.'), current_name.length());
            if( new_name.indexOf('.')>0 ){
                String new_ext= new_name.substring( new_name.indexOf('.'), new_name.length());
                // Matching extensions leave the name as typed and show no message.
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
        
        // Writing the result back keeps the visible field and m_name equal.
        tf_new.setText(new_name);
        m_name = new_name;
    }
}
