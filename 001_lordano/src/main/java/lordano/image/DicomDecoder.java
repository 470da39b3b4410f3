/*
 * Parses a DICOM byte array element by element to fill an ImageJ FileInfo for raw pixel reading.
 * decode reads the whole stream or file into memory, detects the preamble, then walks tags,
 * switching byte order from the transfer syntax and skipping anything nested inside sequences.
 * Rescale and window values are kept in fields for the caller, and printable top-level values are
 * collected as header text. The walk stops at the pixel data element, whose position becomes the
 * data offset.
 */
package lordano.image;

import ij.io.FileInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lordano.utils.parse.FileReaderHelper;

/**
 * Reads the header of an uncompressed DICOM file (with or without the 128-byte preamble and
 * "DICM"; implicit or explicit VR, little or big endian) into a FileInfo whose input stream
 * holds the whole file, so the pixels can be read from it at the data offset. Elements inside
 * sequences (e.g. icon images) are passed over.
 */
class DicomDecoder {

  /**
   * Filled by decode from the header; they keep these defaults when the tags are absent.
   */
  double rescaleIntercept = 0.0;
  double rescaleSlope = 1.0;
  double windowCenter, windowWidth;

  private String directory, fileName;
  private InputStream stream;
  private int length;
  private boolean dicm;
  /**
   * Starts little endian; the transfer syntax element may switch it for all elements after group
   * 2.
   */
  private boolean little = true;
  private StringBuffer info = new StringBuffer();

  DicomDecoder(String directory, String fileName) {
    this.directory = directory;
    this.fileName = fileName;
  }

  DicomDecoder(InputStream stream, String fileName, String directory, int length) {
    this.stream = stream;
    this.fileName = fileName;
    this.directory = directory;
    this.length = length;
  }

  boolean hasDicmPreamble() {
    return dicm;
  }

  String getDicomInfo() {
    return info.toString();
  }

  FileInfo decode() throws IOException {
    // A given stream is read with the stored length; otherwise the file is opened from directory
    // and name.
    InputStream in = stream != null ? stream : new FileInputStream(new File(directory, fileName));
    byte[] d = FileReaderHelper.readDataFromStream(in, length);
    if (d == null)
      throw new IOException("EOF: no data in " + fileName);
    // With the preamble, elements start after the 128 bytes plus the four marker bytes, at 132.
    dicm = d.length >= 132 && d[128] == 'D' && d[129] == 'I' && d[130] == 'C' && d[131] == 'M';
    FileInfo fi = new FileInfo();
    fi.fileFormat = FileInfo.RAW;
    fi.fileName = fileName;
    fi.directory = directory;
    int bits = 16, pixelRep = 0, samples = 1, planar = 0, frames = 1;
    // depth counts open undefined-length sequences or items; only elements at depth 0 are read.
    int pos = dicm ? 132 : 0, depth = 0;
    // Each step needs at least the 4-byte tag and a length field.
    while (pos + 8 <= d.length) {
      int group = u16(d, pos, group(d, pos)), elem = u16(d, pos + 2, group(d, pos));
      // Item and delimiter tags: a sequence delimiter closes one level, an item of known length is
      // skipped whole, and any other such tag skips only its 8-byte header so its contents are
      // walked.
      if (group == 0xFFFE) {
        long len = u32(d, pos + 4, group(d, pos));
        if (elem == 0xE0DD)
          depth--;
        pos += (elem == 0xE000 && len != 0xFFFFFFFFL) ? 8 + (int) len : 8;
        continue;
      }
      // Group 2 is read little endian whatever the transfer syntax says.
      boolean le = group == 2 || little;
      // Two uppercase letters after the tag mean explicit VR; otherwise the element is implicit
      // with a 4-byte length.
      String vr = Character.isUpperCase((char) d[pos + 4]) && Character.isUpperCase((char) d[pos + 5])
          ? new String(d, pos + 4, 2, "US-ASCII") : null;
      long len;
      int hdr = 8;
      if (vr == null)
        len = u32(d, pos + 4, le);
      else if ("OB OW OF SQ UT UN OD OL UC UR".indexOf(vr) >= 0) {
        len = u32(d, pos + 8, le);
        hdr = 12;
      } else
        len = u16(d, pos + 6, le);
      int v = pos + hdr;
      // Undefined length at top-level pixel data means encapsulated, compressed data; elsewhere it
      // opens a sequence, entered by stepping past the header only.
      if (len == 0xFFFFFFFFL) {
        if (group == 0x7FE0 && depth == 0)
          throw new IOException("Compressed DICOM pixel data is not supported: " + fileName);
        depth++;
        pos = v;
        continue;
      }
      // A truncated value ends the walk, except pixel data, of which only the start offset is
      // needed.
      if (v + len > d.length && !(group == 0x7FE0 && elem == 0x10))
        break;
      if (depth == 0) {
        int tag = (group << 16) | elem;
        // Only values of up to 256 bytes are turned into text; longer values leave s null.
        String s = len <= 256 ? text(d, v, (int) len) : null;
        switch (tag) {
          case 0x00020010:
            if (s.startsWith("1.2.840.10008.1.2.4") || s.startsWith("1.2.840.10008.1.2.5"))
              throw new IOException("Compressed DICOM is not supported: " + fileName);
            // Every transfer syntax except the one compared here leaves the data little endian.
            little = !s.equals("1.2.840.10008.1.2.2");
            break;
          case 0x00280002: samples = u16(d, v, le); break;
          case 0x00280006: planar = u16(d, v, le); break;
          case 0x00280008: frames = (int) number(s, 1); break;
          case 0x00280010: fi.height = u16(d, v, le); break;
          case 0x00280011: fi.width = u16(d, v, le); break;
          case 0x00280100: bits = u16(d, v, le); break;
          case 0x00280103: pixelRep = u16(d, v, le); break;
          case 0x00280030:
            fi.pixelHeight = number(s, 1.0);
            fi.pixelWidth = s.indexOf('\\') > 0 ? number(s.substring(s.indexOf('\\') + 1), 1.0)
                : fi.pixelHeight;
            fi.unit = "mm";
            break;
          case 0x00281050: windowCenter = number(s, 0.0); break;
          case 0x00281051: windowWidth = number(s, 0.0); break;
          case 0x00281052: rescaleIntercept = number(s, 0.0); break;
          case 0x00281053: rescaleSlope = number(s, 1.0); break;
          case 0x7FE00010: fi.offset = v; break;
        }
        // Pixel data and values with non-printable characters are kept out of the header text.
        if (s != null && s.length() > 0 && tag != 0x7FE00010 && isPrintable(s))
          info.append(hex(group)).append(',').append(hex(elem)).append("  ").append(s).append('\n');
        if (tag == 0x7FE00010)
          break;
      }
      pos = v + (int) len;
    }
    // An offset still 0 means no pixel data element was reached.
    if (fi.offset == 0)
      throw new IOException("EOF: no pixel data found in " + fileName);
    fi.nImages = frames;
    fi.intelByteOrder = little;
    // Example: one sample, 16 bits, pixel representation 1 gives GRAY16_SIGNED.
    if (samples == 3)
      fi.fileType = planar == 1 ? FileInfo.RGB_PLANAR : FileInfo.RGB;
    else if (bits == 8)
      fi.fileType = FileInfo.GRAY8;
    else if (bits == 32)
      fi.fileType = pixelRep == 1 ? FileInfo.GRAY32_INT : FileInfo.GRAY32_UNSIGNED;
    else
      fi.fileType = pixelRep == 1 ? FileInfo.GRAY16_SIGNED : FileInfo.GRAY16_UNSIGNED;
    // The whole file stays in memory so the pixels can be read from it at fi.offset.
    fi.inputStream = new ByteArrayInputStream(d);
    return fi;
  }

  /** Group 2 (the file meta header) is always little endian, the rest as the syntax says. */
  private boolean group(byte[] d, int pos) {
    // Matches the group bytes 02 00 as they lie in little endian order.
    return little || ((d[pos] & 0xff) == 2 && d[pos + 1] == 0);
  }

  private static int u16(byte[] d, int p, boolean le) {
    return le ? (d[p] & 0xff) | (d[p + 1] & 0xff) << 8 : (d[p] & 0xff) << 8 | (d[p + 1] & 0xff);
  }

  private static long u32(byte[] d, int p, boolean le) {
    // Example little endian bytes 10 00 00 01 give lo 0x0010, hi 0x0100, so 0x01000010.
    long lo = u16(d, le ? p : p + 2, le), hi = u16(d, le ? p + 2 : p, le);
    return hi << 16 | lo;
  }

  private static String text(byte[] d, int p, int len) {
    StringBuffer sb = new StringBuffer();
    for (int i = p; i < p + len && i < d.length; i++)
      sb.append((char) (d[i] & 0xff));
    return sb.toString().trim();
  }

  private static boolean isPrintable(String s) {
    for (int i = 0; i < s.length(); i++)
      if (s.charAt(i) < 32 || s.charAt(i) > 126)
        return false;
    return true;
  }

  /** The first value of a DICOM number string, or the default when there is none. */
  private static double number(String s, double dflt) {
    if (s == null)
      return dflt;
    String first = s.indexOf('\\') >= 0 ? s.substring(0, s.indexOf('\\')) : s;
    try {
      return Double.parseDouble(first.trim());
    } catch (NumberFormatException e) {
      return dflt;
    }
  }

  private static String hex(int v) {
    String h = Integer.toHexString(v).toUpperCase();
    // Pads to four hex digits, e.g. 0x28 becomes 0028; group and element are at most 0xFFFF.
    return "0000".substring(h.length()) + h;
  }
}
