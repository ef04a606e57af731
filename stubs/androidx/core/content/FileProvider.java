// Stand-in for androidx.core's FileProvider: serves, read-only, the files under the app's
// getFilesDir() as content://<authority>/files/<path relative to getFilesDir()>.
// It does NOT parse the android.support.FILE_PROVIDER_PATHS meta-data XML: the one root it knows
// is the app's <files-path name="files" path="."/>. Writes, inserts, updates and deletes are
// refused.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Maps content URIs to files under getFilesDir() by canonical path, and query returns one row
 * holding only the display name and size columns. Unlike androidx's FileProvider, it does not
 * override attachInfo, so it never checks that the provider is unexported and grants URI
 * permissions.
 */
public class FileProvider extends ContentProvider {
    private static final String ROOT_NAME = "files";

    @Override
    public boolean onCreate() {
        return true;
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String rootPath = canonicalPath(context.getFilesDir());
        String path = canonicalPath(file);
        String relative = relativePath(rootPath, path);
        if (relative == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(ROOT_NAME) + "/" + Uri.encode(relative, "/")).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The androidx FileProvider opens files in any mode ParcelFileDescriptor.parseMode
        // accepts, such as "w" or "rw". Here any mode other than "r" or null throws
        // FileNotFoundException.
        if (mode != null && !"r".equals(mode)) {
            throw new FileNotFoundException("Read-only provider, mode " + mode + " refused: " + uri);
        }
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file = fileForUri(uri);
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int count = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[count] = column;
                values[count++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[count] = column;
                values[count++] = file.length();
            }
        }
        String[] usedColumns = new String[count];
        Object[] usedValues = new Object[count];
        System.arraycopy(columns, 0, usedColumns, 0, count);
        System.arraycopy(values, 0, usedValues, 0, count);
        MatrixCursor cursor = new MatrixCursor(usedColumns, 1);
        cursor.addRow(usedValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = fileForUri(uri).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    private File fileForUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty() || !ROOT_NAME.equals(segments.get(0))) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        String rootPath = canonicalPath(getContext().getFilesDir());
        File file = new File(rootPath);
        for (int i = 1; i < segments.size(); i++) {
            file = new File(file, segments.get(i));
        }
        String path = canonicalPath(file);
        if (relativePath(rootPath, path) == null) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return new File(path);
    }

    // The path below rootPath ("" for rootPath itself), or null when path is outside it.
    private static String relativePath(String rootPath, String path) {
        if (path.equals(rootPath)) {
            return "";
        }
        String prefix = rootPath.endsWith("/") ? rootPath : rootPath + "/";
        return path.startsWith(prefix) ? path.substring(prefix.length()) : null;
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }
}
