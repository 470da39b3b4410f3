package lordano.utils.config;

import java.io.File;
import java.nio.file.Files;

/**
 * The stores keep their files in user.dir/db, fixed when their classes load, so the store and
 * user tests share one temporary working folder holding a copy of the shipped user and material
 * stores (work/db). It is deleted when the JVM ends.
 */
public class WorkFolder {

    private static File work;

    /** Points user.dir at the working folder and returns the former user.dir. */
    public static synchronized String enter() throws Exception {
        if (work == null) {
            work = Files.createTempDirectory("work").toFile();
            new File(work, "db").mkdir();
            for (String name : new String[] {"users.db", "users.idx", "materials.db", "materials.idx"})
                Files.copy(new File("work/db", name).toPath(), new File(work, "db/" + name).toPath());
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    delete(work);
                }
            });
        }
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", work.getPath());
        return userDir;
    }

    public static File get() {
        return work;
    }

    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        f.delete();
    }
}
