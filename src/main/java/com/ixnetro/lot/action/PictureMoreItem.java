/*
 * Opens a content picker for images through IntentLauncher. When a URI comes back, copy streams
 * its bytes into a new cache file and the path goes to onSendObject. A cancelled pick, a missing
 * URI or a failed copy sends nothing.
 */
package com.ixnetro.lot.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.example.chatinput.listener.InputListener;
import com.example.chatinput.more.MoreItem;
import com.ixnetro.lot.util.IntentLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** "图片": the user picks an image; a copy in the cache folder is sent as a file path. */
public class PictureMoreItem extends MoreItem {

    public PictureMoreItem(Activity activity, String title, int icon) {
        super(activity, title, icon);
    }

    @Override
    public void onClick(InputListener listener) {
        new IntentLauncher(activity).startForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), (code, data) -> {
            if (code == Activity.RESULT_OK && data != null && data.getData() != null) {
                File file = copy(data.getData());
                if (file != null) {
                    listener.onSendObject(file.getPath());
                }
            }
        });
    }

    private File copy(Uri uri) {
        // The millisecond timestamp stops successive picks from overwriting each other; the .jpg
        // suffix is fixed, whatever format was picked.
        File file = new File(activity.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
