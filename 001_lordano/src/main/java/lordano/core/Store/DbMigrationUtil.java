/*
 * Copies records from a database opened through StoreFactory into a newly created DbManager table
 * of the matching kind, while a second thread shows progress in a dialog. migrateDB writes the
 * fields itemCount, currentItem, currentIndex and statusText, and clears the volatile flags
 * copying and migrating as it moves from copying to committing to done. ShowState polls those
 * fields to update its labels and progress bar, and it closes the dialog once migrating is false.
 * Records whose key already exists in the destination are skipped.
 */
package lordano.core.Store;

import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;
import lordano.utils.config.ConfigurationManager;

public class DbMigrationUtil {
    
    /**
     * Progress state written by migrateDB and read by ShowState.
     */
    int itemCount;

    String currentItem = "";
    
    int currentIndex;
    
    String statusText;
    
    /**
     * Cleared when copying ends, which moves ShowState to its indeterminate phase.
     */
    volatile boolean copying = true;
    
    /**
     * Cleared on each return after the source store opens, which lets ShowState finish.
     */
    volatile boolean migrating = true;
    
    volatile boolean succeeded = false;
    
    /**
     * Accepts only the FILMSTACK, MATERIAL and PROJECT types; any other type aborts with a warning
     * and returns false.
     */
    public boolean migrateDB(int databaseType, String filepath) {
        String destinationTable;
        if (databaseType == StoreFactory.FILMSTACK) {
            destinationTable = DbManager.FILMSTACK;
        } else if (databaseType == StoreFactory.MATERIAL) {
            destinationTable = DbManager.MATERIAL;
        } else if (databaseType == StoreFactory.PROJECT) {
            destinationTable = DbManager.PROJECT;
        } else {
            Handler.instance().popMessage(
                    new String[] {
                            "Illegal database type = " + databaseType,
                            "Data migration is aborted" },
                    "Illegal databse type", "warning");
            return false;
        }
        if (!StoreFactory.openStore(databaseType, filepath)) {
            Handler.instance().popMessage(
                    new String[] { "Problem opening Database " + filepath,
                            "Cannot migrate the data", null }, "Db problem", "error");
            return false;
        }

        // The destination is created at its default location. If it exists and the user declines
        // the confirmation, createDB returns false without a message, and records are then added
        // to the existing table with duplicates skipped.
        if (DbManager.instance().createDB(destinationTable, null)) {
            Handler.instance().popMessage(
                    new String[] {
                            "New Database is successfully created",
                            "Press OK to start data migration" }, "Database",
                    "info");
        }

        Object objToWrite = null;

        // A null key array is treated as an empty source.
        String[] keys = StoreFactory.getItems(databaseType, null);
        if (keys != null) {
            // Set before ShowState is built, because buildDialog uses it as the progress bar
            // maximum.
            itemCount = keys.length;

            ShowState display = new ShowState();
            new Thread(display).start();

            statusText = "Copying records...";
            currentItem = "";
            for (int i = 0; i < keys.length; i++) {
                if (!DbManager.instance().containsItem(destinationTable,
                        keys[i])) {
                    objToWrite = StoreFactory.getItem(databaseType, keys[i]);
                    currentItem = keys[i];
                    if (objToWrite != null) {
                        // Progress moves only for records that were read; e.g. with 10 keys the
                        // bar reaches at most 9, the index of the last key.
                        currentIndex = i;
                        DbManager.instance().saveItem(
                                destinationTable,
                                keys[i],
                                objToWrite,
                                (String) StoreFactory.getRecordsAttribute(
                                        databaseType, "comment", keys[i]));
                    }
                } else {
                    // The label change lets ShowState's poll loop show skipped keys without
                    // waiting.
                    currentItem = "Skip " + keys[i] + " (duplicate)";
                }
            }
            currentItem = "";
            copying = false;
            statusText = "Commiting records to DB...";
            // All writes are committed in one step after the loop.
            if (DbManager.instance().commit(destinationTable) != Store.ERR_NONE) {
                Handler.instance().popMessage(
                        new String[] { "Problem writing data to the database",
                                "Data migration NOT completed properly" },
                        "Data migration problem", "error");
                migrating = false;
                return false;
            }
        } else {
            Handler.instance().popMessage(
                    new String[] { "The source database is empty",
                            "Cannot migrate the data" }, "Empty database",
                    "warning");
            migrating = false;
            return false;
        }
        succeeded = true;
        migrating = false;
        return true;
    }
    
    /**
     * Marks the session as registered, loads the Admin_hw profile and migrates the material
     * database with a null file path.
     */
    public static void main(String[] args) {
        Handler.instance().configureLog();        
        Handler.instance().setLookFeel();
        Handler.instance().setRegisted(true);

        ConfigurationManager.instance().loadUserProfile("Admin_hw");
        DbMigrationUtil ut = new DbMigrationUtil();
        System.out.println("Start migrating");
        ut.migrateDB(StoreFactory.MATERIAL, null);
    }

    class ShowState implements Runnable{
        
        JDialog dialog;
        
        JLabel statusLabel;
        
        JLabel itemLabel;
        
        JProgressBar progressBar;
        
        /**
         * Built on the migration thread before the display thread starts, so the bar maximum comes
         * from the itemCount already set.
         */
        ShowState() {
            buildDialog();
        }
        
        private void buildDialog() {
            // The dialog is non-modal, so setVisible in run does not block the display thread.
            dialog = new JDialog(UtilsLeo.getFrame(), false);
            final JPanel pane = (JPanel)dialog.getContentPane();
            GridLayout gl = new GridLayout(3,1);
            gl.setVgap(10);
            pane.setLayout(gl);
            statusLabel = new JLabel();
            statusLabel.setPreferredSize(new Dimension(250,20));
            itemLabel = new JLabel();
            itemLabel.setPreferredSize(new Dimension(200,20));
            progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
            progressBar.setPreferredSize(new Dimension(200,20));
            progressBar.setMaximum(itemCount);
            progressBar.setMinimum(0);
            progressBar.setStringPainted(true);
            progressBar.setValue(0);
            
            pane.add(statusLabel);
            pane.add(itemLabel);
            pane.add(progressBar);
			
			dialog.pack();
			UtilsLeo.centerDialog(dialog);
            
        }
        
        /**
         * While copying is set, the loop sleeps 20 ms only when the item label already shows the
         * current item, so a new item appears without delay. It then switches the bar to
         * indeterminate and appends a dot to the status every 20 ms until migrating clears.
         */
        public void run() {
            dialog.setVisible(true);
            while(copying) {
                if (itemLabel.getText().equals(currentItem)) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                }
            	statusLabel.setText(statusText);
            	itemLabel.setText(currentItem);
            	progressBar.setValue(currentIndex);
            }
            itemLabel.setText(currentItem);
            statusLabel.setText(statusText);
            progressBar.setValue(0);
            // The record count no longer applies during the commit, so the bar shows activity
            // instead of a fraction.
            progressBar.setIndeterminate(true);
            while (migrating) {
                statusLabel.setText(statusLabel.getText() + " .");
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }
            // migrating is cleared on both the success and the commit-failure paths; this
            // message appears only on success.
            if (succeeded)
                Handler.instance().popMessage(new String[] 
			        {"Database update is completed..."},
			        "Update completed", "info");            
            System.out.println("Finished run...");
            dialog.setVisible(false);
            dialog.dispose();	            
        }
        
    }

}
