package uk.co.zenlerix.kps.backup.skydrive;

import org.json.JSONObject;

/**
 * An item of a SkyDrive listing, read from its JSON (fields id, name, type, parent_id).
 * Folders and albums are SkyDriveFolder objects.
 */
public class SkyDriveObject {

    protected final JSONObject mObject;

    public static SkyDriveObject create(JSONObject skyDriveObject) {
        String type = skyDriveObject.optString("type");

        if (type.equals(SkyDriveFolder.TYPE) || type.equals(SkyDriveFolder.ALBUM))
            return new SkyDriveFolder(skyDriveObject);

        return new SkyDriveObject(skyDriveObject);
    }

    protected SkyDriveObject(JSONObject object) {
        mObject = object;
    }

    public String getId() {
        return mObject.optString("id");
    }

    public String getName() {
        return mObject.optString("name");
    }

    /**
     * The id of the folder holding this item, or null for the root folder (no parent_id).
     */
    public String getParentId() {
        if (mObject.isNull("parent_id"))
            return null;
        return mObject.optString("parent_id");
    }
}
