/*
 * Checks user profiles through ConfigurationManager and UserProperties in the folder that
 * WorkFolder.enter sets up. Login is reproduced by the login helper: load the profile, then
 * compare the stored password. The tests cover the shipped Administrator, refusing to remove a
 * group that still has users, and a newly saved operator profile. Profiles saved by one test stay
 * in that folder for the rest, and user.dir is put back after the class.
 */
package lordano.utils.config;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.jdom.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs in the working folder of WorkFolder (user.dir/db holds the stores). */
public class ConfigurationManagerTest {

    private static String userDir;

    @BeforeClass
    public static void workFolder() throws Exception {
        // enter returns the previous user.dir, which restore puts back.
        userDir = WorkFolder.enter();
    }

    @AfterClass
    public static void restore() {
        System.setProperty("user.dir", userDir);
    }

    /** what LoginDialog and BootstrapServer do with the entered password */
    private static boolean login(String user, String password) {
        ConfigurationManager cm = ConfigurationManager.instance();
        // The profile must load before its password can be read. An unknown user fails at the
        // load, and a wrong password fails at the comparison.
        return cm.loadUserProfile(user) && password.equals(cm.getProperty("password"));
    }

    @Test
    public void shippedAdministratorLogsIn() {
        ConfigurationManager cm = ConfigurationManager.instance();
        assertTrue(Arrays.asList(cm.getUserNames()).contains(UserProperties.DEFAULT_USER));
        // "Groups" is not offered as a user name.
        assertFalse(Arrays.asList(cm.getUserNames()).contains("Groups"));
        assertTrue(login("Administrator", "admin"));
        assertEquals(ConfigurationManager.ADMINISTRATOR, cm.getAccessLevel());
        assertEquals(ConfigurationManager.REFLECTANCE_ELLIPSOMETRY, cm.getCapabilityType());
    }

    @Test
    public void groupThatStillHasUsersIsNotRemoved() throws Exception {
        // Headless mode answers any dialog as closed, so removeGroup cannot block on one.
        lordano.utils.Handler.instance().setHeadlessMode(true);
        // the built-in Administrator manages every group, but only empty ones can go
        assertTrue(login("Administrator", "admin"));
        UserProperties up = new UserProperties();
        Document doc = up.createUser("tech1", "pw", "pet", "dog");
        // The profile is put into group "lab" by adding a group element to its root.
        doc.getRootElement().addContent(new org.jdom.Element(ConfigurationManager.Group_Name).setText("lab"));
        assertTrue(up.saveUserProfile(doc));
        assertTrue(up.getGroups().contains("lab"));
        // Removal is refused while tech1 still belongs to "lab", and the group stays listed.
        assertFalse(up.removeGroup("lab"));
        assertTrue(up.getGroups().contains("lab"));
    }

    @Test
    public void savedProfileKeepsItsPassword() throws Exception {
        UserProperties up = new UserProperties();
        Document doc = up.createUser("op1", "s3cret", "pet", "cat");
        up.setProperty(doc, ConfigurationManager.Access_Name, ConfigurationManager.OPERATOR);
        assertTrue(up.saveUserProfile(doc));
        assertTrue(login("op1", "s3cret"));
        assertEquals(ConfigurationManager.OPERATOR, ConfigurationManager.instance().getAccessLevel());
        // No group was set, so the profile gets the default group.
        assertEquals(UserProperties.DEFAULT_GROUP, ConfigurationManager.instance().getProperty("group"));
        // The password comparison is case sensitive, and an unknown user is refused even with a
        // valid password.
        assertFalse(login("op1", "S3cret"));
        assertFalse(login("op2", "s3cret"));
    }
}
