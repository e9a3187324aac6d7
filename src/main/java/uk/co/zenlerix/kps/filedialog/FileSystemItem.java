/*
 * A mutable record for one listing entry: its folder or file type is fixed at construction, and
 * path, display name, backend id, size and icon resource are set afterwards.
 */
package uk.co.zenlerix.kps.filedialog;

public class FileSystemItem {
	public enum eFileSystemItemType {
		Folder, File
	}

	public FileSystemItem(eFileSystemItemType Type) {
		this.Type = Type;
	}

	private eFileSystemItemType Type;
	private String FullPath;
	private String ItemName;
	private String FileId;
	private long FileSize = 0;
	private int Icon;

	public String getFileId() {
		return FileId;
	}

	public void setFileId(String id) {
		this.FileId = id;
	}

	public long getFileSize() {
		return FileSize;
	}

	public void setFileSize(long size) {
		this.FileSize = size;
	}

	public int getIcon() {
		return Icon;
	}

	public void setIcon(int icon) {
		this.Icon = icon;
	}

	public String getFullPath() {
		return FullPath;
	}

	public void setFullPath(String path) {
		this.FullPath = path;
	}

	public String getItemName() {
		return ItemName;
	}

	public void setItemName(String Name) {
		this.ItemName = Name;
	}

	public eFileSystemItemType getType() {
		return Type;
	}

	/**
	 * True only for the name ../ROOT.., which marks a parent entry the dialog leaves out; ItemName
	 * must be set before this is called.
	 */
	public boolean getIsRoot() {
		return ItemName.equals("../ROOT..");
	}
}
