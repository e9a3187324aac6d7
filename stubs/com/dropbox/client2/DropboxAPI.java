// Replacement for the Dropbox client library's DropboxAPI: a small working file store in a local folder
// instead of the Dropbox servers. The folder is the system property "dropbox.root" (default
// <java.io.tmpdir>/dropbox-stub); an APP_FOLDER session sees only <root>/Apps/<app key>. Every upload
// keeps a copy of the file as a new numbered revision under <root>/.revisions/.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {

    private static final String REVISIONS = ".revisions";

    /** One file or folder of the store. */
    public static class Entry {
        /**
         * Entries here carry only these fields, while Dropbox's Entry also reports size, bytes,
         * modified time and more.
         */
        public List<Entry> contents = new ArrayList<Entry>();
        public boolean isDeleted = false;
        public boolean isDir;
        public String path;
        public String rev;

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /** A prepared upload; upload() writes the file. */
    public interface UploadRequest {
        /**
         * Dropbox's UploadRequest also offers abort(); this one has only upload().
         */
        Entry upload() throws DropboxException;
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * The hash and rev arguments are ignored here, so the latest state is always described and no
     * not-modified error is thrown, unlike Dropbox, which answers 304 when the hash still matches
     * and describes the given revision.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        String p = clean(path);
        File f = local(p);
        if (!f.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found: " + path);
        }
        Entry e = entry(p, f);
        if (list && f.isDirectory()) {
            File[] children = f.listFiles();
            if (children == null) {
                children = new File[0];
            }
            Arrays.sort(children);
            for (File child : children) {
                if (child.getName().equals(REVISIONS)) {
                    continue;
                }
                e.contents.add(entry(p + "/" + child.getName(), child));
            }
            if (e.contents.size() > fileLimit) {
                throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE, "Too many entries");
            }
        }
        return e;
    }

    public Entry createFolder(String path) throws DropboxException {
        String p = clean(path);
        File f = local(p);
        if (f.exists()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Already exists: " + path);
        }
        if (!f.mkdirs()) {
            throw new DropboxIOException(new IOException("Cannot create " + f));
        }
        return entry(p, f);
    }

    public void delete(String path) throws DropboxException {
        String p = clean(path);
        File f = local(p);
        if (p.isEmpty()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Cannot delete the root");
        }
        if (!f.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found: " + path);
        }
        deleteTree(f);
        // Unlike Dropbox, which keeps a deleted file's revisions so it can be restored, this stub
        // erases them along with the file.
        deleteTree(revisions(p));
    }

    /** Copies the file (the given revision, or the current one when rev is null) into the stream. */
    public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
        String p = clean(path);
        File f = local(p);
        if (rev != null && !rev.equals(currentRev(p, f))) {
            f = new File(revisions(p), rev);
        }
        if (!f.isFile()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "File not found: " + path);
        }
        try {
            InputStream in = new FileInputStream(f);
            try {
                copy(in, os, f.length(), listener);
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            throw new DropboxIOException(ex);
        }
    }

    /** Prepares an upload that replaces any file at the path and records it as a new revision. */
    public UploadRequest putFileOverwriteRequest(final String path, final InputStream is, final long length,
                                                 final ProgressListener listener) throws DropboxException {
        final String p = clean(path);
        final File f = local(p);
        if (p.isEmpty() || f.isDirectory()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Not a file path: " + path);
        }
        return new UploadRequest() {
            @Override
            public Entry upload() throws DropboxException {
                try {
                    f.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(f);
                    long done;
                    try {
                        done = copy(is, out, length, listener);
                    } finally {
                        out.close();
                    }
                    if (done < length) {
                        throw new DropboxPartialFileException("Only " + done + " of " + length + " bytes were sent");
                    }
                    File revs = revisions(p);
                    revs.mkdirs();
                    // Revisions are per-path counters (1, 2, 3 after three uploads), not the
                    // opaque strings Dropbox hands out.
                    String rev = String.valueOf(lastRev(revs) + 1);
                    InputStream in = new FileInputStream(f);
                    OutputStream copy = new FileOutputStream(new File(revs, rev));
                    try {
                        copy(in, copy, f.length(), null);
                    } finally {
                        in.close();
                        copy.close();
                    }
                } catch (IOException ex) {
                    throw new DropboxIOException(ex);
                }
                return entry(p, f);
            }
        };
    }

    // The store's folder as this session sees it.
    private File root() throws DropboxException {
        if (!session.isLinked()) {
            throw new DropboxUnlinkedException("The session is not linked");
        }
        File root = new File(System.getProperty("dropbox.root",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath()));
        if (session.getAccessType() == Session.AccessType.APP_FOLDER) {
            root = new File(new File(root, "Apps"), session.getAppKeyPair().key);
        }
        root.mkdirs();
        return root;
    }

    // "/a//b/" -> "/a/b"; the root is "".
    private static String clean(String path) throws DropboxException {
        StringBuilder sb = new StringBuilder();
        for (String part : (path == null ? "" : path).split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Bad path: " + path);
            }
            sb.append('/').append(part);
        }
        return sb.toString();
    }

    private File local(String p) throws DropboxException {
        return p.isEmpty() ? root() : new File(root(), p.substring(1));
    }

    private File revisions(String p) throws DropboxException {
        return new File(new File(root(), REVISIONS), p.substring(1));
    }

    private Entry entry(String p, File f) throws DropboxException {
        Entry e = new Entry();
        e.path = p.isEmpty() ? "/" : p;
        e.isDir = f.isDirectory();
        e.rev = e.isDir ? null : currentRev(p, f);
        return e;
    }

    // The last uploaded revision, or one made from the file's time when it was put there by other means.
    private String currentRev(String p, File f) throws DropboxException {
        long last = p.isEmpty() ? 0 : lastRev(revisions(p));
        return last > 0 ? String.valueOf(last) : "m" + Long.toHexString(f.lastModified());
    }

    private static long lastRev(File revs) {
        long last = 0;
        String[] names = revs.list();
        if (names != null) {
            for (String n : names) {
                try {
                    last = Math.max(last, Long.parseLong(n));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return last;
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

    private static long copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException {
        byte[] buf = new byte[8192];
        long done = 0;
        long last = System.currentTimeMillis();
        int n;
        while (done < total && (n = in.read(buf, 0, (int) Math.min(buf.length, total - done))) != -1) {
            out.write(buf, 0, n);
            done += n;
            long now = System.currentTimeMillis();
            if (listener != null && total > 0 && done < total && now - last >= listener.progressInterval()) {
                listener.onProgress(done, total);
                last = now;
            }
        }
        out.flush();
        if (listener != null && total > 0) {
            listener.onProgress(done, total);
        }
        return done;
    }
}
