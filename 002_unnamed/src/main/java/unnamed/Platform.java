/*
 * Defines a fixed set of operating-system families, each with a display name and a short name,
 * plus flags and a `current` value fixed when the class loads. Detection asks OperatingSystem for
 * the running system and maps it to one of the family constants.
 */
package unnamed;

public class Platform {
	public static final Platform windows = new Platform("Windows Platform", "Win");
	public static final Platform mac = new Platform("Macintosh Platform", "Mac");
	public static final Platform unix = new Platform("Unix Platform", "Unix");
	public static final Platform unknown = new Platform("Unknown Platform", "Unknown");

	/**
	 * These flags need the four constants above to be set already, because isCurrent compares
	 * against the one detection returns; being declared earlier, they are initialised first.
	 */
	public static final boolean isWindows = windows.isCurrent();
	public static final boolean isMac = mac.isCurrent();
	public static final boolean isUnix = unix.isCurrent();

	public static final Platform current = detectPlatform();

	// Maps the detected operating system onto its platform family; anything unmatched stays unknown.
	private static Platform detectPlatform() {
		Platform platform = unknown;
		OperatingSystem os = OperatingSystem.current();
		   if (os == OperatingSystem.windowsXp) platform = windows;
	   else if (os == OperatingSystem.windowsNt) platform = windows;
	   else if (os == OperatingSystem.windows2000) platform = windows;
	   else if (os == OperatingSystem.windowsMe) platform = windows;
	   else if (os == OperatingSystem.windows95) platform = windows;
	   else if (os == OperatingSystem.windows98) platform = windows;
	   else if (os == OperatingSystem.macClassic) platform = mac;
	   else if (os == OperatingSystem.macOsX) platform = mac;
	   else if (os == OperatingSystem.linux) platform = unix;
	   else if (os == OperatingSystem.solaris) platform = unix;
		return platform;
	}
	
	private String displayName;
	private String shortName;

	/**
	 * Private, so the four constants are the only instances and comparison by reference holds.
	 */
	private Platform(String displayName, String shortName) {
		this.displayName = displayName;
		this.shortName = shortName;
	}

	public String toString() {
		return this.displayName;
	}
	
	/**
	 * Runs detection again on each call instead of reading `current`.
	 */
	public boolean isCurrent() {
		return this == detectPlatform();
	}
}
