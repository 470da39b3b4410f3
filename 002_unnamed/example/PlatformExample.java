import java.io.FileOutputStream;
import java.io.OutputStream;

import unnamed.LocalizedInfoPlistStrings;
import unnamed.Platform;

/** Prints the detected platform and writes an InfoPlist.strings file (path from the first argument). */
public class PlatformExample {
	public static void main(String[] args) throws Exception {
		System.out.println("Platform: " + Platform.current);
		LocalizedInfoPlistStrings strings = new LocalizedInfoPlistStrings();
		strings.bundleName = "Example";
		strings.shortVersionString = "1.0";
		strings.copyright = "Example authors";
		String path = args.length > 0 ? args[0] : "InfoPlist.strings";
		try (OutputStream out = new FileOutputStream(path)) {
			strings.writeTo(out);
		}
		System.out.println("Wrote " + path);
	}
}
