package me.shaohui.advancedluban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for AdvancedLuban (me.shaohui.advancedluban, not served here), with the members the
 * app calls: compress(context, file).putGear(CUSTOM_GEAR).setMaxSize(kb).launch(listener). On a
 * thread of its own, an image within the size is handed on as it is; a larger one is decoded at
 * half its size again and again, as JPEG, into the app's cache until it fits. The listener hears
 * on the main thread.
 */
public final class Luban {
    public static final int CUSTOM_GEAR = 4;

    private final Context context;
    private final File file;
    private int maxSize = Integer.MAX_VALUE;

    private Luban(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    public static Luban compress(Context context, File file) {
        return new Luban(context, file);
    }

    public Luban putGear(int gear) {
        return this;
    }

    /** The largest size, in KB. */
    public Luban setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public void launch(OnCompressListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        listener.onStart();
        new Thread(() -> {
            try {
                File result = compress();
                main.post(() -> listener.onSuccess(result));
            } catch (IOException | RuntimeException e) {
                main.post(() -> listener.onError(e));
            }
        }).start();
    }

    private File compress() throws IOException {
        if (!file.isFile()) {
            throw new IOException("no file " + file);
        }
        File out = file;
        BitmapFactory.Options options = new BitmapFactory.Options();
        for (options.inSampleSize = 2; out.length() > maxSize * 1024L; options.inSampleSize *= 2) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            if (bitmap == null) {
                throw new IOException("not an image: " + file);
            }
            out = new File(context.getCacheDir(), "luban_" + file.getName() + ".jpg");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            }
        }
        return out;
    }
}
