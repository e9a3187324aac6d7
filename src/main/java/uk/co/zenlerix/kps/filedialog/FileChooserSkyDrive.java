/*
 * Browses a Live Connect drive through the app's shared LiveConnectClient, waiting for the JSON
 * result of each request. Items are identified by their file id, with me/skydrive as the root id,
 * while the full path field holds the id of the item's parent rather than a path. getItems lists a
 * folder by requesting <id>/files, CreateFolder posts a name to the parent id, DeleteFolder
 * deletes by id, and getParentItem requests the id kept in the path field to build the parent
 * item. Errors end in null, an empty or partial list, false or the root item, depending on the
 * method.
 */
package uk.co.zenlerix.kps.filedialog;

import android.app.Activity;
import android.util.Log;

import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.backup.skydrive.SkyDriveFolder;
import uk.co.zenlerix.kps.backup.skydrive.SkyDriveObject;
import uk.co.zenlerix.kps.filedialog.FileSystemItem.eFileSystemItemType;
import uk.co.zenlerix.passwordsafe.R;

public class FileChooserSkyDrive implements IFileChooser {

    private LiveConnectClient client;
    private App app;

    public FileChooserSkyDrive(Activity activity) {
        app = (App) activity.getApplication();
        client = app.getConnectClient();
    }

    @Override
    public List<FileSystemItem> getItems(FileSystemItem itm,
                                        FileSystemItemFilter filter) {
        List<FileSystemItem> list = new ArrayList<FileSystemItem>();
        try {

            // For example, the root id me/skydrive gives the request me/skydrive/files.
            LiveOperation op = client.get(itm.getFileId()
                    + "/files");

            JSONObject result = op.getResult();

            // An error object is logged by code and message and returns null. A thrown
            // LiveOperationException instead falls through and returns the sorted list built so
            // far.
            if (result.has("error")) {
                JSONObject error = result.optJSONObject("error");

                String message = error.optString("message");
                String code = error.optString("code");
                Log.e("Error", code + ": " + message);
                return null;
            } else {
                final JSONArray data = result.optJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    // Each entry becomes a SkyDriveObject, and only SkyDriveFolder instances count
                    // as folders; everything else is listed as a file.
                    final SkyDriveObject obj = SkyDriveObject.create(data
                            .optJSONObject(i));
                    final FileSystemItem it = new FileSystemItem((obj instanceof SkyDriveFolder) ? eFileSystemItemType.Folder
                            : eFileSystemItemType.File);
                    it.setFileId(obj.getId());
                    // The parent id goes in the path field so that getParentItem can request it
                    // later.
                    it.setFullPath(obj.getParentId());
                    it.setIcon((obj instanceof SkyDriveFolder) ? R.drawable.image0
                            : R.drawable.db);
                    it.setItemName(obj.getName());
                    if (filter.accept(it))
                        list.add(it);
                }
            }

        } catch (LiveOperationException e1) {
            e1.printStackTrace();
        }

        // sort the items
        try {
            Collections.sort(list, new FileSystemItemComparator(true, true));
        } catch (Exception e) {
            // intentional blank
        }
        return list;
    }

    @Override
    public FileSystemItem CreateFolder(FileSystemItem itm, String FolderName) {
        FileSystemItem itm1;
        try {

            // build the json object to create a folder
            JSONObject body = new JSONObject();
            // The request body is a single name field, for example name set to Backups, posted to
            // the parent's id.
            body.put("name", FolderName);

            // send the command to create the folder
            LiveOperation op = client.post(itm.getFileId(), body);

            // get the result
            JSONObject result = op.getResult();

            // process the result
            if (result.has("error")) {
                itm1 = null;
            } else {
                itm1 = new FileSystemItem(eFileSystemItemType.Folder);
                itm1.setIcon(R.drawable.image0);
                itm1.setItemName(FolderName);
                // grab the fileId and parent Id so the calling function
                // can save it
                itm1.setFileId(result.optString("id"));
                // optString returns an empty string when a key is absent, so a missing id or
                // ParentId leaves that field empty rather than null.
                itm1.setFullPath(result.optString("ParentId"));

            }
        } catch (Exception e) {
            // Any exception, including an error while building the JSON, yields null.
            e.printStackTrace();
            itm1 = null;
        }
        return itm1;
    }

    @Override
    public Boolean DeleteFolder(FileSystemItem itm) {
        Boolean del;

        try {
            // send the command to delete the folder
            LiveOperation op = client.delete(itm.getFileId());
            // get the result
            JSONObject result = op.getResult();
            // process the error
            if (result.has("error")) {
                del = false;
            } else {
                del = true;
            }
        } catch (LiveOperationException e) {
            e.printStackTrace();
            del = false;
        }
        return del;
    }

    @Override
    public FileSystemItem getParentItem(FileSystemItem itm) {
        FileSystemItem it;
        try {
            // The check is on the item name, which getItem sets to the id, so an item from
            // getItem("me/skydrive") is treated as the root here.
            if (itm.getItemName().equals("me/skydrive")) {
                // cant get parent of root
                it = getRootItem();
            } else {
                // send the command to get parents details
                LiveOperation op = client.get(itm.getFullPath());
                // get the result
                JSONObject result = op.getResult();

                // process the result
                if (result.has("error")) {
                    it = getRootItem();
                } else {
                    // The response is taken to describe a folder and is cast to SkyDriveFolder.
                    // When it has no parent id, the new item's path is set to me/skydrive, so one
                    // more step up requests the root folder.
                    final SkyDriveFolder obj = (SkyDriveFolder) SkyDriveObject.create(result);
                    it = new FileSystemItem(eFileSystemItemType.Folder);
                    it.setFileId(obj.getId());
                    it.setFullPath(obj.getParentId() == null ? "me/skydrive"
                            : obj.getParentId());
                    it.setIcon(R.drawable.folderroot);
                    it.setItemName("../");
                }
            }
            return it;
        } catch (LiveOperationException e) {
            // An operation failure falls back to the root item, just as an error result does.
            e.printStackTrace();
            it = getRootItem();
            return it;
        }

    }

    @Override
    public FileSystemItem getRootItem() {
        FileSystemItem itm = new FileSystemItem(eFileSystemItemType.Folder);
        // The root is addressed by the id me/skydrive; its path field is empty because it has no
        // parent.
        itm.setFileId("me/skydrive");
        itm.setFullPath("");
        itm.setIcon(R.drawable.folderroot);
        itm.setItemName("../ROOT..");
        return itm;
    }

    @Override
    public FileSystemItem getItem(String folderId) {
        FileSystemItem fsi = new FileSystemItem(eFileSystemItemType.Folder);
        fsi.setFileId(folderId);
        fsi.setFullPath(folderId);
        fsi.setIcon(R.drawable.image0);
        fsi.setItemName(folderId);

        return fsi;
    }

    @Override
    public Boolean isRemoteSource() {
        return true;
    }

    @Override
    public Boolean hasVisiblePath() {
        return false;
    }

    @Override
    public int getRestoreMessage() {
        return 0;
    }


}
