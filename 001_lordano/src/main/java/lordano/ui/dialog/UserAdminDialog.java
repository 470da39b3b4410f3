/*
 * Builds a modal Swing dialog for administering user profiles and groups held by a UserProperties
 * store. The left column holds a Close/Help panel, a users list and a groups list, and the right
 * column holds a form of profile fields. Left clicks on the lists load data into the form or the
 * users list, and right clicks open popup menus. Buttons and menu items share one listener that
 * dispatches on action commands: save, create and delete users, create and delete groups, and
 * close. After each change the list models are refilled from the store.
 */
package lordano.ui.dialog;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jdom.Element;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.LordanoListModel;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.UserProperties;

/**
 * Column 0 stacks the button panel, users list and groups list in rows 0 to 2, and the properties
 * panel spans those three rows in columns 1 and 2.
 */
public class UserAdminDialog extends JDialog
{
    /**
     * One listener shared by every button and menu item, dispatching on the action command; it
     * must exist before any component registers it.
     */
    ClickButton     m_action;
    JList           m_userList;
    JList           m_groupsList;
    /**
     * Single store instance used for every read and write, including those made by the inner
     * panel, so all views work against the same data.
     */
    UserProperties  m_userProp = new UserProperties();
    /**
     * Profile form; populateLists reads its group combobox, so it must be built before the lists
     * are filled.
     */
    UserPropertiesPanel m_userPanel;
    JPopupMenu      m_groupPopup;
    
    
    /**
     * The constructor builds, fills and packs the whole UI, so the dialog is ready to show once
     * construction returns.
     */
    public UserAdminDialog(Frame owner)
    {

        // The true flag makes the dialog modal, so setVisible(true) blocks the caller until the
        // dialog is hidden.
        super(owner, true);

        buildUi();

    }
    

    /**
     * Components are added in a fixed order because later steps depend on earlier ones: the
     * listener before any component that registers it, the form before populateLists, and pack
     * last so sizes reflect the filled lists.
     */
    private void buildUi()
    {
        ((JPanel) getContentPane()).setBorder(Constants.getBorder(2, ""));

        GridBagLayout gbl = new GridBagLayout();
        // The constraints object is reused for every child and only selected fields are changed
        // before each add, so each setConstraints call takes the values left by earlier steps.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                        GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                                        new Insets(5,5,5,5), 0, 0);
        getContentPane().setLayout(gbl);

        // Created before any component below registers it, including the Save button inside
        // UserPropertiesPanel, which reads this field while it is being built.
        m_action = new ClickButton();
        
        JPanel panel = new JPanel();
        panel.setPreferredSize(new Dimension(120,70));
        panel.setBorder(Constants.getBorder(2, ""));
        GridBagLayout gblC = new GridBagLayout();
        panel.setLayout(gblC);
        GridBagConstraints gbcC = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                        GridBagConstraints.CENTER, GridBagConstraints.VERTICAL,
                                        new Insets(5,5,5,5), 0, 0);
        // Close and Help sit in rows 0 and 1 of a small fixed-size panel; only Close gets an
        // action command and the shared listener.
        JButton b = Handler.instance().createButton("Close", "Cancel_.gif", 100, 20, new String[] {"Closes dialog"});
        b.setActionCommand("close");
        b.addActionListener(m_action);
        gblC.setConstraints(b, gbcC);
        panel.add(b);
        b = Handler.instance().createButton("Help", "QuestionDialog.gif", 100, 20, new String[] {"Show online help"});
        gbcC.gridy = 1;
        gblC.setConstraints(b, gbcC);
        panel.add(b);
        gbl.setConstraints(panel, gbc);
        getContentPane().add(panel);
        
        // The users list starts empty; populateLists fills it once all components exist.
        m_userList = new JList();
        m_userList.setModel(new LordanoListModel());
        JScrollPane spane = Handler.instance().createScrolledComponent(120, 150, m_userList, "Users");
        gbc.gridy = 1; gbc.gridheight = 1; gbc.fill=GridBagConstraints.VERTICAL;
        gbl.setConstraints(spane, gbc);
        getContentPane().add(spane);

        // Popup for the groups list; its items send create_group and delete_group to the shared
        // listener.
        JPopupMenu popup = new JPopupMenu();
        JMenuItem menuItem = Handler.instance().createMenuItem("Create Group", -1, -1, "Creates new Group");
        menuItem.setActionCommand("create_group");
        menuItem.addActionListener(m_action);
        popup.add(menuItem);
        menuItem = Handler.instance().createMenuItem("Delete Group", -1, -1, "Delete selected Group");
        menuItem.setActionCommand("delete_group");
        menuItem.addActionListener(m_action);
        popup.add(menuItem);
        m_groupsList = new JList();
        m_groupsList.setModel(new LordanoListModel());
        spane = Handler.instance().createScrolledComponent(120, 100, m_groupsList, "Groups");
        gbc.gridheight = 1;
        gbc.gridy = 2; 
        gbl.setConstraints(spane, gbc);
        getContentPane().add(spane);

        // The popup is copied into a final local so the anonymous listener can use it, since the
        // variable popup is reused below for the users menu.
        final JPopupMenu groupPopup = popup;
        m_groupsList.addMouseListener(new MouseAdapter() {
            // A right press opens the popup 10 pixels down and right of the pointer, and the
            // selection is left as it is, so Delete Group acts on the group selected earlier. Any
            // other press loads that group's members into the users list.
            public void mousePressed(MouseEvent e)
            {
                if(SwingUtilities.isRightMouseButton(e))
                        groupPopup.show(m_groupsList, e.getX() + 10, e.getY() + 10);
                else
                    UserAdminDialog.onGroupSelected(UserAdminDialog.this);
            }
        });
                
        // The same variable is reused for the users popup, and a second final copy is taken for
        // its listener.
        final JPopupMenu userPopup = popup = new JPopupMenu();
        menuItem = Handler.instance().createMenuItem("Create User", -1, -1, "Creates new User");
        menuItem.setActionCommand("create_user");
        menuItem.addActionListener(m_action);
        popup.add(menuItem);
        menuItem = Handler.instance().createMenuItem("Delete User", -1, -1, "Delete selected User");
        menuItem.setActionCommand("delete_user");
        menuItem.addActionListener(m_action);
        popup.add(menuItem);
        // Same pattern as the groups list: a right press shows the create/delete user menu, and
        // any other press loads the selected user into the form.
        m_userList.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e)
            {
                if(SwingUtilities.isRightMouseButton(e))
                        userPopup.show(m_userList, e.getX() + 10, e.getY() + 10);
                else
                    UserAdminDialog.onUserSelected(UserAdminDialog.this);
            }
        });
        
        // The form spans rows 0 to 2 and two columns, with BOTH fill so it takes any spare space
        // when the dialog grows.
        m_userPanel = new UserPropertiesPanel();
        gbc.gridy = 0; gbc.gridx = 1; gbc.gridheight = 3; gbc.gridwidth = 2; 
        			gbc.fill=GridBagConstraints.BOTH;
        gbl.setConstraints(m_userPanel, gbc);
        getContentPane().add(m_userPanel);

        setTitle("User Administrator");

        // Must follow the form's creation because populateLists fills the form's group combobox as
        // well as the two lists.
        populateLists();
        
        this.pack();

    }
    
    /**
     * Fills both lists from the store and copies the groups into the form's combobox as well. A
     * null array or list leaves that view empty.
     */
    private void populateLists()
    {
        String []users = m_userProp.getUserNames();
        List groups = m_userProp.getGroups();
        if(users != null)
            ((LordanoListModel)m_userList.getModel()).addArray(users);
        if(groups != null){
            ((LordanoListModel)m_groupsList.getModel()).addList(groups);
            // The combobox model is cast to DefaultComboBoxModel, which buildForm installs on
            // cb_group, so items can be added one at a time.
            DefaultComboBoxModel cmodel = (DefaultComboBoxModel)m_userPanel.cb_group.getModel();
            for(Object o : groups){
                cmodel.addElement(o);
            }
        }
    }
    
    /**
     * Loads the selected user's profile into the form. It returns without changing anything when
     * nothing is selected, when isAuthorized rejects the user for level argument 2, or when no
     * profile document is found.
     */
    private void loadSelectedUser()
    {
        String user = (String)m_userList.getSelectedValue();
        if(user == null)
            return;
        if(!m_userProp.isAuthorized(2, user))
            return;
        Document doc = m_userProp.getUserProfile(user);
        if(doc != null)
            m_userPanel.fillFields(doc);
    }
    
    /**
     * Shows only the selected group's members in the users list. The full list comes back only
     * when a save or delete refreshes it from getUserNames.
     */
    private void loadGroupUsers()
    {
        String group = (String)m_groupsList.getSelectedValue();
        if(group == null)
            return;
        // A null result clears the users list, so a group with no members found shows an empty
        // list rather than keeping the previous names.
        String [] users = m_userProp.getUsersFromGroup(group);
        if(users != null)
            ((LordanoListModel)m_userList.getModel()).addFreshArray(users);
        else
            ((LordanoListModel)m_userList.getModel()).clear();
    }

    
    /**
     * Centering happens before the call to super because, for this modal dialog,
     * super.setVisible(true) does not return until the dialog is hidden.
     */
    public void setVisible(boolean b)
    {
        if(b)UtilsLeo.centerDialog(this);
        super.setVisible(b);
    }

    /**
     * Static entry points called by the anonymous mouse listeners with the enclosing dialog passed
     * in explicitly.
     */
    static void onUserSelected(UserAdminDialog uad)
    {
        uad.loadSelectedUser();
    }
    
    static void onGroupSelected(UserAdminDialog uad)
    {
        uad.loadGroupUsers();
    }

    /**
     * Inner, non-static panel, so it uses the dialog's m_userProp and m_action directly. Column 0
     * holds name, password, hint, answer and the Save button, and column 1 holds access level,
     * feature level, capability, operation type and group.
     */
    class UserPropertiesPanel extends JPanel{
        JComboBox cb_accessLevel;
        JComboBox cb_capability;
        JComboBox cb_operationType;
        JComboBox cb_group;
        JTextField  tf_name, tf_password, tf_hint, tf_answer, tf_featureLevel; 
        
        /**
         * The true argument requests a double-buffered panel.
         */
        UserPropertiesPanel()
        {
            super(true);
            buildForm();
        }
        
        /**
         * Each label sits at an even row with top inset 5 and its field on the next row with top
         * inset 0, which keeps each field close to its own label. Column 0 skips row 8 so Save
         * lines up with the group combobox in row 9.
         */
        private void buildForm()
        {
            setBorder(Constants.getBorder(1, "User Properties"));
            GridBagLayout gbl = new GridBagLayout();
            setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                            GridBagConstraints.CENTER, GridBagConstraints.NONE,
                                            new Insets(5,5,5,5), 0, 0);
            JLabel l = new JLabel("Name");
            l.setPreferredSize(new Dimension(100, 20));
            gbl.setConstraints(l, gbc);
            add(l);
            gbc.gridy = 1;
            gbc.insets = new Insets(0,5,5,5);
            tf_name = Handler.instance().createTextField("", 100, 20, new String[] {"User name"});
            gbl.setConstraints(tf_name, gbc);
            add(tf_name);
            gbc.gridy = 2;
            gbc.insets = new Insets(5,5,5,5);
            l = new JLabel("Password");
            l.setPreferredSize(new Dimension(100, 20));
            gbl.setConstraints(l, gbc);
            add(l);
            gbc.gridy = 3;
            gbc.insets = new Insets(0,5,5,5);
            tf_password = Handler.instance().createTextField("", 100, 20, new String[] {"Login password"});
            gbl.setConstraints(tf_password, gbc);
            add(tf_password);
            gbc.gridy = 4;
            gbc.insets = new Insets(5,5,5,5);
            l = new JLabel("Hint");
            l.setPreferredSize(new Dimension(100, 20));
            gbl.setConstraints(l, gbc);
            add(l);
            gbc.gridy = 5;
            gbc.insets = new Insets(0,5,5,5);
            tf_hint = Handler.instance().createTextField("", 100, 20, new String[] {"Hint to recover forgotten password"});
            gbl.setConstraints(tf_hint, gbc);
            add(tf_hint);
            gbc.gridy = 6;
            gbc.insets = new Insets(5,5,5,5);
            l = new JLabel("Answer");
            l.setPreferredSize(new Dimension(100, 20));
            gbl.setConstraints(l, gbc);
            add(l);
            gbc.gridy = 7;
            gbc.insets = new Insets(0,5,5,5);
            tf_answer = Handler.instance().createTextField("", 100, 20, new String[] {"Answer to a hint to recover forgotten password"});
            gbl.setConstraints(tf_answer, gbc);
            add(tf_answer);

            gbc.gridy = 9;
            gbc.insets = new Insets(5,5,5,5);
            JButton b = Handler.instance().createButton("Save", "SaveProject_.gif", 120, 25, new String[] {"Saves user profile to the DB"});
            b.setActionCommand("save");
            b.addActionListener(m_action);
            gbl.setConstraints(b, gbc);
            add(b);

            // Switching to column 1 restarts at row 0, with the same label-then-field pattern.
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.insets = new Insets(5,5,5,5);
            l = new JLabel("Access Level");
            l.setPreferredSize(new Dimension(100, 20));
            gbl.setConstraints(l, gbc);
            add(l);
            gbc.gridy = 1;
            gbc.insets = new Insets(0,5,5,5);
            // Access level and operation type offer fixed arrays from ConfigurationManager, while
            // capability uses getAvaialbleLevels. All three are saved by selected index in
            // collectUserProfile.
            cb_accessLevel = new JComboBox(ConfigurationManager.Access_Level);
            cb_accessLevel.setPreferredSize(new Dimension(100, 20));
            cb_accessLevel.setMinimumSize(new Dimension(100, 20));
            gbl.setConstraints(cb_accessLevel, gbc);
            add(cb_accessLevel);
            gbc.gridy = 2;
            gbc.insets = new Insets(5,5,5,5);
            l = new JLabel("Features Level");
            l.setPreferredSize(new Dimension(100, 20));
            gbl.setConstraints(l, gbc);
            add(l);
            gbc.gridy = 3;
            gbc.insets = new Insets(0,5,5,5);
            tf_featureLevel = Handler.instance().createTextField("", 100, 20,
            			new String[] {"Available features level of the software"});
            // Read-only: the feature level is filled only from the store in resetFields and
            // fillFields and is never written back by collectUserProfile.
            tf_featureLevel.setEditable(false);
            gbl.setConstraints(tf_featureLevel, gbc);
            add(tf_featureLevel);
            gbc.gridy = 4;
            gbc.insets = new Insets(5,5,5,5);
            l = new JLabel("Capability Level");
            l.setPreferredSize(new Dimension(100, 20));
            gbl.setConstraints(l, gbc);
            add(l);
            gbc.gridy = 5;
            gbc.insets = new Insets(0,5,5,5);
            cb_capability = new JComboBox(ConfigurationManager.instance().getAvaialbleLevels());
            cb_capability.setPreferredSize(new Dimension(100, 20));
            cb_capability.setMinimumSize(new Dimension(100, 20));
            cb_capability.setToolTipText("Software capabilities allowed to the user");
            gbl.setConstraints(cb_capability, gbc);
            add(cb_capability);
            gbc.gridy = 6;
            gbc.insets = new Insets(5,5,5,5);
            l = new JLabel("Operation Type");
            l.setPreferredSize(new Dimension(100, 20));
            gbl.setConstraints(l, gbc);
            add(l);
            gbc.gridy = 7;
            gbc.insets = new Insets(0,5,5,5);
            cb_operationType = new JComboBox(ConfigurationManager.Operation_Type);
            cb_operationType.setPreferredSize(new Dimension(100, 20));
            cb_operationType.setMinimumSize(new Dimension(100, 20));
            cb_operationType.setToolTipText("Software configuration available to the user");
            gbl.setConstraints(cb_operationType, gbc);
            add(cb_operationType);
            gbc.gridy = 8;
            gbc.insets = new Insets(5,5,5,5);
            l = new JLabel("Group");
            l.setPreferredSize(new Dimension(100, 20));
            gbl.setConstraints(l, gbc);
            add(l);
            gbc.gridy = 9;
            gbc.insets = new Insets(0,5,5,5);
            // Starts with an empty DefaultComboBoxModel, which populateLists and the create_group
            // handler later fill with group names.
            cb_group = new JComboBox();
            cb_group.setModel(new DefaultComboBoxModel());
            cb_group.setPreferredSize(new Dimension(100, 20));
            cb_group.setMinimumSize(new Dimension(100, 20));
            cb_group.setToolTipText("Group the user belongs to");
            gbl.setConstraints(cb_group, gbc);
            add(cb_group);
        }
        
        /**
         * Prepares the form for a new user. It clears the password, hint and answer but leaves the
         * name, which the caller sets, and it leaves the three comboboxes and the group selection
         * as they were.
         */
        void resetFields()
        {
            tf_hint.setText("");
            tf_answer.setText("");
            tf_password.setText("");
            // Passing null asks the store for the feature level without a profile, and the result
            // is used as an index into Feature_Level.
            tf_featureLevel.setText(
            		ConfigurationManager.Feature_Level[m_userProp.getFeatureLevel(null)]);
        }
        
        /**
         * Each field is overwritten only when the profile has that property. A property missing
         * from this profile leaves whatever the previously loaded user put in the field.
         */
        void fillFields(Document doc)
        {
            String property = m_userProp.getProperty(doc, "name");
            if(property != null)
                tf_name.setText(property);
            property = m_userProp.getProperty(doc, "hint");
            if(property != null)
                tf_hint.setText(property);
            property = m_userProp.getProperty(doc, "answer");
            if(property != null)
                tf_answer.setText(property);
            property = m_userProp.getProperty(doc, "password");
            if(property != null)
                tf_password.setText(property);
            // The feature level comes back as an index into Feature_Level, and the text shown is
            // the name at that index.
            property = ConfigurationManager.Feature_Level[m_userProp.getFeatureLevel(doc)];
            if(property != null)
                tf_featureLevel.setText(property);
                
            // The comboboxes are matched by display string from getDisplayProperty, while
            // collectUserProfile stores their selected index. Reading and writing therefore rely
            // on the store mapping between the two.
            property = m_userProp.getDisplayProperty(doc, "accesslevel");
            if(property != null)
                cb_accessLevel.setSelectedItem(property);
            property = m_userProp.getDisplayProperty(doc, "capability");
            if(property != null)
                cb_capability.setSelectedItem(property);
            property = m_userProp.getDisplayProperty(doc, "operationtype");
            if(property != null)
                cb_operationType.setSelectedItem(property);
            // The group is read as a raw property and selected by value, which only shows when
            // that name is already in the combobox model.
            property = m_userProp.getProperty(doc, "group");
            if(property != null)
                cb_group.setSelectedItem(property);
        }
        
        /**
         * Returns null after a validation dialog when any check fails, and otherwise returns a
         * document ready for saveUserProfile. An existing profile is reused as found, and in that
         * case only access level, capability, operation type and group are written from the form.
         */
        Document collectUserProfile()
        {
            if(!validateFields()){
                showValidationError();
                return null;
            }
            Document doc = null;
            String userName = tf_name.getText().trim();
            doc = m_userProp.getUserProfile(userName);
            // Only a user not yet stored is built through createUser from the trimmed password,
            // hint and answer.
            if(doc == null){
                String password = tf_password.getText().trim();
                String hint = tf_hint.getText().trim();
                String answer = tf_answer.getText().trim();
                doc = m_userProp.createUser(userName, password, hint, answer);           
            }
            // Combobox choices are stored as indexes; for example, choosing the third access level
            // entry stores 2.
            m_userProp.setProperty(doc, "accesslevel", cb_accessLevel.getSelectedIndex());
            m_userProp.setProperty(doc, "capability", cb_capability.getSelectedIndex());
            m_userProp.setProperty(doc, "operationtype", cb_operationType.getSelectedIndex());
            Element group = new Element("group").setText((String)cb_group.getSelectedItem());
            // Removing every existing group child before adding the new one leaves the root with
            // exactly one group element.
            doc.getRootElement().removeChildren("group");
            doc.getRootElement().addContent(group);
            return doc;
        }
        
        /**
         * Every check runs even after one fails, so each blank field gets its error border in a
         * single pass, and fields that pass get the normal border back.
         */
        private boolean validateFields()
        {
            boolean ret = true;
            if(StringUtils.isBlank(tf_name.getText().trim())){
                ret = false;
                Handler.instance().setSpecialBorder(tf_name, false);
            }
            else
                Handler.instance().setSpecialBorder(tf_name, true);

            if(StringUtils.isBlank(tf_hint.getText().trim())){
                ret = false;
                Handler.instance().setSpecialBorder(tf_hint, false);
            }
            else
                Handler.instance().setSpecialBorder(tf_hint, true);

            if(StringUtils.isBlank(tf_answer.getText().trim())){
                ret = false;
                Handler.instance().setSpecialBorder(tf_answer, false);
            }
            else
                Handler.instance().setSpecialBorder(tf_answer, true);

            if(StringUtils.isBlank(tf_password.getText().trim())){
                ret = false;
                Handler.instance().setSpecialBorder(tf_password, false);
            }
            else
                Handler.instance().setSpecialBorder(tf_password, true);
                
            // For an existing name the admin chooses Overwrite or Cancel; only the Cancel answer,
            // index 1 in options, fails validation and marks the name field.
            if(m_userProp.hasUser(tf_name.getText().trim())){
                String mess [] = {"User: " + tf_name.getText().trim() + " is already in the DB", "The record will be overwritten", "Do you want to proceed?"};
                String [] options = {"Overwrite", "Cancel"};
                String title = "Record exist warning";
		      	int res = Handler.instance().popOptionDialog(mess, title,
	       										"warning", options, options[1]);
				if(res == 1){ //Cancel			
			            ret = false;
            			Handler.instance().setSpecialBorder(tf_name, false);
		        }
            }
            // This check runs after the overwrite prompt, so a profile named user still gets that
            // prompt before being rejected here.
            if(tf_name.getText().trim().equals("user")){
                String mess [] = {"Name- user - is reserved", "Please change to any other name"};
                String title = "Change name";
		      	Handler.instance().popMessage(mess, title,
	       										"warn");
				ret = false;
           		Handler.instance().setSpecialBorder(tf_name, false);
            }
            return ret;
        }
        
        /**
         * Shown by collectUserProfile after any failed check; the fields to fix are the ones
         * validateFields gave an error border.
         */
        private void showValidationError()
        {
            String [] mess = {"There was validation problem - user is NOT saved", "Please correct values in the fields", "Highlighted with the red border", "And try again" };
            String title = "Validation problem";
            String type = "warning";
            Handler.instance().popMessage(mess, title, type);
        }
        
    }
    
    /**
     * Casting the event source to AbstractButton works for both the JButton and the JMenuItem
     * sources, since both extend that class.
     */
    class ClickButton implements ActionListener{

        public void actionPerformed(ActionEvent ev) {
            AbstractButton b = (AbstractButton)ev.getSource();
            String com = b.getActionCommand();
            // Save stops at once when collectUserProfile returns null, so nothing is written after
            // a failed validation or a cancelled overwrite.
            if(com.equals("save")){
                Document doc = m_userPanel.collectUserProfile();
                if(doc == null)
                    return;
                // On IOException the handler reports the error and the users list is not refreshed.
                try{
                	m_userProp.saveUserProfile(doc);
                }catch(IOException e){
                	Handler.instance().popMessage(new String[] {"User profile could NOT be saved", String.valueOf(e.getMessage())}, "Save problem", "warning");
                	return;
                }
                ((LordanoListModel)m_userList.getModel()).addFreshArray(m_userProp.getUserNames());
            }
            else if(com.equals("create_user")){
                // The reserved placeholder name user fails validateFields, so the admin has to
                // type a real name before Save succeeds.
                m_userPanel.resetFields();
                m_userPanel.tf_name.setText("user");
            }
            else if(com.equals("delete_user")){
                String user = (String)m_userList.getSelectedValue();
                // Deleting does nothing when no user is selected or isAuthorized rejects the user
                // for level argument 0. Otherwise the record is removed and the users list is
                // refilled from getUserNames.
                if(user == null || !m_userProp.isAuthorized(0, user))
                    return;
                m_userProp.removeRecord(user);
                ((LordanoListModel)m_userList.getModel()).addFreshArray(m_userProp.getUserNames());
            }
            else if(com.equals("create_group")){
                String [] mess = {"Please enter the name of the new group", "The name should be unique- duplicates are not allowed" };
                String title = "Group name";
                String type = "info";
                String name = Handler.instance().popInputDialog(mess, title, type);
                // A null result or a blank name is ignored. When addGroup returns false, nothing
                // is refreshed.
                if(name != null && !StringUtils.isBlank(name)){
                	if(m_userProp.addGroup(name)){
	                    List groups = m_userProp.getGroups();
	                    ((LordanoListModel)m_groupsList.getModel()).addFreshList(
	                        groups);
	                    DefaultComboBoxModel cmodel = (DefaultComboBoxModel)m_userPanel.cb_group.getModel();
	                    // The current combobox selection is saved before the model is emptied and
	                    // refilled with the new group list, then selected again, so the admin's
	                    // group choice stays in place.
	                    Object sel = cmodel.getSelectedItem();
	                    cmodel.removeAllElements();
	                    if(groups != null)
	                        for(Object o : groups)
	                            cmodel.addElement(o);
	                    if(sel != null)
	                        cmodel.setSelectedItem(sel);
                	}
                }
            }
            else if(com.equals("delete_group")){
                String group = (String)m_groupsList.getSelectedValue();
                // A group is removed only when one is selected, and the groups list is refilled
                // only when removeGroup reports success and returns a non-null list.
                if(group != null)
                	if(m_userProp.removeGroup(group)){
	                	List groups = m_userProp.getGroups();
	                	if(groups != null)
	                		((LordanoListModel)m_groupsList.getModel()).addFreshList(groups);
                	}
            }
            else if(com.equals("close")){
                // Hiding first releases the modal setVisible(true) call, and dispose then frees
                // the window's native resources.
                UserAdminDialog.this.setVisible(false);
                UserAdminDialog.this.dispose();
            }
        }
    }
}
