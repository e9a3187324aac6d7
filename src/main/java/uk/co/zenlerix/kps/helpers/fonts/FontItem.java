/*
 * Holds one font: its owning package (empty for system fonts), its display name, and its asset
 * path or system font name.
 */
package uk.co.zenlerix.kps.helpers.fonts;

public class FontItem {

    public String PackageName;
    public String Name;
    public String Path;

    public FontItem(String PackageName, String FontName, String FontPath) {
        this.PackageName = PackageName;
        this.Name = FontName;
        this.Path = FontPath;
    }

}
