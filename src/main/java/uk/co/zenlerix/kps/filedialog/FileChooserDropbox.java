/*
 * Lets the file dialog browse Dropbox through DropboxManager, where each item's full path is a
 * Dropbox path and the root is the empty path. The constructor starts authentication when there is
 * no session, and getItems returns an empty list until one exists. Parent folders are found by
 * cutting the path at its last slash, not by asking the server.
 */
package uk.co.zenlerix.kps.filedialog;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenlerix.kps.backup.dropbox.DropboxManager;
import uk.co.zenlerix.kps.filedialog.FileSystemItem.eFileSystemItemType;
import uk.co.zenlerix.passwordsafe.R;

public class FileChooserDropbox implements IFileChooser {

    public DropboxManager db;

    public FileChooserDropbox(Context c) {
        db = new DropboxManager(c);
        if (!db.isLoggedIn()) {
            db.StartAuthentication();
        }
    }

    @Override
    public List<FileSystemItem> getItems(FileSystemItem itm,
                                        FileSystemItemFilter filter) {

        if (db.isLoggedIn())
            return db.getFolderFileList(itm, filter);
        else
            return new ArrayList<>();
    }

    @Override
    public FileSystemItem CreateFolder(FileSystemItem itm, String FolderName) {
        // The new path joins the parent path and the name with a slash, so Backups under /Data
        // gives /Data/Backups and at the root gives /Backups. The item keeps the path returned in
        // the entry, and a null entry yields null.
        DropboxAPI.Entry e = db.CreateFolder(itm.getFullPath() + "/" + FolderName);
        FileSystemItem itm1;
        if (e == null) {
            itm1 = null;
        } else {
            itm1 = new FileSystemItem(eFileSystemItemType.Folder);
            itm1.setIcon(R.drawable.image0);
            itm1.setItemName(FolderName);
            itm1.setFullPath(e.path);
        }
        return itm1;
    }

    @Override
    public Boolean DeleteFolder(FileSystemItem itm) {
        return db.DeleteFolder(itm.getFullPath());
    }

    @Override
    public FileSystemItem getRootItem() {
        FileSystemItem itm = new FileSystemItem(eFileSystemItemType.Folder);
        itm.setFileId("");
        itm.setFullPath("");
        itm.setIcon(R.drawable.folderroot);
        itm.setItemName("../ROOT..");
        return itm;
    }

    /**
     * Drops the last slash and everything after it: /Data/Backups gives /Data, and /Data gives the
     * empty root path. A name with no slash, or a null name, throws inside the try; the stack
     * trace is printed and the result is the empty string.
     */
    public static String trimFilePath(String fileName) {
        String trimmed;
        try {
            trimmed = fileName.substring(0, fileName.lastIndexOf("/"));
        } catch (Exception e) {
            e.printStackTrace();
            trimmed = "";
        }
        return trimmed;
    }

    @Override
    public FileSystemItem getParentItem(FileSystemItem itm) {
        FileSystemItem parent;
        // Paths of length 0 or 1, the empty root or /, go straight to the root item.
        if (itm.getFullPath().length() <= 1) {
            parent = this.getRootItem();
        } else {
            String path = trimFilePath(itm.getFullPath());
            parent = new FileSystemItem(eFileSystemItemType.Folder);
            parent.setFileId("");
            parent.setFullPath(path);
            parent.setIcon(R.drawable.folderroot);
            parent.setItemName("../");
        }
        return parent;
    }

    /**
     * The id serves as both the path and the display name.
     */
    @Override
    public FileSystemItem getItem(String folderId) {
        FileSystemItem fsi = new FileSystemItem(eFileSystemItemType.Folder);
        fsi.setFileId(folderId);
        fsi.setFullPath(folderId);
        fsi.setIcon(R.drawable.image0);
        fsi.setItemName(folderId);

        return fsi;
    }

    @Override
    public Boolean isRemoteSource() {
        return true;
    }

    @Override
    public int getRestoreMessage() {
        return R.string.bk_DropboxRestoreMessage;
    }

    @Override
    public Boolean hasVisiblePath() {
        return true;
    }
}
