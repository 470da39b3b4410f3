/*
 * Gives measurement dialogs one interface over three sources: the filesystem, the data server and
 * the database. setView chooses the source, and listRecords and getMeasurement dispatch on the
 * resulting flags. The filesystem mode depends on the chooser passed to setFileChooser. Listing
 * takes its directory from the chooser's selection or from a default for the measurement type, and
 * loading looks up the named file in the selection's directory. A zip file with several entries
 * asks the user which entries to load. Loaded measurements are added to a caller-supplied Vector
 * as ElliSpectrum arrays, and read errors are shown in popups and reported as false.
 */
package lordano.ui.controls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Store.DbManager;
import lordano.core.Store.MeasurementData;
import lordano.io.DataSourceServer;
import lordano.io.TransmissionData;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.InternalFileChooser;
import lordano.utils.SelectionOptionPane;
import lordano.utils.LordaNoException;
import lordano.utils.parse.FileReaderHelper;
import lordano.utils.parse.FileReaderUtil;

/**
 *  TFCDataSource.java
 * Dataloaders, in general, could act as filesystem loaders, directory/database/dataserver loaders.
 * This class is the basic one that begins such loaders.
 */
public class TFCDataSource
{
  /**
   * These are the view names that setView accepts; any other string leaves the view unchanged and
   * makes setView return false.
   */
  public static final String FILESYSTEM = "Filesystem";
  public static final String DATASERVER = "Dataserver";
  public static final String DATABASE = "Database";
  /**
   * The type codes choose the default directory and the cache key under which a listed directory
   * is saved.
   */
  public static final int SINGLE_MEASUREMENT = 0;
  public static final int BATCH_MEASUREMENT = 1;
  public static final int IMAGE_MEASUREMENT = 2;
  /**
   * listRecords and getMeasurement test these flags in the order data server, filesystem,
   * database, so isDataServer wins even while isFileSystem is still true.
   */
  protected boolean isFileSystem;
  protected boolean isDatabase;
  protected boolean isDataServer;
  private String view;
  private int type;
  private InternalFileChooser fileChooser;

  /**
   * A new source starts in the filesystem view.
   */
  public TFCDataSource (int iType)
  {
    type = iType;
    view = FILESYSTEM;
    isFileSystem = true;
    isDataServer = false;
    isDatabase = false;
  }

  /**
   * The server counts as available only while it is alive and its destination is main, the same
   * destination that ServerDataHandler's listener requires.
   */
  public boolean isDataServerAvailable ()
  {
    return (DataSourceServer.instance ().isAlive () && DataSourceServer.instance ().getDestination ().equals (DataSourceServer.DESTINATION_OPTION_MAIN));
  }

  public void setFileChooser (InternalFileChooser iFileChooser)
  {
    fileChooser = iFileChooser;
  }

  /**
   * Returns null for an unknown type; the image type gives the saved image directory, or the
   * literal "image_dir" when none is saved.
   */
  public static String getDefaultDirectory (int iType)
  {
    String result = null;
    switch (iType)
    {
      case SINGLE_MEASUREMENT:
        result = Constants.getMesDirectory ();
        break;
      case BATCH_MEASUREMENT:
        result = Constants.getBatchMesDirectory ();
        break;
      case IMAGE_MEASUREMENT:
        result = (String)CacheMgr.instance ().getCurrentCache ().getRecord (Cache.DIRECTORY, Cache.IMAGE_DIR);
        if (StringUtils.isBlank (result))
          result = "image_dir";
        break;
    }
    return result;
  }

  /**
   * Returns false and changes nothing when iView already is the current view. For example,
   * setView(FILESYSTEM) on a new instance returns false. The data server view succeeds only while
   * the server is available; otherwise the flag is reset and the old view is kept.
   */
  public boolean setView (String iView)
  {
    boolean result = false;
    if (!view.equals (iView))
    {
      if (iView.equals (DATASERVER))
      {
        result = isDataServerAvailable ();
        isDataServer = result;
      }
      else if (iView.equals (FILESYSTEM))
      {
        isFileSystem = true;
        result = true;
        isDataServer = false;
        isDatabase = false;
      }
      else if (iView.equals (DATABASE))
      {
        isFileSystem = false;
        result = true;
        isDataServer = false;
        isDatabase = true;
      }
    }
    if (result)
    {
      view = iView;
    }
    return result;
  }

  /**
   * When iFromSelection is true, the warning popup for an unavailable server is suppressed. In
   * filesystem mode the directory is the selected directory itself or the parent of a selected
   * file, and null falls back to the type's default.
   */
  public String [] listRecords (boolean iFromSelection)
  {
    String [] dataFiles = null;
    if (isDataServer)
    {
      if (isDataServerAvailable ())
      {
        dataFiles = getServerRecordNames ();
      }
      else
      {
        if (!iFromSelection)
        {
          String [] msg = new String [3];
          msg [0] = "Dataserver is currently not available";
          msg [1] = "Or it is not configured to to provide data current operation";
          msg [2] = "Please check data server configuration and try again";
          Handler.instance ().popMessage (msg, "Data server problem", "warning");
        }
      }
    }
    else if (isFileSystem)
    {
      String dirName = null;
      if (fileChooser != null)
      {
        File selected = fileChooser.getSelectedFile ();
        if (selected != null)
        {
          if (selected.isDirectory ())
            dirName = selected.getPath ();
          else
            dirName = selected.getParent ();
        }
      }
      dataFiles = listFilesInDirectory (iFromSelection, dirName);
    }
    else if (isDatabase)
    {
      dataFiles = getDatabaseRecordNames ();
    }
    return dataFiles;
  }

  /**
   * Stores the directory in the current cache under a key chosen by type; an unknown type stores
   * nothing.
   */
  private void saveDirectory (String iDirectory)
  {
    switch (type)
    {
      case SINGLE_MEASUREMENT:
        CacheMgr.instance ().getCurrentCache ().addCacheRecord (7,
                                                                "mes_dir", iDirectory);
        break;
      case BATCH_MEASUREMENT:
        CacheMgr.instance ().getCurrentCache ().addCacheRecord (7,
                                                                "batch_mes_dir", iDirectory);
        break;
      case IMAGE_MEASUREMENT:
        CacheMgr.instance ().getCurrentCache ().addCacheRecord (7,
                                                                "image_dir", iDirectory);
        break;
    }
  }

  /**
   * With iFromSelection, the directory (or the parent of a file path) is listed without a dialog;
   * a path that does not exist yields null. Otherwise the user picks files through a directory
   * dialog. Only the names are returned, and null is returned when nothing was found.
   */
  private String [] listFilesInDirectory (boolean iFromSelection, String iDirectory)
  {
    boolean ok = false;
    String [] result = null;
    if (iDirectory == null)
    {
      iDirectory = getDefaultDirectory (type);
    }
    File [] files = null;
    if (iFromSelection)
    {
      File dir = new File (iDirectory);
      if (dir.exists ())
      {
        if (!dir.isDirectory ())
        {
          dir = dir.getParentFile ();
        }
        files = dir.listFiles ();
        if (files != null && files.length > 0)
        {
          boolean hasFiles = true;
          if (fileChooser != null)
          {
            File selected = fileChooser.getSelectedFile ();
            if (selected == null)
            {
              // The chooser is pointed at the listed directory when it has no selection, so
              // findSelectedFile later searches that same directory.
              fileChooser.setSelectedFile (dir);
            }
          }
        }
      }
    }
    else if (!iFromSelection || (iFromSelection && !ok))
    {
      files = Handler.instance ().listDirectory (iDirectory, "Selecting Measurement Files", null);
    }
    if (files != null && files.length > 0)
    {
      // The parent of the first file is saved as the type's directory, on the assumption that all
      // listed files share it.
      saveDirectory (files [0].getParent ());
      result = new String [files.length];
      for (int i = 0; i < files.length; i++)
      {
        result [i] = files [i].getName ();
      }
    }
    return result;
  }

  // data records provided from data bases
  private String [] getDatabaseRecordNames ()
  {
    return DbManager.instance ().getItems ("Measurement", null);
  }

  /**
   * Returns null when the server holds no data.
   */
  private String [] getServerRecordNames ()
  {
    String [] result = null;
    if (DataSourceServer.instance ().hasData ())
    {
      result = DataSourceServer.instance ().getNamesArray ();
    }
    return result;
  }

  /**
   * Returns false when no source flag is set. One call can add several arrays, one for each chosen
   * zip entry.
   */
  public boolean getMeasurement (String iName, Vector oMesData)
  {
    boolean result = false;
    if (isDataServer)
    {
      result = loadFromServer (iName, oMesData);
    }
    else if (isFileSystem)
    {
      result = loadFromFileSystem (iName, oMesData);
    }
    else if (isDatabase)
    {
      result = loadFromDatabase (iName, oMesData);
    }
    return result;
  }

  /**
   * Only the first element of the item's data is used, as an ElliSpectrum array. The method
   * returns true whenever the item exists, even if that array is null and nothing was added.
   */
  private boolean loadFromDatabase (String iName, Vector oMesData)
  {
    boolean result = false;
    MeasurementData md;
    if ((md = (MeasurementData)DbManager.instance ().getItem ("Measurement", iName)) != null)
    {
      ElliSpectrum es [] = (ElliSpectrum [])md.getData ().get (0);
      if (es != null)
      {
        oMesData.add (es);
      }
      result = true;
    }
    return result;
  }

  /**
   * The name is matched exactly against the server's names, and the matching index selects the
   * payload. The result is true only when the parsed payload is a non-empty array.
   */
  private boolean loadFromServer (String iName, Vector oMesData)
  {
    ElliSpectrum es [] = null;
    boolean result = false;
    if (DataSourceServer.instance ().isAlive ())
    {
      if (DataSourceServer.instance ().hasData ())
      {
        String [] dataNames = DataSourceServer.instance ().getNamesArray ();
        int index = -1;
        for (int i = 0; i < dataNames.length; i++)
        {
          if (iName.equals (dataNames [i]))
          {
            index = i;
            break;
          }
        }
        if (index == -1)
          return false;
        Object host = DataSourceServer.instance ().getData (index);
        if (host != null)
        {
          ByteArrayInputStream is = new ByteArrayInputStream (((TransmissionData)host).getData ());
          es = (ElliSpectrum [])new FileReaderUtil ().readMeasurement (is);
          if (es != null && es.length != 0)
          {
            oMesData.add (es);
            result = true;
          }
        }
      }
    }
    return result;
  }

  /**
   * Matches iName exactly against the file names in the selected directory, or in the parent of a
   * selected file. Returns null when there is no selection or no match.
   */
  private File findSelectedFile (String iName)
  {
    File result = null;
    File selected = fileChooser.getSelectedFile ();
    if (selected != null)
    {
      if (!selected.isDirectory ())
        selected = selected.getParentFile ();
      File [] sel_files = selected.listFiles ();
      for (int i = 0; i < sel_files.length; i++)
      {
        if (iName.equals (sel_files [i].getName ()))
        {
          result = sel_files [i];
          break;
        }
      }
    }
    return result;
  }

  /**
   * Acts only on zips with more than one entry; with fewer it adds nothing and returns true. The
   * selected indices point into titles, which is built in entry order. Each chosen entry is read
   * whole, cleaned and parsed under the name file$entry, for example run.zip$a.txt, and that name
   * is also stored as attribute 6 of the first spectrum. Blank entries are skipped. Cancelling
   * returns true with nothing added.
   */
  private boolean loadZipEntries (File iFile, Vector oMesData) throws IOException
  {
    boolean result = true;
    FileReaderUtil reader = new FileReaderUtil ();
    ZipFile zfile = null;
    try
    {
      zfile = new ZipFile (iFile);
      if (zfile.size () > 1)
      {
        String titles [] = null;
        Enumeration entries = zfile.entries ();
        while (entries.hasMoreElements ())
        {
          titles = (String [])ArrayUtils.add (titles, ((ZipEntry)entries.nextElement ()).getName ());
        }
        String msg [] = new String []{"Please select measurement data set(s)",
                                         "From the zip file"};
        int sels [] = SelectionOptionPane.showMultipleDialog ("Measured data selection", msg, titles);
        String raw_mes = null;
        if (sels != null)
        {
          ZipEntry zentry = null;
          for (int i = 0; i < sels.length; i++)
          {
            zentry = zfile.getEntry (titles [sels [i]]);
            // Each entry is read with its own stream, sized by the entry's declared size.
            raw_mes = FileReaderHelper.cleanDataString (FileReaderHelper.readBigFileToString (zfile.getInputStream (zentry), false, (int)zentry.getSize (), null));
            if (StringUtils.isNotBlank (raw_mes))
            {
              String attrs_val = iFile.getName () + "$" + titles [sels [i]];
              ElliSpectrum es [] = (ElliSpectrum [])reader.readMeasurement (raw_mes, iFile.getName () + "$" + titles [sels [i]]);
              es [0].getAttributes ().setValue (attrs_val, 6);
              oMesData.add (es);
            }
          }
        }
      }
    } catch (Exception e){
      String [] msg = new String [2];
      msg [0] = "Problem reading meas file " + iFile.getName ();
      msg [1] = e.getMessage ();
      Handler.instance ().popMessage (msg, "Error Reading File", "error");
      // Any failure, including a parse error or a missing spectrum, is shown as a popup; the
      // finally block still closes the archive.
      return false;
    }
    finally
    {
      if (zfile != null)
        zfile.close ();
    }
    return result;
  }

  /**
   * Returns true only for exactly one entry. An archive that cannot be opened counts as not
   * single, so it takes the multi-entry path and reports its error there.
   */
  private boolean isSingleEntryZip (File iFile)
  {
    boolean result = false;
    ZipFile zfile = null;
    try
    {
      zfile = new ZipFile (iFile);
      if (zfile.size () == 1)
        result = true;
      zfile.close ();
    }
    catch (IOException e)
    {
      result = false;
    }
    return result;
  }

  /**
   * Single-entry zips and plain files are read directly. Multi-entry zips succeed only if at least
   * one array ends up in the Vector, so cancelling the entry dialog returns false.
   */
  private boolean loadFromFileSystem (String iName, Vector oMesData)
  {
    FileReaderUtil reader = new FileReaderUtil ();
    File loadedFiles [] = null;
    boolean result = false;
    File selected = findSelectedFile (iName);
    if (selected == null)
    {
      return false;
    }
    else
    {
      try
      {
        // In this case we have multiple entries zip file
        if (FileReaderHelper.isZipFile (selected) && !isSingleEntryZip (selected))
        {
          result = loadZipEntries (selected, oMesData) && !oMesData.isEmpty ();
        }
        else
        {
          ElliSpectrum [] es = (ElliSpectrum [])reader.readMeasurement (selected);
          if (es != null && es.length != 0)
          {
            oMesData.add (es);
            result = true;
          }
        }
      }
      catch (LordaNoException e)
      {
        // The popup shows the exception's message and info lines below the file name.
        String [] msg = new String [4];
        msg [0] = "Problem reading meas file " + selected.getName ();
        msg [1] = e.getMsg ();
        msg [2] = e.getInfo ();
        Handler.instance ().popMessage (msg, "Error Reading File", "error");
        result = false;
      }
      catch (IOException e)
      {
        String [] msg = new String [2];
        msg [0] = "Problem reading meas file " + selected.getName ();
        msg [1] = e.getMessage ();
        Handler.instance ().popMessage (msg, "Error Reading File", "error");
        result = false;
      }
    }
    return result;
  }
}
