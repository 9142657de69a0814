/*
 * A read-only ContentProvider that turns app files into content URIs and resolves them back, using
 * named roots from the paths XML referenced by the provider's meta-data. getUriForFile and getFile
 * both read the roots from the package manager on every call; nothing is cached. openFile, query
 * and getType resolve through getFile or the URI itself. insert, update and delete all throw.
 */
package cn.jiguang.ads.base.component;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * 安装包的文件共享：content://&lt;authority&gt;/&lt;name&gt;/&lt;相对路径&gt;，目录取自 meta-data
 * android.support.FILE_PROVIDER_PATHS 指向的 paths xml
 */
public class JAdFileProvider extends ContentProvider {

    /**
     * Meta-data key on the provider entry whose XML resource lists the roots.
     */
    public static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            String path = file.getCanonicalPath();
            String rootName = null;
            String rootPath = null;
            for (Map.Entry<String, File> root : readRoots(context, authority).entrySet()) {
                String candidate = root.getValue().getCanonicalPath();
                // The separator check stops a root …/files from matching …/files2/x. An exact
                // match is also accepted.
                if ((path.equals(candidate) || path.startsWith(candidate + File.separator))
                        && (rootPath == null || candidate.length() > rootPath.length())) {
                    rootName = root.getKey();
                    rootPath = candidate;
                }
            }
            if (rootPath == null) {
                throw new IllegalArgumentException("no root configured for " + path);
            }
            // Drops the slash left after the root prefix. A file equal to its root yields an empty
            // relative part and a URI ending in "name/". Slashes in the relative part are kept
            // unencoded.
            String relative = path.substring(rootPath.length()).replaceFirst("^/", "");
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath(Uri.encode(rootName) + '/' + Uri.encode(relative, "/")).build();
        } catch (java.io.IOException e) {
            // A canonicalisation failure surfaces as IllegalArgumentException, the same exception
            // as having no root.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Every start tag goes through baseDir. Unknown tags, including the enclosing one, give null
     * and are skipped, as are entries without a name and directories the context reports as null.
     * A missing path means the base directory itself. A repeated name keeps the last entry.
     */
    public static Map<String, File> readRoots(Context context, String authority) {
        Map<String, File> roots = new HashMap<>();
        PackageManager packageManager = context.getPackageManager();
        ProviderInfo info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("no provider for " + authority);
        }
        try (XmlResourceParser parser = info.loadXmlMetaData(packageManager, META_DATA_FILE_PROVIDER_PATHS)) {
            if (parser == null) {
                throw new IllegalArgumentException("missing " + META_DATA_FILE_PROVIDER_PATHS);
            }
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                File base = baseDir(context, parser.getName());
                String name = parser.getAttributeValue(null, "name");
                String path = parser.getAttributeValue(null, "path");
                if (base != null && name != null) {
                    roots.put(name, path == null ? base : new File(base, path));
                }
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return roots;
    }

    public static File baseDir(Context context, String tag) {
        switch (tag) {
            case "root-path":
                return new File("/");
            case "files-path":
                return context.getFilesDir();
            case "cache-path":
                return context.getCacheDir();
            case "external-path":
                return Environment.getExternalStorageDirectory();
            case "external-files-path":
                return context.getExternalFilesDir(null);
            case "external-cache-path":
                return context.getExternalCacheDir();
            default:
                return null;
        }
    }

    /**
     * The encoded path has the form "/name/rest". Given /dl/sub/a.apk, split is 3, the root name
     * is "dl" and the relative part is "sub/a.apk". A path with no second slash, such as "/dl",
     * gives a split of -1 and is reported as an unknown root.
     */
    public File getFile(Uri uri) throws FileNotFoundException {
        String path = uri.getEncodedPath();
        int split = path.indexOf('/', 1);
        File root = split > 0 ? readRoots(getContext(), uri.getAuthority()).get(Uri.decode(path.substring(1, split))) : null;
        if (root == null) {
            throw new FileNotFoundException("unknown root of " + uri);
        }
        try {
            // Canonicalising resolves ".." segments and symbolic links before the prefix check
            // against the root's canonical path.
            File file = new File(root, Uri.decode(path.substring(split + 1))).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath())) {
                throw new SecurityException("outside of its root: " + uri);
            }
            return file;
        } catch (java.io.IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string is parsed with ParcelFileDescriptor.parseMode, which throws
        // IllegalArgumentException for a string it does not know.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = getFile(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, 1);
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // The extension after the last dot is lowercased and looked up in MimeTypeMap. If the map
        // has no entry, a name ending in ".apk" still gets the package-archive type; anything else
        // falls back to application/octet-stream.
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        String mime = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;
        if (mime == null && name != null && name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every write operation throws, so the provider can only be read.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
