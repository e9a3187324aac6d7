/*
 * Orders TemplateItems for display according to four flags fixed at construction. compare picks
 * either a plain name comparison or one that puts folders first. compareName orders by group name
 * first when groups are visible and the names differ. After that it orders by name, either
 * naturally or ignoring case, or else by the Sort number. compareNatural gives natural ordering,
 * in which digit runs are compared as numbers through compareRight, so "Item 2" comes before "Item
 * 10".
 */
package uk.co.zenlerix.kps.templatelist;

import java.util.Comparator;

import uk.co.zenlerix.kps.helpers.enums.eFieldType;

public final class TemplateItemComparator implements Comparator<TemplateItem> {
    private Boolean foldersFirst;
    private Boolean alphaSort;
    private Boolean naturalSort;
    private Boolean groupsVisible;

    /**
     * None of the flags may be null, because they are unboxed on every comparison.
     */
    public TemplateItemComparator(Boolean folderFirst,Boolean alphaSort,Boolean naturalSort,Boolean groupsVisible) {
            this.foldersFirst=folderFirst;
            this.alphaSort=alphaSort;
            this.naturalSort=naturalSort;
            this.groupsVisible=groupsVisible;
    }
    
    /*Folders first when folders-first is set or groups are visible*/
    public int compare(TemplateItem o1, TemplateItem o2) {
    	return (!foldersFirst && !groupsVisible) ? compareName(o1,o2) : compareWithFoldersFirst(o1,o2);
    }  	
    
    public int compareWithFoldersFirst(TemplateItem o1, TemplateItem o2) {
    	int result;
        result = 1;
    	// When both items are folders, or neither is, the folder rule does not apply and names
    	// decide.
    	if ((((o1.getType()== eFieldType.FOLDER)&(o2.getType()== eFieldType.FOLDER))) ||
            (((o1.getType()!= eFieldType.FOLDER)&(o2.getType()!= eFieldType.FOLDER)))) {
              	//If both File or both Folders then
            	result = compareName(o1,o2);
        } else {
            // The types differ here, so the else-if test on o2 is always false. When o2 is the
            // folder, result keeps its initial 1 and o1 sorts after it.
            if(o1.getType() == eFieldType.FOLDER) result = -1;
            else if(o2.getType()!=eFieldType.FOLDER) result = compareName(o1,o2) ;
        }
    	return result;
    }

    // Compare by group when groups are visible and differ, then by name or sort order
    private int compareName(TemplateItem o1,TemplateItem o2) {
        // If the items are in difference groups then compare groups first
        if ((groupsVisible) && (!o1.getGroupName().equalsIgnoreCase(o2.getGroupName()))) {
              // The equality test ignores case, but compareNatural compares characters by code
              // value, so the order of the groups is case-sensitive.
              return compareNatural(o1.getGroupName(),o2.getGroupName());
        } else {
            // When alphaSort is false, the user's Sort numbers are used in ascending order.
            return alphaSort ?
                   (naturalSort ? compareNatural(o1.getName(),o2.getName()) : o1.getName().compareToIgnoreCase(o2.getName()))                               
                    : compareNumbers(o1.getSort(),o2.getSort());
         }
    }
    
    /**
     * Returns char 0 past the end of the string, or for null. The comparison loops treat that 0 as
     * the end marker.
     */
    private static char charAt(String s, int i) {
        return s != null && i < s.length() ? s.charAt(i) : 0;
    }
    
    private int compareNumbers(int n1,int n2) {
        return n1==n2 ? 0 : (n1<n2 ? -1 : 1);
    }
    
    /**
     * Compares two digit runs that start at index 0. The longer run is the larger number: when one
     * side stops being a digit first, that side is smaller. For runs of equal length, the first
     * digit that differs sets bias. For example, "123" against "45" returns 1 at index 2, and "45"
     * against "47" returns -1.
     */
    int compareRight(String a, String b) {
        int bias = 0;
        int ia = 0;
        int ib = 0;

        for(;; ia++, ib++) {
            final char ca = charAt(a,ia);
            final char cb = charAt(b,ib);

            if(!Character.isDigit(ca) && !Character.isDigit(cb)) {
                return bias;
            } else if(!Character.isDigit(ca)) {
                return -1;
            } else if(!Character.isDigit(cb)) {
                return 1;
            } else if(ca<cb) {
                if(bias==0) {
                    bias = -1;
                }
            } else if(ca>cb) {
                if(bias==0) {
                    bias = 1;
                }
            } else if(ca==0 && cb==0) {
                return bias;
            }
        }
    }       
    
    /**
     * Walks both strings together. It skips spaces and zeros, counting the zeros, compares whole
     * digit runs with compareRight, and otherwise compares single characters.
     */
    private int compareNatural(String a,String b) {
    	for(int ia=0, ib=0;; ia++, ib++) {
            int nza = 0;
            int nzb = 0;
            char ca = charAt(a,ia);
            char cb = charAt(b,ib);
            while(true) {
                // only count the number of zeroes leading the last number compared
                if(Character.isSpaceChar(ca) || ca == '0') {
                    if(ca=='0') {
                        nza++;
                    } else {
                        // only count consecutive zeroes
                        nza = 0;
                }

                ca = charAt(a, ++ia);
                } else if(Character.isSpaceChar(cb) || cb=='0') {
                    if(cb=='0') {
                        nzb++;
                    } else {
                        // only count consecutive zeroes
                        nzb = 0;
                    }

                    cb = charAt(b, ++ib);
                } else {
                    break;
                }
            }

            // process run of digits
            if(Character.isDigit(ca) && Character.isDigit(cb)) {
                int bias = compareRight(a.substring(ia),b.substring(ib));
                if(bias!=0) {
                    return bias;
                }
            }

            // When both strings end together, the side with more zeros skipped in this last step
            // sorts after. For example, "a0" against "a" gives 1.
            if(ca==0 && cb==0) {
                // The strings compare the same.
                return (nza-nzb);
            }

            // Characters that are not digits are compared by raw code value, so this step is
            // case-sensitive.
            if(ca<cb) {
                return -1;
            } else if(ca>cb) {
                return +1;
            }
        }
    }

}
