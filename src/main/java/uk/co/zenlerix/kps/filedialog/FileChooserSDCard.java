/*
 * Lets the file dialog browse the device's local file system with java.io.File: items carry
 * absolute paths, listed items have an empty id, and the root item is /. getItems lists one
 * folder, filters the items and sorts them. CreateFolder and DeleteFolder act on single
 * directories, and getParentItem walks up with File.getParent.
 */
package uk.co.zenlerix.kps.filedialog;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.zenlerix.kps.filedialog.FileSystemItem.eFileSystemItemType;
import uk.co.zenlerix.passwordsafe.R;

public class FileChooserSDCard implements IFileChooser {

    @Override
    public List<FileSystemItem> getItems(FileSystemItem itm, FileSystemItemFilter filter) {
        List<FileSystemItem> list = new ArrayList<>();
        File f = new File(itm.getFullPath());
        // A saved path that no longer exists falls back to external storage, so listing starts
        // there instead of at the missing path.
        if (f.exists() == false) {
            f = Environment.getExternalStorageDirectory().getAbsoluteFile();
        }

        File[] files = f.listFiles();
        // An unreadable folder (such as the root) or a file lists nothing
        if (files == null)
            files = new File[0];
        for (File file : files) {
            FileSystemItem it = new FileSystemItem(file.isDirectory() ? eFileSystemItemType.Folder : eFileSystemItemType.File);
            it.setFileId("");
            it.setIcon(file.isDirectory() ? R.drawable.image0 : R.drawable.db);
            it.setFullPath(file.getAbsolutePath());
            it.setItemName(file.getName());
            // The filter sees the fully built item, so it can test its type, name or path.
            if (filter.accept(it))
                list.add(it);
        }

        // sort the items
        try {
            // A comparator failure is swallowed and the list is returned in listing order.
            Collections.sort(list, new FileSystemItemComparator(true, true));
        } catch (Exception e) {
            // intentional blank
        }
        return list;
    }

    @Override
    public FileSystemItem CreateFolder(FileSystemItem itm, String FolderName) {
        FileSystemItem itm1;
        File f = new File(itm.getFullPath(), FolderName);
        // mkdir creates one level only. It returns false when the folder already exists or its
        // parent is missing, and the method then returns null.
        boolean result = f.mkdir();
        if (result) {
            itm1 = new FileSystemItem(eFileSystemItemType.Folder);
            itm1.setFileId("");
            itm1.setIcon(R.drawable.image0);
            itm1.setFullPath(f.getAbsolutePath());
            itm1.setItemName(f.getName());

        } else {
            itm1 = null;
        }
        return itm1;
    }

    @Override
    public Boolean DeleteFolder(FileSystemItem itm) {
        File f = new File(itm.getFullPath());
        // File.delete removes a directory only when it is empty; otherwise it returns false.
        return f.delete();
    }

    @Override
    public FileSystemItem getRootItem() {
        FileSystemItem itm = new FileSystemItem(eFileSystemItemType.Folder);
        itm.setFileId("");
        itm.setFullPath("/");
        itm.setIcon(R.drawable.folderroot);
        itm.setItemName("../ROOT..");
        return itm;
    }

    @Override
    public FileSystemItem getParentItem(FileSystemItem itm) {
        FileSystemItem fsi;
        File f = new File(itm.getFullPath());
        // getParent returns null when there is no parent segment, as for /, which maps to the root
        // item; /sdcard/Backups gives /sdcard.
        String path = f.getParent();
        if (path == null) {
            fsi = getRootItem();
        } else {
            fsi = new FileSystemItem(eFileSystemItemType.Folder);
            // Unlike listed items, the parent item also carries its path as its id.
            fsi.setFileId(path);
            fsi.setFullPath(path);
            fsi.setIcon(R.drawable.folderroot);
            fsi.setItemName("../");
        }

        return fsi;
    }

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
        return false;
    }

    @Override
    public Boolean hasVisiblePath() {
        return true;
    }

    @Override
    public int getRestoreMessage() {
        return 0;
    }
}
