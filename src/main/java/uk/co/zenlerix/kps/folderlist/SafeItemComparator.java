/*
 * Orders SafeItems for the folder list. FAVES entries come first, then ICE entries. After that,
 * the flags fixed at construction decide whether folders lead and items are clustered by group
 * name. Within a cluster, items are ordered by name, either naturally or case-insensitively, or by
 * their stored sort number. Natural order reads digit runs as numbers, so "file2" sorts before
 * "file10".
 */
package uk.co.zenlerix.kps.folderlist;

import java.util.Comparator;

import uk.co.zenlerix.kps.helpers.enums.eFieldType;

public final class SafeItemComparator implements Comparator<SafeItem> {

    /**
     * All four flags must be non-null, because compare unboxes them.
     */
    private Boolean foldersFirst;
    private Boolean alphaSort;

    private Boolean naturalSort;
    private Boolean groupsVisible;

    public SafeItemComparator(Boolean folderFirst, Boolean AlphaSort, Boolean NaturalSort, Boolean GroupsVisible) {
        this.foldersFirst = folderFirst;
        alphaSort = AlphaSort;
        naturalSort = NaturalSort;
        groupsVisible = GroupsVisible;
    }

    /**
     * Folders are put first whenever foldersFirst or groupsVisible is set. So turning on visible
     * groups also lifts folders above other items, even when foldersFirst is off.
     */
    public int compare(SafeItem arg0, SafeItem arg1) {
        if (arg0.getType() == eFieldType.FAVES) {
            return -1;
        } else if (arg1.getType() == eFieldType.FAVES) {
            return 1;
        } else if (arg0.getType() == eFieldType.ICE) {
            return -1;
        } else if (arg1.getType() == eFieldType.ICE) {
            return 1;
        } else {
            if ((!foldersFirst) && (!groupsVisible)) {
                return compareName(arg0, arg1);
            } else {
                return compareWithFoldersFirst(arg0, arg1);
            }
        }

    }


    /**
     * Items of the same kind (both folders or both not) fall through to compareName; otherwise the
     * folder sorts first.
     */
    public int compareWithFoldersFirst(SafeItem arg0, SafeItem arg1) {
        if (((arg0.getType() == eFieldType.FOLDER) & (arg1.getType() == eFieldType.FOLDER)) |
                ((arg0.getType() != eFieldType.FOLDER) & (arg1.getType() != eFieldType.FOLDER))) {
            return compareName(arg0, arg1);
        } else {
            if (arg0.getType() == eFieldType.FOLDER) {
                return -1;
            } else if (arg1.getType() != eFieldType.FOLDER) {
                return compareName(arg0, arg1);
            } else {
                return 1;
            }
        }
    }

    /**
     * With groupsVisible on, items whose group names differ ignoring case are ordered by group
     * name. Otherwise the flags choose between natural name order, plain case-insensitive name
     * order, and the numeric sort field. Group and item names must be non-null here.
     */
    private int compareName(SafeItem arg0, SafeItem arg1) {
        if ((groupsVisible) && (!arg0.getGroupName().equalsIgnoreCase(arg1.getGroupName()))) {
            return compareNatural(arg0.getGroupName(), arg1.getGroupName());
        } else {
            if (alphaSort) {
                if (naturalSort) {
                    return compareNatural(arg0.getName(), arg1.getName());
                } else {
                    return arg0.getName().compareToIgnoreCase(arg1.getName());
                }
            } else {
                return compareNumbers(arg0.getSort(), arg1.getSort());
            }

        }
    }

    /**
     * Returns 0 past the end or for a null string; the scanning loops treat that as end of input.
     */
    private static char charAt(String s, int i) {
        if (s == null || i >= s.length()) {
            return 0;
        }
        return s.charAt(i);
    }

    /**
     * Compares directly instead of subtracting, so extreme values such as Integer.MIN_VALUE cannot
     * overflow the result.
     */
    private int compareNumbers(int i, int i1) {
        if (i == i1) {
            return 0;
        }
        if (i < i1) {
            return -1;
        }
        return 1;
    }

    /*
     * Compare two right-aligned numeric strings
	 */
    int compareRight(String a, String b) {
        int bias = 0;
        int ia = 0;
        int ib = 0;

        // The longest run of digits wins. That aside, the greatest
        // value wins, but we can't know that it will until we've scanned
        // both numbers to know that they have the same magnitude, so we
        // remember it in BIAS.
        for (; ; ia++, ib++) {
            // Example "45" vs "47": 4=4, then 5<7 sets bias to -1, then both runs end, so -1 is
            // returned. With "123" vs "45", the bias is -1 but "123" still has a digit when "45"
            // ends, so +1 is returned.
            char ca = charAt(a, ia);
            char cb = charAt(b, ib);

            if (!Character.isDigit(ca)
                    && !Character.isDigit(cb)) {
                return bias;
            } else if (!Character.isDigit(ca)) {
                return -1;
            } else if (!Character.isDigit(cb)) {
                return +1;
            } else if (ca < cb) {
                if (bias == 0) {
                    bias = -1;
                }
            } else if (ca > cb) {
                if (bias == 0) {
                    bias = +1;
                }
            } else if (ca == 0 && cb == 0) {
                return bias;
            }
        }
    }

    /**
     * Walks both strings in step. Spaces and zeros are skipped, digit runs are handed to
     * compareRight, and any other characters are compared one at a time.
     */
    private int compareNatural(String a, String b) {
        int ai, bi;
        char ca, cb;
        int fractional, result;

        ai = bi = 0;
        while (true) {
            // only count the number of zeroes leading the last number compared
            int nza = 0, nzb = 0;

            ca = charAt(a, ai);
            cb = charAt(b, bi);

            // skip over leading spaces or zeros
            while (Character.isSpaceChar(ca) || ca == '0') {
                if (ca == '0') {
                    nza++;
                } else {
                    // only count consecutive zeroes
                    nza = 0;
                }
                ca = charAt(a, ++ai);
            }

            while (Character.isSpaceChar(cb) || cb == '0') {
                if (cb == '0') {
                    nzb++;
                } else {
                    // only count consecutive zeroes
                    nzb = 0;
                }
                cb = charAt(b, ++bi);
            }

            // process run of digits
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                // A zero from compareRight means the runs are equal in value; their digits are
                // then matched one by one by the loop below.
                if ((fractional = compareRight(a.substring(ai), b.substring(bi))) != 0) {
                    return fractional;
                }
            }

            // Example "007" vs "7": the zeros are skipped with nza=2, the runs are equal, and both
            // strings end, so 2-0=2 places "007" after "7".
            if (ca == 0 && cb == 0) {
                // The strings compare the same; the leading zero counts break the tie.
                return nza - nzb;
            }

            // Characters are compared by char code, so case matters here: "B" (66) sorts before
            // "a" (97). Example "file2" vs "file10": compareRight("2", "10") returns -1 because
            // the shorter run loses.
            if (ca < cb) {
                return -1;
            } else if (ca > cb) {
                return +1;
            }

            ++ai;
            ++bi;
        }
    }

}
