package lordano.image;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.UtilsLeo;

/**
 * Reads the info file that goes with a Nanofilm map (name.map with name.info beside it, or in the
 * same zip archive). The info file is text: the first line is "[Map Info]", then "key=value"
 * lines with the keys AOI (deg), Wavelength (nm), Parameter (e.g. Delta, Psi), PixelWidth,
 * PixelHeight, Unit (of the pixel size) and Comment. AOI, Wavelength and Parameter are required.
 */
public class NFMapInfoImporter
{
   static Category logger = Category.getInstance(NFMapInfoImporter.class.getName());

   public static final String HEADER = "[Map Info]";

   private static final String[] KEYS = { "AOI", "Wavelength", "PixelWidth", "PixelHeight",
         "Comment", "Parameter", "Unit" };

   /**
    * The values by slot: 0 Angle, 1 Wavelength, 2 and 3 pixel width and height (strings), 4
    * comment, 5 parameter name, 6 unit.
    */
   public static class MapInfo
   {
      private final Object[] values = new Object[KEYS.length];

      public Object getValue(int slot)
      {
         return values[slot];
      }
   }

   private NFMapInfoImporter()
   {
   }

   public static boolean isValidFormat(String text)
   {
      return text != null && text.trim().startsWith(HEADER);
   }

   /** Reads the info text to its end; a file stream is closed afterwards, other streams not. */
   public static MapInfo getInfo(InputStream in, String fileName, String directory)
         throws IOException
   {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
      String[] raw = new String[KEYS.length];
      try {
      String line = reader.readLine();
      if (!isValidFormat(line))
         throw new IOException("Not a map info file: " + directory + fileName);
      while ((line = reader.readLine()) != null) {
         int eq = line.indexOf('=');
         if (eq < 0)
            continue;
         String key = line.substring(0, eq).trim();
         for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equalsIgnoreCase(key))
               raw[i] = line.substring(eq + 1).trim();
         }
      }
      } finally {
         if (in instanceof FileInputStream)
            in.close();
      }
      if (!UtilsLeo.isDoubleString(raw[0]) || !UtilsLeo.isDoubleString(raw[1])
            || StringUtils.isBlank(raw[5]))
         throw new IOException("AOI, Wavelength or Parameter missing in " + directory + fileName);
      MapInfo info = new MapInfo();
      info.values[0] = new Angle(Angle.DEG, UtilsLeo.stringToDouble(raw[0]));
      info.values[1] = new Wavelength(Wavelength.NM, UtilsLeo.stringToDouble(raw[1]));
      info.values[2] = UtilsLeo.isDoubleString(raw[2]) ? raw[2] : "1.0";
      info.values[3] = UtilsLeo.isDoubleString(raw[3]) ? raw[3] : "1.0";
      info.values[4] = raw[4] != null ? raw[4] : "";
      info.values[5] = raw[5];
      info.values[6] = StringUtils.isBlank(raw[6]) ? "pixel" : raw[6];
      logger.info("Map info read from " + fileName);
      return info;
   }

   public static int matchingInfoFileIndex(File[] files, String mapName)
   {
      return matchingIndex(names(files), mapName, ".info");
   }

   public static int matchingInfoFileIndex(String[] names, String mapName)
   {
      return matchingIndex(names, mapName, ".info");
   }

   public static int matchingMapFileIndex(File[] files, String infoName)
   {
      return matchingIndex(names(files), infoName, ".map");
   }

   public static int matchingMapFileIndex(String[] names, String infoName)
   {
      return matchingIndex(names, infoName, ".map");
   }

   private static String[] names(File[] files)
   {
      String[] names = new String[files.length];
      for (int i = 0; i < files.length; i++)
         names[i] = files[i].getName();
      return names;
   }

   /** Index of the name with the same base name (path in an archive ignored) and the extension. */
   private static int matchingIndex(String[] names, String name, String extension)
   {
      String wanted = baseName(name) + extension;
      for (int i = 0; i < names.length; i++) {
         if (names[i] != null && StringUtils.substringAfterLast("/" + names[i], "/")
               .equalsIgnoreCase(wanted))
            return i;
      }
      return -1;
   }

   private static String baseName(String name)
   {
      String base = StringUtils.substringAfterLast("/" + name, "/");
      int dot = base.lastIndexOf('.');
      return dot > 0 ? base.substring(0, dot) : base;
   }
}
