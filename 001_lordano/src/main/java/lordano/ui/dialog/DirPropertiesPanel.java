/*
 * Lets the user view, pick and store six working directories in the DIRECTORY section of the
 * current cache obtained from CacheMgr. On construction, the inner DirectoriesPanel lays out a
 * save button, six labelled text fields each with a browse button, and a read-only info box;
 * loadRecords then fills the fields from the cache. Every button shares one ButtonAction listener,
 * which sends the "save" command to saveRecords and every other command to browse, which opens a
 * chooser and writes the picked directory into the matching field. Nothing reaches the cache until
 * Save is pressed, and each field is tied to one fixed cache key that load, save and browse must
 * spell identically.
 */
package lordano.ui.dialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Directories panel GUI
 *
 */
public class DirPropertiesPanel extends JPanel {

    /**
     * Single listener shared by every button in DirectoriesPanel; buildLayout hands it to each
     * button at creation time, so it has to be assigned before that panel is built.
     */
    ButtonAction m_action;
    /**
     * Inner panel owning the six directory text fields that loadRecords, saveRecords and browse
     * read and write directly.
     */
    DirectoriesPanel p_dir;

    public DirPropertiesPanel() {
        // true asks JPanel for double buffering.
        super(true);
        initUi();
    }

    private void initUi() {

        this.setBorder(Constants.getBorder(2, ""));
        // Must stay before the DirectoriesPanel construction: buildLayout reads m_action while
        // wiring the buttons, so swapping these lines would pass null as the listener to every
        // button.
        m_action = new ButtonAction();
        this.setLayout(new BorderLayout());
        p_dir = new DirectoriesPanel();
        this.add(p_dir);
        // Runs last because it writes into p_dir's text fields, which only exist once
        // DirectoriesPanel has been constructed.
        loadRecords();
    }

    /**
     * Copies each cached directory into its field; a record that is missing, empty or
     * whitespace-only leaves the field at the empty text it was created with. The six keys here
     * must match those in saveRecords and browse, or a saved value will not show up again.
     */
    private void loadRecords() {
        //mes  dir
        String record = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "mes_dir");
        if (StringUtils.isNotBlank(record)) {
            p_dir.tf_mesDir.setText(record);
        }
        //res  dir
        record = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "res_dir");
        if (StringUtils.isNotBlank(record)) {
            p_dir.tf_simDir.setText(record);
        }
        //calc  dir
        record = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "calc_results_dir");
        if (StringUtils.isNotBlank(record)) {
            p_dir.tf_calcDir.setText(record);
        }
        //batch  dir
        record = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "batch_mes_dir");
        if (StringUtils.isNotBlank(record)) {
            p_dir.tf_batchMesDir.setText(record);
        }
        //image  dir
        record = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "image_export");
        if (StringUtils.isNotBlank(record)) {
            p_dir.tf_imageExpDir.setText(record);
        }
        //image save dir
        record = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "image_dir");
        if (StringUtils.isNotBlank(record)) {
            p_dir.tf_imageSaveDir.setText(record);
        }
    }

    /**
     * Stores each non-blank field, trimmed, under its key in the current cache's DIRECTORY
     * section, e.g. " /data/mes " is stored as "/data/mes". A blank field is skipped, so clearing
     * a field and saving keeps the earlier record instead of removing it. Nothing here checks that
     * the text names an existing directory.
     */
    void saveRecords() {
        //measurement
        String text = p_dir.tf_mesDir.getText();
        if (StringUtils.isNotBlank(text)) {
            CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "mes_dir", text.trim());
        }
        //simulation results
        text = p_dir.tf_simDir.getText();
        if (StringUtils.isNotBlank(text)) {
            CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "res_dir", text.trim());
        }
        //calc results
        text = p_dir.tf_calcDir.getText();
        if (StringUtils.isNotBlank(text)) {
            CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "calc_results_dir", text.trim());
        }
        //batch measurements
        text = p_dir.tf_batchMesDir.getText();
        if (StringUtils.isNotBlank(text)) {
            CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "batch_mes_dir", text.trim());
        }
        //image export
        text = p_dir.tf_imageExpDir.getText();
        if (StringUtils.isNotBlank(text)) {
            CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "image_export", text.trim());
        }
        //image save
        text = p_dir.tf_imageSaveDir.getText();
        if (StringUtils.isNotBlank(text)) {
            CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "image_dir", text.trim());
        }

    }

    /**
     * Select directory action
     * @param title File dialog title message
     */
    private String selectDirectory(String title, String path) {
        // Stays null when Handler.getFile returns null; browse treats that the same as an empty
        // selection.
        String selectedDir = null;
        File currFile = Handler.instance().getFile(path, title, null);
        if (currFile != null) {
            // A chosen directory is used as is, while a chosen plain file yields its parent, so
            // picking /data/run1/a.txt gives /data/run1.
            if (currFile.isDirectory()) {
                selectedDir = currFile.getPath();
            } else {
                selectedDir = currFile.getParent();
            }
        }
        return selectedDir;
    }

    /**
     * Handles every browse-button command. For the matching field, the chooser starts from the
     * field's current text, or from the cached record when that text is blank or names a path that
     * does not exist. The field is then set to the picked directory, or to Constants.USER_DIR when
     * selectDirectory returns null or blank. A command that matches no branch changes nothing. The
     * result only appears in the field; saveRecords must run to store it.
     */
    void browse(String command) {
        // Fallback written to the field whenever the chooser gives back no directory.
        String dir = Constants.USER_DIR;
        String path;
        if (command.equals("mes_directory")) {
            //measurement dir
            path = p_dir.tf_mesDir.getText();
            // Example: text "/old/mes" that no longer exists falls back to the cached mes_dir
            // value, which is itself null when nothing was ever saved under that key.
            if (StringUtils.isBlank(path) || !new File(path).exists()) {
                path = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "mes_dir");
            }
            String tmp = selectDirectory("Please select measurement files directory", path);
            if (StringUtils.isNotBlank(tmp)) {
                dir = tmp;
            }
            // Set even when the chooser returned nothing, so the field then shows USER_DIR in
            // place of its previous text.
            p_dir.tf_mesDir.setText(dir);
        } else if (command.equals("sim_directory")) {
            //sim dir
            path = p_dir.tf_simDir.getText();
            if (StringUtils.isBlank(path) || !new File(path).exists()) {
                // Same fallback as the measurement branch, using the res_dir key that loadRecords
                // and saveRecords tie to tf_simDir.
                path = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "res_dir");
            }
            String tmp = selectDirectory("Please select simulation results directory", path);
            if (StringUtils.isNotBlank(tmp)) {
                dir = tmp;
            }
            p_dir.tf_simDir.setText(dir);
        } else if (command.equals("calc_directory")) {
            //calc dir
            path = p_dir.tf_calcDir.getText();
            if (StringUtils.isBlank(path) || !new File(path).exists()) {
                path = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "calc_results_dir");
            }
            String tmp = selectDirectory("Please select calculation results directory", path);
            if (StringUtils.isNotBlank(tmp)) {
                dir = tmp;
            }
            p_dir.tf_calcDir.setText(dir);
        } else if (command.equals("batch_mes_directory")) {
            //batch dir
            path = p_dir.tf_batchMesDir.getText();
            if (StringUtils.isBlank(path) || !new File(path).exists()) {
                path = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "batch_mes_dir");
            }
            String tmp = selectDirectory("Please select batch measurements directory", path);
            if (StringUtils.isNotBlank(tmp)) {
                dir = tmp;
            }
            p_dir.tf_batchMesDir.setText(dir);
        } else if (command.equals("image_export_directory")) {
            //image export dir
            path = p_dir.tf_imageExpDir.getText();
            if (StringUtils.isBlank(path) || !new File(path).exists()) {
                path = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "image_export");
            }
            String tmp = selectDirectory("Please select image export directory", path);
            if (StringUtils.isNotBlank(tmp)) {
                dir = tmp;
            }
            p_dir.tf_imageExpDir.setText(dir);
        } else if (command.equals("image_save_directory")) {
            //image save dir
            path = p_dir.tf_imageSaveDir.getText();
            if (StringUtils.isBlank(path) || !new File(path).exists()) {
                // The image save field maps to the image_dir key, not to a key named after its
                // command.
                path = (String) CacheMgr.instance().getCurrentCache().getRecord(Cache.DIRECTORY, "image_dir");
            }
            String tmp = selectDirectory("Please select image measurements directory", path);
            if (StringUtils.isNotBlank(tmp)) {
                dir = tmp;
            }
            p_dir.tf_imageSaveDir.setText(dir);
        }
    }

    /////////////////DirectoriesPanel/////////////////////////////////////////////////
    class DirectoriesPanel extends JPanel {

        /**
         * Its "save" action command makes ButtonAction call saveRecords.
         */
        JButton btn_save;
        /**
         * The six fields map in order to the cache keys mes_dir, res_dir, calc_results_dir,
         * batch_mes_dir, image_export and image_dir, and to grid rows 1 to 6.
         */
        JTextField tf_mesDir;
        JTextField tf_simDir;
        JTextField tf_calcDir;
        JTextField tf_batchMesDir;
        JTextField tf_imageExpDir;
        JTextField tf_imageSaveDir;

        DirectoriesPanel() {
            super(true);
            buildLayout();
        }

        /**
         * Lays everything out on a three-column grid driven by one shared GridBagConstraints. Row
         * 0 holds the save button; rows 1 to 6 each hold a label in column 0, a text field in
         * column 1 and a browse button in column 2; row 7 holds the info box. Because gc1 is
         * reused, anchor, insets and spans carry over from one add to the next until they are
         * changed.
         */
        private void buildLayout() {
            this.setBorder(Constants.getBorder(1, "Files directories"));
            GridBagLayout gridBag1 = new GridBagLayout();
            this.setLayout(gridBag1);
            GridBagConstraints gc1 = new GridBagConstraints();
            gc1.gridheight = 1;
            gc1.gridwidth = 1;
            gc1.gridx = 0;
            gc1.gridy = 0;
            // 10-pixel insets on all sides apply to every component placed with gc1.
            gc1.insets = new Insets(10, 10, 10, 10);
            String[] tip = {"Save the directories settings"};
            btn_save = Handler.instance().createFullButton("Save", "SaveProject_.gif", 120, 25, tip, m_action, "save");
            gridBag1.setConstraints(btn_save, gc1);
            this.add(btn_save);
            //measurement dir
            gc1.anchor = GridBagConstraints.EAST;
            gc1.gridx = 0;
            gc1.gridy = 1;
            JLabel lb = new JLabel("Measurements directory: ");
            lb.setHorizontalAlignment(JLabel.RIGHT);
            gridBag1.setConstraints(lb, gc1);
            this.add(lb);
            //res  dir
            gc1.gridy = 2;
            lb = new JLabel("Simulation results directory: ");
            lb.setHorizontalAlignment(JLabel.RIGHT);
            gridBag1.setConstraints(lb, gc1);
            this.add(lb);
            //calc  dir
            gc1.gridy = 3;
            lb = new JLabel("Calculation results directory: ");
            lb.setHorizontalAlignment(JLabel.RIGHT);
            gridBag1.setConstraints(lb, gc1);
            this.add(lb);
            //batch dir
            gc1.gridy = 4;
            lb = new JLabel("Batch measurement directory: ");
            lb.setHorizontalAlignment(JLabel.RIGHT);
            gridBag1.setConstraints(lb, gc1);
            this.add(lb);
            //image export dor
            gc1.gridy = 5;
            lb = new JLabel("Image export directory: ");
            lb.setHorizontalAlignment(JLabel.RIGHT);
            gridBag1.setConstraints(lb, gc1);
            this.add(lb);
            //image save dir
            gc1.gridy = 6;
            lb = new JLabel("Saved images directory: ");
            lb.setHorizontalAlignment(JLabel.RIGHT);
            gridBag1.setConstraints(lb, gc1);
            this.add(lb);
            //measurement dir
            gc1.gridy = 1;
            gc1.gridx = 1;
            // Switching to CENTER here also applies to the browse buttons added later, since they
            // never reset anchor.
            gc1.anchor = GridBagConstraints.CENTER;
            // The same one-element tip array is refilled before each component is created.
            tip[0] = "A source directory with the measurement files";
            tf_mesDir = Handler.instance().createTextField("", 250, 25, tip);
            gridBag1.setConstraints(tf_mesDir, gc1);
            this.add(tf_mesDir);
            //res  dir
            gc1.gridy = 2;
            gc1.gridx = 1;
            tip[0] = "A  directory used to save simulation results files";
            tf_simDir = Handler.instance().createTextField("", 250, 25, tip);
            gridBag1.setConstraints(tf_simDir, gc1);
            this.add(tf_simDir);
            //calc  dir
            gc1.gridy = 3;
            gc1.gridx = 1;
            tip[0] = "A  directory used to save calculation results files";
            tf_calcDir = Handler.instance().createTextField("", 250, 25, tip);
            gridBag1.setConstraints(tf_calcDir, gc1);
            this.add(tf_calcDir);
            //batch measurement  dir
            gc1.gridy = 4;
            gc1.gridx = 1;
            tip[0] = "A source  directory with measurement files used in batch calculation";
            tf_batchMesDir = Handler.instance().createTextField("", 250, 25, tip);
            gridBag1.setConstraints(tf_batchMesDir, gc1);
            this.add(tf_batchMesDir);
            //image export  dir
            gc1.gridy = 5;
            gc1.gridx = 1;
            tip[0] = "A directory used to export image  files ";
            tf_imageExpDir = Handler.instance().createTextField("", 250, 25, tip);
            gridBag1.setConstraints(tf_imageExpDir, gc1);
            this.add(tf_imageExpDir);
            //image save  dir
            gc1.gridy = 6;
            gc1.gridx = 1;
            tip[0] = "A source directory for image measurement  files ";
            tf_imageSaveDir = Handler.instance().createTextField("", 250, 25, tip);
            gridBag1.setConstraints(tf_imageSaveDir, gc1);
            this.add(tf_imageSaveDir);
            //measurement dir button
            tip[0] = "Selecting measurement directory";
            gc1.gridy = 1;
            gc1.gridx = 2;
            // This action command string is what browse compares against, so it must equal one of
            // browse's branch literals exactly or the button does nothing.
            JButton btn = Handler.instance().createFullButton("", "OpenProject_.gif", 25, 25, tip, m_action, "mes_directory");
            gridBag1.setConstraints(btn, gc1);
            this.add(btn);
            //simulation results button
            tip[0] = "Selecting simulation results directory";
            gc1.gridy = 2;
            gc1.gridx = 2;
            btn = Handler.instance().createFullButton("", "OpenProject_.gif", 25, 25, tip, m_action, "sim_directory");
            gridBag1.setConstraints(btn, gc1);
            this.add(btn);
            //calc results 
            tip[0] = "Selecting calculation results directory";
            gc1.gridy = 3;
            gc1.gridx = 2;
            btn = Handler.instance().createFullButton("", "OpenProject_.gif", 25, 25, tip, m_action, "calc_directory");
            gridBag1.setConstraints(btn, gc1);
            this.add(btn);
            //batch measurements button
            tip[0] = "Selecting batch measurements source directory";
            gc1.gridy = 4;
            gc1.gridx = 2;
            btn = Handler.instance().createFullButton("", "OpenProject_.gif", 25, 25, tip, m_action, "batch_mes_directory");
            gridBag1.setConstraints(btn, gc1);
            this.add(btn);
            //image export button
            tip[0] = "Selecting image export directory";
            gc1.gridy = 5;
            gc1.gridx = 2;
            btn = Handler.instance().createFullButton("", "OpenProject_.gif", 25, 25, tip, m_action, "image_export_directory");
            gridBag1.setConstraints(btn, gc1);
            this.add(btn);
            //image save button
            tip[0] = "Selecting image files source directory";
            gc1.gridy = 6;
            gc1.gridx = 2;
            btn = Handler.instance().createFullButton("", "OpenProject_.gif", 25, 25, tip, m_action, "image_save_directory");
            gridBag1.setConstraints(btn, gc1);
            this.add(btn);
            //Info application
            JPanel info_p = new JPanel();
            gc1.gridy = 7;
            gc1.gridx = 0;
            gc1.gridheight = 2;
            gc1.gridwidth = 3;
            // Spans all three columns and two rows and stretches in both directions, so the info
            // box takes the full width under the directory rows.
            gc1.fill = GridBagConstraints.BOTH;
            gridBag1.setConstraints(info_p, gc1);
            this.add(info_p);
            info_p.setBorder(Constants.getBorder(1, "Info Directories"));
            GridBagLayout gridBag2 = new GridBagLayout();
            info_p.setLayout(gridBag2);
            GridBagConstraints gc2 = new GridBagConstraints();
            // The info box uses its own layout and constraints, so gc1's span and fill settings do
            // not leak into it.
            gc2.insets = new Insets(10, 10, 10, 10);
            //installation directory
            gc2.anchor = GridBagConstraints.EAST;
            lb = new JLabel("Installation directory: ");
            lb.setHorizontalAlignment(JLabel.RIGHT);
            gridBag2.setConstraints(lb, gc2);
            info_p.add(lb);
            gc2.gridx = 1;
            gc2.anchor = GridBagConstraints.CENTER;
            // Both info paths are display-only labels derived from Constants.USER_DIR; they are
            // neither cached nor editable here.
            JLabel lb_dir = new JLabel(Constants.USER_DIR);
            gridBag2.setConstraints(lb_dir, gc2);
            info_p.add(lb_dir);
            gc2.gridx = 0;
            gc2.gridy = 1;
            gc2.anchor = GridBagConstraints.EAST;
            lb = new JLabel("Log directory: ");
            lb.setHorizontalAlignment(JLabel.RIGHT);
            gridBag2.setConstraints(lb, gc2);
            info_p.add(lb);
            gc2.gridx = 1;;
            gc2.gridy = 1;
            gc2.anchor = GridBagConstraints.CENTER;
            // The log path is USER_DIR, then the platform separator, then "log", e.g. /opt/app/log
            // on a Unix-like system.
            JLabel lb_dir1 = new JLabel(Constants.USER_DIR + File.separator + "log");
            gridBag2.setConstraints(lb_dir1, gc2);
            info_p.add(lb_dir1);


        }
    }

    /**
     * Single dispatcher for all seven buttons: "save" saves, and every other command, including
     * unknown ones, goes to browse.
     */
    class ButtonAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand();
            if (command.equals("save")) {
                saveRecords();
            } else {
                browse(command);
            }

        }
    }

    /**
     * Standalone entry point that shows the panel alone in a modal dialog. Handler's look-and-feel
     * and logging setup run before any component is built, and setVisible blocks until the modal
     * dialog is closed.
     */
    public static void main(String args[]) {
        Handler.instance().setLookFeel();
        Handler.instance().configureLog();
        JDialog dlg = new JDialog(UtilsLeo.getFrame(), true);
        dlg.getContentPane().setLayout(new BorderLayout());
        DirPropertiesPanel dir = new DirPropertiesPanel();
        dlg.getContentPane().add(dir);
        // pack sizes the dialog to the panel's preferred size first, so centerDialog positions it
        // using its final dimensions.
        dlg.pack();
        UtilsLeo.centerDialog(dlg);
        dlg.setVisible(true);
    }
}
