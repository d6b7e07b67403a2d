/*
 * Starts the system camera through IntentLauncher and, in the result callback, writes the bitmap
 * returned in the "data" extra as a JPEG into the app cache directory. The file's path then goes
 * to the input listener's onSendObject.
 */
package com.ixnetro.lot.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.example.chatinput.listener.InputListener;
import com.example.chatinput.more.MoreItem;
import com.ixnetro.lot.util.IntentLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** "拍摄": the camera takes a picture; it is saved in the cache folder and sent as a file path. */
public class CameraMoreItem extends MoreItem {

    public CameraMoreItem(Activity activity, String title, int icon) {
        super(activity, title, icon);
    }

    @Override
    public void onClick(InputListener listener) {
        new IntentLauncher(activity).startForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), (code, data) -> {
            // A cancelled capture, or an intent without the "data" extra, leaves photo null, so
            // nothing is written or sent.
            Bitmap photo = code == Activity.RESULT_OK && data != null ? data.getParcelableExtra("data") : null;
            if (photo != null) {
                // The millisecond timestamp keeps each capture's name distinct, e.g.
                // photo_1000.jpg and then photo_2000.jpg.
                File file = new File(activity.getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    listener.onSendObject(file.getPath());
                } catch (IOException e) {
                    // When writing throws, the half-written cache file is deleted.
                    file.delete();
                }
            }
        });
    }
}
