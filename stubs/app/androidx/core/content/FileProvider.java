/*
 * Stand-in for AndroidX's FileProvider (AndroidX is not served by the registries here). It shares
 * files under the app's cache folder only, as content://<authority>/cache/<path>, for an
 * authority that the app's manifest declares for this class, and opens them read-only.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    private static final String ROOT = "cache";

    public static Uri getUriForFile(Context context, String authority, File file) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
        if (info == null || !context.getPackageName().equals(info.packageName)
                || !FileProvider.class.getName().equals(info.name)) {
            throw new IllegalArgumentException("No FileProvider for authority " + authority);
        }
        String root = canonical(context.getCacheDir()) + File.separator;
        String path = canonical(file);
        if (!path.startsWith(root)) {
            throw new IllegalArgumentException("Not in the cache folder: " + file);
        }
        return new Uri.Builder().scheme("content").authority(authority).appendPath(ROOT)
                .appendEncodedPath(Uri.encode(path.substring(root.length()), "/")).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String root = canonical(getContext().getCacheDir()) + File.separator;
        String path = uri.getPath();
        File file = new File(root, path.startsWith("/" + ROOT + "/") ? path.substring(ROOT.length() + 2) : "");
        // Only mode "r" opens here; AndroidX's FileProvider also opens files for writing.
        if (!"r".equals(mode) || !canonical(file).startsWith(root) || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; AndroidX's FileProvider returns the MIME type from the file extension.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Throws here, where AndroidX's FileProvider deletes the file and returns 1 or 0.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
