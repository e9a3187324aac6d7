/*
 * Decides whether a listed item is kept; true keeps it.
 */
package uk.co.zenlerix.kps.filedialog;

public interface FileSystemItemFilter {
	public boolean accept(FileSystemItem f);
}
