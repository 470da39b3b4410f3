/*
 * Classifies an os.name string into one of eleven fixed constants. current() passes the live
 * system property to fromName, which lowercases it and tests prefixes and substrings in a fixed
 * order, falling back to unknown. toString returns the label given at construction.
 */
package unnamed;

import java.util.Locale;

/**
 * The operating systems Platform tells apart, detected from the os.name system property.
 * Like Platform, its constants are the only instances, so callers compare them by identity.
 */
public class OperatingSystem {
	public static final OperatingSystem windowsXp = new OperatingSystem("Windows XP");
	public static final OperatingSystem windowsNt = new OperatingSystem("Windows NT");
	public static final OperatingSystem windows2000 = new OperatingSystem("Windows 2000");
	public static final OperatingSystem windowsMe = new OperatingSystem("Windows Me");
	public static final OperatingSystem windows95 = new OperatingSystem("Windows 95");
	public static final OperatingSystem windows98 = new OperatingSystem("Windows 98");
	public static final OperatingSystem macClassic = new OperatingSystem("Mac OS");
	public static final OperatingSystem macOsX = new OperatingSystem("Mac OS X");
	public static final OperatingSystem linux = new OperatingSystem("Linux");
	public static final OperatingSystem solaris = new OperatingSystem("Solaris");
	public static final OperatingSystem unknown = new OperatingSystem("Unknown");

	private String displayName;

	private OperatingSystem(String displayName) {
		this.displayName = displayName;
	}

	// Reads os.name on every call; later Windows versions count as Windows NT.
	public static OperatingSystem current() {
		// A missing os.name property becomes the empty string, which matches no prefix and so
		// yields unknown.
		return fromName(System.getProperty("os.name", ""));
	}

	static OperatingSystem fromName(String osName) {
		// Locale.ENGLISH keeps the lowercasing independent of the default locale, so prefixes such
		// as "windows" still match where locale case rules would alter the letters (for example
		// the Turkish dotless i).
		String name = osName.toLowerCase(Locale.ENGLISH);
		if (name.startsWith("windows")) {
			// The tests run from most to least specific and the first hit wins: "Windows XP" stops
			// here, while "Windows 10" contains none of the markers and falls through to
			// windowsNt.
			if (name.contains("xp")) return windowsXp;
			if (name.contains("2000")) return windows2000;
			// The leading space means "me" must begin a word, so "windows me" matches while "me"
			// in the middle of a word does not.
			if (name.contains(" me")) return windowsMe;
			if (name.contains("95")) return windows95;
			if (name.contains("98")) return windows98;
			return windowsNt;
		}
		// Any mac name containing an x counts as Mac OS X: "mac os x" gives macOsX, and "mac os"
		// gives macClassic.
		if (name.startsWith("mac")) return name.contains("x") ? macOsX : macClassic;
		if (name.startsWith("linux")) return linux;
		if (name.startsWith("sunos") || name.startsWith("solaris")) return solaris;
		return unknown;
	}

	public String toString() {
		return displayName;
	}
}
