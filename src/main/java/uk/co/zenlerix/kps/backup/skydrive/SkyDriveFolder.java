/*
 * Wraps a listing item whose JSON type is folder or album; SkyDriveObject.create picks this class
 * by comparing the type with TYPE and ALBUM.
 */
package uk.co.zenlerix.kps.backup.skydrive;

import org.json.JSONObject;

/**
 * A SkyDrive folder or album.
 */
public class SkyDriveFolder extends SkyDriveObject {

    public static final String TYPE = "folder";
    public static final String ALBUM = "album";

    public SkyDriveFolder(JSONObject object) {
        super(object);
    }
}
