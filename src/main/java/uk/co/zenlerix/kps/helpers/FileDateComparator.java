package uk.co.zenlerix.kps.helpers;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by their last modified time, oldest first.
 */
public class FileDateComparator implements Comparator<File> {

    @Override
    public int compare(File lhs, File rhs) {
        long l = lhs.lastModified();
        long r = rhs.lastModified();
        return l < r ? -1 : (l == r ? 0 : 1);
    }
}
