/*
 * File helpers for the network and file-selection code: extension lookup, turning a URI into a
 * readable local file, and stream copying.
 */
package com.pribevel.wechatrestore.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * 带点的扩展名，如 ".pdf"；没有扩展名时为空串
     */
    public static String getFileExtension(String fileName) {
        // lastIndexOf finds the final dot, so "a.tar.gz" gives ".gz"; if a full path is passed, a
        // dot in a folder name can count.
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot);
    }

    /**
     * file: 直接取路径；content: 按显示名复制到缓存目录，复制失败时返回的文件不存在
     */
    public static File getFileFromUri(Uri uri, Context context) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        ContentResolver resolver = context.getContentResolver();
        // Fallback name used when the provider returns no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        // The copy is saved in the cache directory under the display name.
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            // Deleting on failure leaves the returned file absent; a File object is still
            // returned, never null.
            file.delete();
        }
        return file;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Loops until read reports end of stream. Neither stream is closed or flushed here, so
        // callers own both.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
