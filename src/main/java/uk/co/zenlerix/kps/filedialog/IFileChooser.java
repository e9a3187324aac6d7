/*
 * Storage backend the file dialog drives: path lookup, filtered listing, parent and root items,
 * folder creation and deletion, and display hints.
 */
package uk.co.zenlerix.kps.filedialog;

import java.util.List;

public interface IFileChooser {
	public FileSystemItem getItem(String path);

	public List<FileSystemItem> getItems(FileSystemItem item, FileSystemItemFilter filter);

	public FileSystemItem getParentItem(FileSystemItem item);

	public FileSystemItem getRootItem();

	public Boolean DeleteFolder(FileSystemItem item);

	public FileSystemItem CreateFolder(FileSystemItem itm, String FolderName);

	public Boolean isRemoteSource();

	public Boolean hasVisiblePath();

	public int getRestoreMessage();
}
