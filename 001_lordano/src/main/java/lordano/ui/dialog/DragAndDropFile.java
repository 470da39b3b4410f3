package lordano.ui.dialog;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;

import org.apache.commons.lang.SystemUtils;

/**
 * Passes the first file of a drop to fileDrop; any further files in the same drop are ignored.
 */
public class DragAndDropFile implements DropTargetListener {

    DataFileDrop fileDrop;

    public DragAndDropFile(DataFileDrop fd) {
        fileDrop = fd;
    }

    public void addDropTarget(JComponent textField) {
        // Create a new DropTarget (drop target "sensor") and attach it to the component.
        // The parameters are: the component for which we want to define a drop target
        // and a reference to the class implementing DropTargetListener methods (in our case, this class)
        new DropTarget(textField, this);
    }

    public void drop(DropTargetDropEvent evt) {
        // The drop must be accepted before its data is read.
        evt.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            Transferable contents = evt.getTransferable();
            List list = null;
            // On Linux the file list is read from text/uri-list; on other systems the Java file
            // list flavor is used.
            if (SystemUtils.IS_OS_LINUX) {
                // Handle under linux.
                DataFlavor uriListFlavor =
                        new DataFlavor("text/uri-list;class=java.lang.String");
                if (contents.isDataFlavorSupported(uriListFlavor)) {
                    list = parseUriList((String) contents.getTransferData(uriListFlavor));
                }
            } else {
                // Handle under windows/mac.
                if (contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    list = (List) contents.getTransferData(DataFlavor.javaFileListFlavor);
                }
            }
            // If no supported flavor was offered, list stays null and the drop still completes as
            // successful. An empty list makes get(0) throw, and that, like any failure in
            // processFile, reports the drop as failed.
            if (list != null) {
                File file = (File) list.get(0);
                fileDrop.processFile(file);
            }
        } catch (Exception e) {
            evt.dropComplete(false);
            return;
        }
        evt.dropComplete(true);
    }

    public void dragEnter(DropTargetDragEvent evt) {
        evt.acceptDrag(DnDConstants.ACTION_COPY);
    }

    // Empty implementations of the remaining DropTargetListener methods
    public void dragOver(DropTargetDragEvent evt) {
    }

    public void dragExit(DropTargetEvent evt) {
    }

    public void dropActionChanged(DropTargetDragEvent evt) {
    }

    /**
     * Parse uri list into a list of files to be attached
     * @param uriList
     * @return list
     */
    private static List parseUriList(String uriList) {
        // Create an array of size 1 to start with, since this is the
        // most likely case (only one file).
        List list = new ArrayList(1);

        // Accept both CRLF and LF as line terminators.
        StringTokenizer strtok = new StringTokenizer(uriList, "\r\n");
        while (strtok.hasMoreTokens()) {
            String s = strtok.nextToken();
            if (s.startsWith("#")) {
                // comment line, ignore
                continue;
            }
            try {
                URI uri = new URI(s);
                list.add(new File(uri));
            } catch (URISyntaxException e) {
                // malformed URI, ignore this line
            } catch (IllegalArgumentException e) {
                // this URI was not a file URI.
                // ignore this uri, we cannot handle it
            }
        }
        return list;
    }
}
