/*
 * Orders items by name, optionally with folders ahead of files, using either a case-insensitive
 * comparison or a natural order in which runs of digits compare by numeric value, so file9 comes
 * before file10.
 */
package uk.co.zenlerix.kps.filedialog;

import java.util.Comparator;

import uk.co.zenlerix.kps.filedialog.FileSystemItem.eFileSystemItemType;

public class FileSystemItemComparator implements Comparator<FileSystemItem> {
	private Boolean foldersFirst;
	private Boolean naturalSort;

	public FileSystemItemComparator(Boolean folderFirst, Boolean naturalSort) {
		this.foldersFirst = folderFirst;
		this.naturalSort = naturalSort;
	}

	public int compare(FileSystemItem obj1, FileSystemItem obj2) {
		if (foldersFirst)
			return compareWithFoldersFirst(obj1, obj2);
		else
			return compareName(obj1, obj2);
	}

	/**
	 * Two folders or two files compare by name; in a mixed pair the folder comes first.
	 */
	public int compareWithFoldersFirst(FileSystemItem obj1, FileSystemItem obj2) {
		int compareResult = 1;
		// both folders or both files
		if (((obj1.getType() == eFileSystemItemType.Folder) & (obj2.getType() == eFileSystemItemType.Folder))
				| ((obj1.getType() != eFileSystemItemType.Folder) & (obj2.getType() != eFileSystemItemType.Folder))) {
			compareResult = compareName(obj1, obj2);
		} else {
			// if obj1 is folder then first
			if (obj1.getType() == eFileSystemItemType.Folder) {
				compareResult = -1;
			} else {
				// if obj2 is folder then first otherwise compareName
				if (obj2.getType() == eFileSystemItemType.Folder) {
					compareResult = 1;
				} else {
					compareResult = compareName(obj1, obj2);
				}
			}
		}
		return compareResult;
	}

	private int compareName(FileSystemItem obj1, FileSystemItem obj2) {
		if (naturalSort)
			return compareNatural(obj1.getItemName(), obj2.getItemName());
		else
			return obj1.getItemName().compareToIgnoreCase(obj2.getItemName());
	}

	/**
	 * Returns 0 past the end or for null, which the loops below treat as the end of the string.
	 */
	private static char charAt(String s, int i) {
		if (s == null || i >= s.length())
			return 0;
		return s.charAt(i);
	}

	private int compareNumbers(int n1, int n2) {
		return n1 == n2 ? 0 : n1 < n2 ? -1 : 1;
	}

	/**
	 * Compares two digit runs that start at the same point: the longer run wins, and at equal
	 * length the first differing digit decides. For "12" against "9", the first digit sets -1,
	 * then 9 runs out and 12 wins with 1.
	 */
	int compareRight(String a, String b) {
		int j = 0;
		int k = 0;
		int r = 0;
		for (;; j++, k++) {
			char ca = charAt(a, j);
			char cb = charAt(b, k);
			if (Character.isDigit(ca) || Character.isDigit(cb)) {
				if (!Character.isDigit(ca)) {
					return -1;
				} else if (!Character.isDigit(cb)) {
					return 1;
				} else if (ca < cb) {
					if (r == 0)
						r = -1;
				} else if (ca > cb) {
					if (r == 0)
						r = 1;
				} else if (ca == 0 && cb == 0) {
					break;
				}
			} else {
				break;
			}
		}
		return r;
	}

	/**
	 * Walks both names in step, skipping spaces and leading zeros and handing digit runs to
	 * compareRight; other characters compare by char value, so case matters here. At the end, z1 -
	 * z2 breaks ties by the zeros skipped in the last step.
	 */
	private int compareNatural(String s1, String s2) {
		int i = 0;
		int j = 0;

		for (;;) {
			int z1 = 0;
			int z2 = 0;
			char c1 = charAt(s1, i);
			char c2 = charAt(s2, j);

			while (Character.isSpaceChar(c1) || c1 == '0') {
				if (c1 == '0') {
					z1++;
				} else {
					z1 = 0;
				}
				c1 = charAt(s1, ++i);
			}

			while (Character.isSpaceChar(c2) || c2 == '0') {
				if (c2 == '0') {
					z2++;
				} else {
					z2 = 0;
				}
				c2 = charAt(s2, ++j);
			}

			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int r = compareRight(s1.substring(i), s2.substring(j));
				if (r != 0) {
					return r;
				}
			}

			if (c1 == 0 && c2 == 0) {
				return z1 - z2;
			}

			if (c1 < c2) {
				return -1;
			} else if (c1 > c2) {
				return 1;
			}

			i++;
			j++;
		}
	}
}
