/*
 * Describes one Drive entry as ListFiles fills it: its id, its download URL in FullPath, its title
 * and its size. The type is fixed at construction; ListFiles always uses File. downloadFile reads
 * FullPath and FileSize.
 */
package uk.co.zenlerix.dazdrive;

public class FileSystemItem {
	 
	  public enum eFileSystemItemType {Folder, File};
	  
	  private eFileSystemItemType Type;// folder or file {Folder, File}
	  private String FullPath;
	  private String ItemName;
	  /**
	   * Stays 0 until setFileSize is called.
	   */
	  private long FileSize = 0;
	  private String FileId;
	  
	  public FileSystemItem(eFileSystemItemType Type)
	  {
	     this.Type = Type;
	  }
	  
	  public String getFileId() {
		  return FileId;
	  }
	  
	  public void setFileId(String id) {
		  FileId = id;
	  }
	  
	  public long getFileSize() {
		  return FileSize;
	  }
	  
	  public void setFileSize(long size) {
		  FileSize = size;
	  }
	  
	  public String getFullPath() {
		  return FullPath;
	  }
	  
	  public void setFullPath(String path) {
		  FullPath = path;
	  }
	  
	  public String getItemName() {
		  return ItemName;
	  }
	  
	  public void setItemName(String Name) {
		  ItemName = Name;
	  }  
	  
	  public eFileSystemItemType getType() {
		  return Type;
	  }
}
