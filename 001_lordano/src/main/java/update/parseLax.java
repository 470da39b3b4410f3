package update;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Edits the launcher file TFCompanion.lax in the working directory, a java-properties-like file of
 * key=value lines such as "lax.class.path=lax.jar;library/a.jar".
 */
public class parseLax
{
   /** Appends a value to the value of a key. */
   public static final int ADD = 0;

   private File laxFile;
   private String content;

   /**
    * Reads the launcher file; a missing or unreadable file throws IOException.
    */
   public parseLax() throws IOException
   {
      laxFile = new File(System.getProperty("user.dir") + File.separator + "TFCompanion.lax");
      // ISO-8859-1 as for properties files, so every byte is written back unchanged.
      content = new String(Files.readAllBytes(laxFile.toPath()), StandardCharsets.ISO_8859_1);
   }

   /**
    * ADD appends value (";library/x.jar" as parseUpdaterAction gives it) to the line starting with
    * key ("lax.class.path=") and writes the file. An entry the line already holds is not added
    * twice. False for another action or when no line starts with key.
    */
   public boolean processAction(int action, String key, String value) throws IOException
   {
      if (action != ADD || key == null || value == null)
      {
         return false;
      }
      int start = content.startsWith(key) ? 0 : -1;
      for (int i = content.indexOf(key); start == -1 && i > 0; i = content.indexOf(key, i + 1))
      {
         char before = content.charAt(i - 1);
         if (before == '\n' || before == '\r')
         {
            start = i;
         }
      }
      if (start == -1)
      {
         return false;
      }
      int end = start + key.length();
      while (end < content.length() && content.charAt(end) != '\n' && content.charAt(end) != '\r')
      {
         end++;
      }
      // Trailing blanks stay behind the new entry.
      while (end > start + key.length() && Character.isWhitespace(content.charAt(end - 1)))
      {
         end--;
      }
      String current = content.substring(start + key.length(), end).trim();
      String entry = value.startsWith(";") ? value.substring(1) : value;
      if ((";" + current + ";").indexOf(";" + entry + ";") != -1)
      {
         return true;
      }
      String added = current.length() == 0 ? entry : value;
      content = content.substring(0, end) + added + content.substring(end);
      Files.write(laxFile.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
      return true;
   }
}
