/*
 * Hands packages downloaded into the app's cache/update directory to other apps, such as the
 * system installer, as read-only file descriptors addressed by file name through a content URI.
 * Queries, inserts, deletes and updates do nothing.
 */
package studio.syvinix.tv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把 Updater 下载到 cache/update/ 的安装包只读地交给系统安装器（content://studio.syvinix.tv.apk/文件名）。
 */
public final class ApkProvider extends ContentProvider {

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File dir = new File(getContext().getCacheDir(), "update");
        // A missing last segment becomes the empty name, which resolves to the directory itself
        // and so fails the isFile check below.
        File file = new File(dir, uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment());
        // The parent comparison accepts only names that resolve directly inside cache/update, so a
        // segment pointing anywhere else is reported as not found.
        if (!file.isFile() || !dir.equals(file.getParentFile())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Every URI reports the Android package archive type, whatever file it names.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
