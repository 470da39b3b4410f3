/*
 * Checks that EvaluationManager refuses its evaluation key when the key file is missing and when
 * its dates have passed. Class setup points user.dir at a temporary folder holding an empty init
 * subfolder and turns on headless mode. Each test then deletes or writes the key file before
 * building a new EvaluationManager, and the original user.dir is put back after all tests.
 */
package lordano.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The evaluation key lives in user.dir/init, read once when EvaluationManager loads. */
public class EvaluationManagerTest {

    /**
     * A class rule, so one folder serves both tests and is deleted after them.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static String userDir;
    private static File key;

    @BeforeClass
    public static void workingFolder() throws Exception {
        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.getRoot().getPath());
        // Only the path is fixed here; each test decides whether the file exists.
        key = new File(dir.newFolder("init"), "evaluation");
        Handler.instance().setHeadlessMode(true);
    }

    @AfterClass
    public static void restore() {
        System.setProperty("user.dir", userDir);
    }

    @Test
    public void missingKeyIsRefused() {
        key.delete();
        assertFalse(new EvaluationManager().checkIfValid());
        // A refused check does not create a key file.
        assertFalse(key.exists());
    }

    @Test
    public void expiredKeyIsRefused() throws Exception {
        Evaluation expired = new Evaluation();
        // 60 days back: 60L * 24 * 60 * 60 * 1000 = 5,184,000,000 ms. The L keeps the product in
        // long arithmetic, since it exceeds the int maximum of about 2.1 billion.
        Date past = new Date(System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000);
        // Every Date field of the Evaluation is set to that past date by reflection, whatever the
        // fields are called.
        for (Field f : Evaluation.class.getDeclaredFields()) {
            if (f.getType() == Date.class) {
                f.setAccessible(true);
                f.set(expired, past);
            }
        }
        // The key is written with Java serialization.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(key));
        out.writeObject(expired);
        out.close();
        assertFalse(new EvaluationManager().checkIfValid());
    }
}
