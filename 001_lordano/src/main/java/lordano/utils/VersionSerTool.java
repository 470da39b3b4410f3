/*
 * Serializes one VersionId, given the date fields of Version, to a file named "VersionId" in the
 * working directory; main just runs saveVersion.
 */
package lordano.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class VersionSerTool {

  public void saveVersion() {
    File file=new File("VersionId");
    try {
      FileOutputStream outStream=new FileOutputStream(file);
      ObjectOutputStream outObjectStream=new ObjectOutputStream(outStream);

      VersionId versionId=new VersionId();
      versionId.setYear(Version.Year);
      versionId.setMonth(Version.Month);
      versionId.setDate(Version.Day);
      // The version string is not set here and comes from VersionId's own field.
      outObjectStream.writeObject(versionId);
      outObjectStream.flush();
      outObjectStream.close();
    } catch (IOException e) {
      // I/O failures are only printed, so a caller cannot tell the write failed.
      e.printStackTrace();
    }
  }

  public static void main(String args[]) {
    VersionSerTool versionSerTool=new VersionSerTool();
    versionSerTool.saveVersion();
  }

}
