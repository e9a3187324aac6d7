/*
 * Implements the file chooser interface with a root item only. getRootItem returns a folder whose
 * id is root and whose path is empty, while the listing, folder, parent and item methods return
 * null and getRestoreMessage returns 0. It reports a remote source without a visible path.
 */
package uk.co.zenlerix.kps.filedialog;

import java.util.List;

import uk.co.zenlerix.kps.filedialog.FileSystemItem.eFileSystemItemType;
import uk.co.zenlerix.passwordsafe.R;

public class FileChooserGDrive implements IFileChooser {

    @Override
    public List<FileSystemItem> getItems(FileSystemItem itm,
                                        FileSystemItemFilter filter) {
        return null;
    }

    @Override
    public FileSystemItem CreateFolder(FileSystemItem itm, String FolderName) {
        return null;
    }

    @Override
    public Boolean DeleteFolder(FileSystemItem itm) {
        return null;
    }

    @Override
    public FileSystemItem getParentItem(FileSystemItem itm) {
        return null;
    }

    @Override
    public FileSystemItem getRootItem() {
        FileSystemItem itm = new FileSystemItem(eFileSystemItemType.Folder);
        // Here the root is identified by its id rather than by its empty path.
        itm.setFileId("root");
        itm.setFullPath("");
        itm.setIcon(R.drawable.folderroot);
        itm.setItemName("../ROOT..");
        return itm;
    }

    @Override
    public FileSystemItem getItem(String folderId) {
        return null;
    }

    @Override
    public Boolean isRemoteSource() {
        return true;
    }

    @Override
    public Boolean hasVisiblePath() {
        return false;
    }

    @Override
    public int getRestoreMessage() {
        return 0;
    }

}
