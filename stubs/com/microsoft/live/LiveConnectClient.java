// Replacement for the Live SDK's LiveConnectClient: a small working SkyDrive file store in a local folder instead
// of the Live servers. The folder is the system property "skydrive.root" (default <java.io.tmpdir>/skydrive-stub).
// Paths: "me/skydrive" is the root folder (also its id); other ids are "folder." or "file." followed by the
// URL-encoded path relative to the root. get(<id>) gives the object, get(<id>/files) gives {"data":[...]}
// (objects with id, name, type "folder"/"file", parent_id; the root has no parent_id), post(<folder id>,
// {"name":...}) makes a folder, delete(<id>) removes one; downloadAsync(<id>/content, ...) copies a file out and
// uploadAsync(<folder id>, name, ...) copies one in, calling back on the main thread. Errors come back as
// {"error":{"code","message"}}, as the service answers them.
package com.microsoft.live;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveConnectClient {

    private static final String ROOT = "me/skydrive";
    private static final String FILES = "/files";
    private static final String CONTENT = "/content";

    public LiveConnectClient(LiveConnectSession session) {
    }

    public LiveOperation get(String path) throws LiveOperationException {
        try {
            if (path.endsWith(FILES)) {
                File dir = local(path.substring(0, path.length() - FILES.length()));
                if (dir == null || !dir.isDirectory()) {
                    return error("resource_not_found", "Folder not found: " + path);
                }
                File[] children = dir.listFiles();
                if (children == null) {
                    children = new File[0];
                }
                Arrays.sort(children);
                JSONArray data = new JSONArray();
                for (File child : children) {
                    data.put(describe(child));
                }
                return new LiveOperation(new JSONObject().put("data", data));
            }
            File f = local(path);
            if (f == null || !f.exists()) {
                return error("resource_not_found", "Not found: " + path);
            }
            return new LiveOperation(describe(f));
        } catch (JSONException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    /** Makes the folder body.name inside the folder path. */
    public LiveOperation post(String path, JSONObject body) throws LiveOperationException {
        try {
            File parent = local(path);
            String name = body.optString("name");
            if (parent == null || !parent.isDirectory()) {
                return error("resource_not_found", "Folder not found: " + path);
            }
            if (!validName(name)) {
                return error("request_parameter_invalid", "Bad name: " + name);
            }
            File f = new File(parent, name);
            if (f.exists()) {
                return error("resource_already_exists", "Already exists: " + name);
            }
            if (!f.mkdir()) {
                throw new LiveOperationException("Cannot create " + f);
            }
            return new LiveOperation(describe(f));
        } catch (JSONException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    public LiveOperation delete(String path) throws LiveOperationException {
        try {
            File f = local(path);
            if (f == null || !f.exists()) {
                return error("resource_not_found", "Not found: " + path);
            }
            if (f.equals(root())) {
                return error("request_method_invalid", "The root cannot be deleted");
            }
            deleteTree(f);
            return new LiveOperation(new JSONObject());
        } catch (JSONException e) {
            throw new LiveOperationException(e.getMessage(), e);
        }
    }

    /** Copies file into the folder path as filename (replacing a file of that name). */
    public LiveOperation uploadAsync(String path, String filename, File file, OverwriteOption overwrite,
                                     final LiveUploadOperationListener listener, Object userState) {
        final LiveOperation op = new LiveOperation(new JSONObject());
        File dir = local(path);
        if (dir == null || !dir.isDirectory() || !validName(filename)) {
            listener.onUploadFailed(new LiveOperationException("Folder not found: " + path), op);
            return op;
        }
        final File target = new File(dir, filename);
        new Transfer(file, target) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                listener.onUploadProgress(values[0], values[1], op);
            }

            @Override
            protected void onPostExecute(LiveOperationException e) {
                if (e != null) {
                    listener.onUploadFailed(e, op);
                    return;
                }
                try {
                    op.getResult().put("id", id(target)).put("name", target.getName());
                } catch (JSONException ignored) {
                }
                listener.onUploadCompleted(op);
            }
        }.execute();
        return op;
    }

    /** Copies the file of path ("<id>/content") into file. */
    public LiveDownloadOperation downloadAsync(String path, File file, final LiveDownloadOperationListener listener) {
        final LiveDownloadOperation op = new LiveDownloadOperation();
        File source = path.endsWith(CONTENT) ? local(path.substring(0, path.length() - CONTENT.length())) : null;
        if (source == null || !source.isFile()) {
            listener.onDownloadFailed(new LiveOperationException("File not found: " + path), op);
            return op;
        }
        new Transfer(source, file) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                listener.onDownloadProgress(values[0], values[1], op);
            }

            @Override
            protected void onPostExecute(LiveOperationException e) {
                if (e != null) {
                    listener.onDownloadFailed(e, op);
                } else {
                    listener.onDownloadCompleted(op);
                }
            }
        }.execute();
        return op;
    }

    // Copies one file to another off the main thread, publishing (total bytes, bytes remaining).
    private abstract static class Transfer extends AsyncTask<Void, Integer, LiveOperationException> {
        private final File from;
        private final File to;

        Transfer(File from, File to) {
            this.from = from;
            this.to = to;
        }

        @Override
        protected LiveOperationException doInBackground(Void... params) {
            try {
                int total = (int) from.length();
                InputStream in = new FileInputStream(from);
                try {
                    OutputStream out = new FileOutputStream(to);
                    try {
                        byte[] buf = new byte[8192];
                        int done = 0;
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            done += n;
                            publishProgress(total, Math.max(0, total - done));
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                return null;
            } catch (IOException e) {
                return new LiveOperationException(e.getMessage(), e);
            }
        }
    }

    private static File root() {
        File root = new File(System.getProperty("skydrive.root",
                new File(System.getProperty("java.io.tmpdir"), "skydrive-stub").getPath()));
        root.mkdirs();
        return root;
    }

    // The local file of an id, or null when the id is not one of this store's.
    private static File local(String id) {
        if (id == null) {
            return null;
        }
        if (id.equals(ROOT)) {
            return root();
        }
        String rel;
        if (id.startsWith("folder.")) {
            rel = id.substring("folder.".length());
        } else if (id.startsWith("file.")) {
            rel = id.substring("file.".length());
        } else {
            return null;
        }
        try {
            rel = URLDecoder.decode(rel, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
        for (String part : rel.split("/")) {
            if (!validName(part)) {
                return null;
            }
        }
        return new File(root(), rel);
    }

    private static String id(File f) {
        File root = root();
        if (f.equals(root)) {
            return ROOT;
        }
        String rel = f.getName();
        for (File p = f.getParentFile(); p != null && !p.equals(root); p = p.getParentFile()) {
            rel = p.getName() + "/" + rel;
        }
        try {
            return (f.isDirectory() ? "folder." : "file.") + URLEncoder.encode(rel, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject describe(File f) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id(f));
        o.put("name", f.equals(root()) ? "SkyDrive" : f.getName());
        o.put("type", f.isDirectory() ? "folder" : "file");
        if (!f.equals(root())) {
            o.put("parent_id", id(f.getParentFile()));
        }
        return o;
    }

    private static LiveOperation error(String code, String message) throws JSONException {
        return new LiveOperation(new JSONObject().put("error",
                new JSONObject().put("code", code).put("message", message)));
    }

    private static boolean validName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..") && !name.contains("/");
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
