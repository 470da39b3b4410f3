/*
 * Copies the files in the db folder under the working directory into a backup folder, either from
 * the command line or through backupDatabase. listDatabaseFiles locates the source folder and
 * shows a warning dialog when it cannot list it. backupDatabase then copies each listed file,
 * replacing existing targets, and reports the outcome as a boolean.
 */
package lordano.core.Store;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import lordano.utils.Handler;

/**
 * Create copies of the DB 
 * 
 *
 */
public class DbBackupRestore {
    
    /**
     * Both paths are fixed from user.dir when the class loads and end with a separator, e.g. a
     * working directory of /home/x gives /home/x/db/.
     */
    private static final String databaseDir = 
                new StringBuffer().append(System.getProperty("user.dir"))
                .append(File.separator).append("db").append(File.separator).toString();
    public static final String BACKUP_DIR = 
		new StringBuffer().append(System.getProperty("user.dir")).append(File.separator).append("backup").append(File.separator).toString();

    // Copies the db folder of the working folder into the folder given, or into backup/.
    public static void main(String[] args) {
        String dest = args.length > 0 ? args[0] : BACKUP_DIR;
        System.out.println((new DbBackupRestore().backupDatabase(dest) ? "Backed up to " : "Backup failed: ") + dest);
    }

    /**
     * Returns true when every listed file was copied, false when the source could not be listed or
     * any copy threw.
     */
    public boolean backupDatabase(String destDir) {
        boolean success = true;
        try {
            File [] files = listDatabaseFiles();
            // A null listing means there is no usable source folder: success is false and nothing
            // is copied.
            success = files != null;
            for (int i = 0; files != null && i < files.length; i++) {
                // The destination is created only when there is at least one file, so an empty db
                // folder creates nothing and still returns true.
                new File(destDir).mkdirs();
                // REPLACE_EXISTING overwrites files from an earlier backup; for a subdirectory,
                // Files.copy creates only an empty directory.
                Files.copy(files[i].toPath(), new File(destDir, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ex) {
            // Any failure stops the loop, and files copied before it stay in the destination.
            success = false;
        }
        return success;
    }
    
    /**
     * Returns null when the folder is missing or listFiles fails. An empty folder gives a
     * zero-length array and no dialog.
     */
    private File[] listDatabaseFiles() {
        File srcDir = new File(databaseDir);
        File[] preList = null;
        if (srcDir.exists() && srcDir.isDirectory()) {
            preList = srcDir.listFiles();
            if (preList == null) {
                Handler.instance().popMessage(
                        new String[] {
                                "Sorry, it appears that your database directory is empty",
                                "Database are expected in the following directory:", 
                                databaseDir,  
                                "Please check this directory ",
                                null },
                        "No database found", "warning");
            }
        } else {
            Handler.instance().popMessage(
                    new String[] {
                            "Sorry, there is problem locating database directory",
                            "Database are expected in the following directory:", 
                            databaseDir,  
                            "Please check this directory and contact Examplesoft" },
                    "No database directory", "warning");
        }
        return preList;
    }

}
