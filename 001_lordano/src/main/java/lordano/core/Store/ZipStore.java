/*
 * Keeps serialized Java objects as entries of one zip archive, one entry per key, each with an
 * optional entry comment. open lists the archive's entries as CLEAN records without reading them;
 * getObject deserializes an entry on first request and caches it, while write and remove only
 * change the in-memory records and set the dirty flag. On close or commit a dirty store is
 * rewritten into a temporary archive that then replaces the file; rollback discards pending
 * changes instead. keys, write and rollback use the record list that open creates.
 */
package lordano.core.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Category;

public class ZipStore implements Store
{
  private static Category log =
    Category.getInstance(ZipStore.class.getName());

  private File file;
  private ZipFile zipFile;
  /**
   * Records in archive order, followed by records added by write; null while the store is closed.
   */
  private Vector records;
  /**
   * Number of records not marked DELETED; keys() sizes its result from it, so write, remove and
   * rollback keep it in step.
   */
  private int recordCount;
  private boolean opened;
  private boolean readOnly;
  /**
   * Set by write and by removal of an archived record; a dirty store is rewritten on close or
   * commit.
   */
  private boolean dirty;

  protected static final class Record
  {
    public String m_name;
    public String m_comment;
    public Object m_object;
    /**
     * CLEAN is an unchanged archive entry, DIRTY an archive entry with new content, DELETED an
     * archive entry to drop, NEW a record that exists only in memory until the archive is
     * rewritten.
     */
    public int m_state;

    public static final int CLEAN = 0;
    public static final int DIRTY = 1;
    public static final int DELETED = 2;
    public static final int NEW = 3;

    public Record(String name)
    {
      super();
      m_name = name;
      m_comment = null;
      m_object = null;
      m_state = CLEAN;
    }
  }

//-------------------------------------------------------

  public ZipStore(File file)
  {
    super();
    this.file = file;
    zipFile = null;
    records = null;
    opened = false;
    dirty = false;
    // Stays read-only until open decides otherwise, so write before open returns ERR_READ_ONLY.
    readOnly = true;
    recordCount = 0;
  }

//-------------------------------------------------------

  public int open()
  {
    if (opened) {
      return ERR_NONE;
    }
    // A missing file leaves zipFile null and opens an empty, writable store; the file is first
    // created when a dirty store is closed.
    readOnly = false;
    if (file.exists() == true && file.canRead() == true) {
      readOnly = file.canWrite() == false;
      try {
        zipFile = new ZipFile(file);
      } catch (ZipException ex) {
        log.error("Problem opening zip", ex);
        return ERR_SPECFILE_EXCEPTION;
      } catch (IOException ex) {
        log.error("Problem opening zip", ex);
        return ERR_IO_EXCEPTION;
      }
    }
    // Only entry names are read here; objects and comments are loaded lazily by getObject and
    // getComment.
    records = new Vector(20, 20);
    recordCount = 0;
    if (zipFile != null) {
      Enumeration entries = zipFile.entries();
      while (entries.hasMoreElements() == true) {
        ZipEntry entry = (ZipEntry)entries.nextElement();
        records.addElement(new Record(entry.getName()));
        recordCount++;
      }
    }
    opened = true;
    dirty = false;
    return ERR_NONE;
  }

//-------------------------------------------------------

  private int releaseZipFile()
  {
    int status = ERR_NONE;
    if (zipFile != null) {
      try {
        zipFile.close();
      } catch (IOException ex) {
        log.error("Problem reseting zip", ex);
        status = ERR_IO_EXCEPTION;
      }
      zipFile = null;
    }
    // Clearing records and opened makes the next open rebuild the record list from the file on
    // disk.
    records = null;
    opened = false;
    recordCount = 0;
    return ERR_NONE;
  }

//-------------------------------------------------------

  private void compactTo(File dest) throws IOException
  {
    FileOutputStream fileOut = null;
    ZipOutputStream zipOut = null;
    ObjectOutputStream objOut = null;
    ObjectInputStream objIn = null;

    // Writes every non-DELETED record as a fresh entry of dest, and at the end also closes the
    // source archive.
    fileOut = new FileOutputStream(dest);
    zipOut = new ZipOutputStream(fileOut);
    ZipEntry entry = null;
    Enumeration entries = records.elements();
    while (entries.hasMoreElements() == true) {
      Record record = (Record)entries.nextElement();
      if (record.m_state == Record.DELETED) {
        continue;
      }
      entry = new ZipEntry(record.m_name);
      // NEW records have no original entry; others keep the archive comment unless a new one was
      // written, and only CLEAN ones keep the archive timestamp.
      if (record.m_state == Record.NEW) {
        entry.setComment(record.m_comment);
      } else {
        ZipEntry orgEntry = zipFile.getEntry(record.m_name);
        entry.setComment( (record.m_comment == null ? orgEntry.getComment()
                           : record.m_comment));
        if (record.m_state == Record.CLEAN) {
          entry.setTime(orgEntry.getTime());
        }
      }
      zipOut.putNextEntry(entry);
      // A new ObjectOutputStream per entry gives each entry its own stream header, so getObject
      // can read it with a fresh ObjectInputStream.
      objOut = new ObjectOutputStream(zipOut);
      if (record.m_object != null) {
        objOut.writeObject(record.m_object);
      } else {
        // An object never loaded is deserialized from the source archive and serialized again, so
        // its class must be loadable or the whole compaction fails with IOException.
        ZipEntry orgEntry = zipFile.getEntry(record.m_name);
        // copy the stored object from the original archive
        InputStream in = zipFile.getInputStream(orgEntry);
        objIn = new ObjectInputStream(in);
        try {
          objOut.writeObject(objIn.readObject());
        } catch (ClassNotFoundException ex) {
          log.error("Problem compacting", ex);
          throw new IOException("Cannot copy record " + record.m_name, ex);
        } catch (Exception exc) {
          log.error("Problem compacting", exc);
          throw new IOException("Cannot copy record " + record.m_name, exc);
        }
        in.close();
        objIn.close();
        objIn = null;
      }
      objOut.flush();
      try{
       zipOut.closeEntry();
      }catch (IOException e) {
      log.error("ZipStore:: cannot close ZipEntry", e);
    }
    catch (Exception e) {
      log.error("ZipStore::Cannot close Entry::exception", e);
    }
    } // while over entries
    // finish writes the zip central directory; only after it is dest a readable archive.
    zipOut.finish();
    // close all the streams
    try {
      if (objOut != null) {
        objOut.close();
      }
      if (fileOut != null) {
        fileOut.close();
      }
      if (zipFile != null) {
        zipFile.close();
      }
    }catch (IOException e) {
      log.error("ZipStore:: cannot close streams", e);
    }
    catch (Exception e) {
      log.error("CompactTo::streams close  Exception", e);
    }

  }

//-------------------------------------------------------

  public int close()
  {
    int status = ERR_NONE;
    // A clean store has nothing to write, so the file is left as it is.
    if (dirty == false) {
      return releaseZipFile();
    }
    // Compacting to a side file keeps the original archive intact if writing fails; e.g. store.zip
    // is written to store.zip.tmp, then store.zip is deleted and store.zip.tmp renamed to it.
    File tmpFile = new File(file.getPath() + ".tmp");
    try {
      compactTo(tmpFile);
    } catch (IOException ex) {
      log.error("ZipStore::close::compactTo::Exception", ex);
      return ERR_IO_EXCEPTION;
    }
    catch (Exception exc) {
      log.error("ZipStore::close::compactTo::Exception", exc);
      return ERR_IO_EXCEPTION;
    }
    status = releaseZipFile();
    if (status == ERR_NONE) {
      String name = file.getPath();
      if (file.exists()) {
     if(file.delete()) {
            System.out.println("File deleted");
        }
        else {
            System.out.println("Delete Failed");
        }
      } else System.out.println("new file");

      if (tmpFile.renameTo(file) == false) {
        status = ERR_CANT_RENAME;
      }
      file = new File(name);
    }
    return status;
  }

//-------------------------------------------------------

  public String getDirectory()
  {
    if (file == null) {
      return null;
    }
    return file.getParent();
  }

//-------------------------------------------------------

  public String getName()
  {
    if (file == null) {
      return null;
    }
    return file.getName();
  }

//-------------------------------------------------------

  public int rename(String name)
  {
    int status = ERR_NONE;
    // replace file name in the store
    File newFile = new File(name);
    // an open store is written to the new file and reopened
    if (opened) {
      // Pending changes go to newFile; compactTo has already closed the archive, and open then
      // builds CLEAN records from newFile and clears dirty.
      try {
        compactTo(newFile);
        releaseZipFile();
        file = newFile;
        status = open();
      } catch (IOException ex) {
        log.error("Problem renaming", ex);
        status = ERR_IO_EXCEPTION;
      }
    } else {
      // A closed store only has its file renamed on disk.
      if (file.renameTo(newFile) == false) {
        status = ERR_CANT_RENAME;
      } else {
        file = newFile;
      }
    }
    return status;
  }

//-------------------------------------------------------

  public int commit()
  { // compact and close, then reopen - commit changes
    // Commit is close, which rewrites the archive, then open, which rebuilds CLEAN records and
    // drops cached objects.
    if (dirty == false) {
      return ERR_NONE;
    }
    int status = close();
    if (status == ERR_NONE) {
      status = open();
    }
    return status;
  }

//-------------------------------------------------------

  public int rollback()
  {
    Record record = null;
    int index = 0;
    // The index advances only when a record stays; removing a NEW record shifts the next one into
    // the same index.
    while (index < records.size()) {
      record = (Record)records.elementAt(index);
      if (record.m_state == Record.DIRTY || record.m_state == Record.DELETED) {
        if (record.m_state == Record.DELETED) {
          recordCount++;
        }
        record.m_state = Record.CLEAN;
        // Dropping cached values makes getObject and getComment read the archive versions again.
        record.m_comment = null;
        record.m_object = null;
        index++;
      } else if (record.m_state == Record.NEW) {
        records.removeElementAt(index);
        recordCount--;
      } else {
        index++;
      }
    }
    dirty = false;
    return ERR_NONE;
  }

//-------------------------------------------------------

  public boolean isOpen()
  {
    return opened;
  }

//-------------------------------------------------------

  public boolean isReadOnly()
  {
    return readOnly;
  }

//-------------------------------------------------------

  public String[] keys()
  {
    int index = 0;
    // recordCount equals the live records, so every slot is filled; e.g. 3 archive entries, one
    // removed and one new written gives 3 keys.
    String[] keys = new String[recordCount];
    Enumeration entries = records.elements();
    Record record = null;
    while (entries.hasMoreElements() == true) {
      record = (Record)entries.nextElement();
      if (record.m_state == Record.DELETED) {
        continue;
      }
      keys[index++] = record.m_name;
    }
    return keys;
  }

//-------------------------------------------------------

  private Record findRecord(String name)
  {
    Record record = null;
    if (records != null) {
      Enumeration entries = records.elements();
      while (entries.hasMoreElements() == true) {
        record = (Record)entries.nextElement();
        // Skipping DELETED records lets a removed name be written again as a NEW record while the
        // DELETED one waits for the rewrite.
        if (name.equals(record.m_name) &&
            record.m_state != Record.DELETED) {
          return record;
        }
      }
    }
    return null;
  }

//-------------------------------------------------------

  public boolean contains(String name)
  {
    return(findRecord(name) != null);
  }

//-------------------------------------------------------

  public String getComment(String name)
  {
    Record record = findRecord(name);
    if (record == null) {
      return null;
    }
    // A written comment wins; a NEW record has no archive entry to fall back on, so its comment is
    // returned even when null.
    if (record.m_comment != null || record.m_state == Record.NEW) {
      return record.m_comment;
    }
    return zipFile.getEntry(name).getComment();
  }

//-------------------------------------------------------

  public long lastModified(String name)
  {
    Record record = findRecord(name);
    if (record == null) {
      return -1;
    }
    if (record.m_state == Record.NEW) { // not in the archive yet, written on commit
      return System.currentTimeMillis();
    }
    return zipFile.getEntry(name).getTime();
  }

//-------------------------------------------------------

  public Object getObject(String name)
  {
    Record record = findRecord(name);
    if (record == null) {
      return null;
    }
    // The first access deserializes the entry and caches it in the record; a class-load failure
    // leaves it null, so the next call tries again.
    if (record.m_object == null) {
      ZipEntry entry = zipFile.getEntry(name);
      try {
        InputStream in = zipFile.getInputStream(entry);
        ObjectInputStream objIn = new ObjectInputStream(in);
        try {
          record.m_object = objIn.readObject();
        } catch (ClassNotFoundException ex) {
          log.error("Class problem", ex);
          record.m_object = null;
        }
        finally {
          in.close();
          objIn.close();
        }
      } catch (IOException ex) {
        log.error("Problem closing stream", ex);
        return null;
      }
    }
    return record.m_object;
  }

//-------------------------------------------------------

  public int write(String name, Object object, String comment)
  {
    if (readOnly) {
      return ERR_READ_ONLY;
    }
    dirty = true;
    Record record = findRecord(name);
    if (record != null) {
      record.m_object = object;
      record.m_comment = comment;
      // A NEW record stays NEW so compaction never looks for it in the archive.
      if (record.m_state != Record.NEW) {
        record.m_state = Record.DIRTY;
      }
    } else {
      record = new Record(name);
      record.m_object = object;
      record.m_comment = comment;
      record.m_state = Record.NEW;
      records.addElement(record);
      recordCount++;
    }
    return ERR_NONE;
  }

//-------------------------------------------------------

  public int remove(String name)
  {
    Record record = findRecord(name);
    if (record == null) {
      return ERR_NOT_FOUND;
    }
    recordCount--;
    record.m_object = null;
    record.m_comment = null;
    // A NEW record was never archived, so it is dropped from the list outright and dirty is left
    // unchanged.
    if (record.m_state == Record.NEW) {
      records.removeElement(record);
    } else {
      record.m_state = Record.DELETED;
      dirty = true;
    }
    return ERR_NONE;
  }
}
