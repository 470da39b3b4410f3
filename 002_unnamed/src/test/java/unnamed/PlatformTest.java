/*
 * Tests Platform detection against the live os.name. It also tests the text that
 * LocalizedInfoPlistStrings.writeTo produces, including its refusal of a missing bundle name.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PlatformTest {

	@Test
	public void detectsThisMachine() {
		String os = System.getProperty("os.name").toLowerCase();
		// Works out the expected constant independently. Windows and Mac names map to their own
		// constants, Linux and SunOS names to unix, and every other name to unknown.
		Platform expected = os.startsWith("windows") ? Platform.windows
				: os.startsWith("mac") ? Platform.mac
				: (os.startsWith("linux") || os.startsWith("sunos")) ? Platform.unix : Platform.unknown;
		assertSame(expected, Platform.current);
		assertTrue(expected.isCurrent());
		assertEquals(expected == Platform.unix, Platform.isUnix);
		assertEquals(expected == Platform.windows, Platform.isWindows);
	}

	@Test
	public void writesInfoPlistStringsWithoutEmptyKeys() throws Exception {
		LocalizedInfoPlistStrings strings = new LocalizedInfoPlistStrings();
		strings.bundleName = "Lordano";
		strings.copyright = "(c) Ü";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		strings.writeTo(out);
		// The expected text holds a non-ASCII character, so decoding as UTF-8 checks the output
		// encoding. The unset shortVersionString must produce no line.
		assertEquals("/* Localized versions of Info.plist keys */\n\n"
				+ "CFBundleName = \"Lordano\"\n"
				+ "NSHumanReadableCopyright = \"(c) Ü\"\n", out.toString("UTF-8"));
	}

	@Test
	public void refusesMissingBundleNameAndWritesNothing() throws Exception {
		LocalizedInfoPlistStrings strings = new LocalizedInfoPlistStrings();
		strings.shortVersionString = "1.0";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			strings.writeTo(out);
			fail("a missing bundle name must be refused");
		} catch (IllegalArgumentException expected) {
			// An empty stream shows that the bundle name is checked before the header is written.
			assertEquals(0, out.size());
		}
	}
}
