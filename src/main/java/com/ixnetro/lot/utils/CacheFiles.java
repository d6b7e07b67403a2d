package com.ixnetro.lot.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Text files in the app's cache folder, by name. */
public final class CacheFiles {

    private CacheFiles() {
    }

    /** The file's text, or null when there is none. */
    public static String getFile(Context context, String name) {
        try (InputStream in = new FileInputStream(new File(context.getCacheDir(), name))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static void putFile(Context context, String name, String text) {
        try (OutputStream out = new FileOutputStream(new File(context.getCacheDir(), name))) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            // a cache that cannot be written is only missed on the next offline start
        }
    }
}
