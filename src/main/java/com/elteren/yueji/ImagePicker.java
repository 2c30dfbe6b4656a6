/*
 * Starts a system image chooser whose result returns under requestCode, preferring the photo
 * picker on API 33 and above, otherwise the gallery ACTION_PICK intent; a maxImages below 1 is
 * treated as 1.
 */
package com.elteren.yueji;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;

public final class ImagePicker {
    private ImagePicker() {}

    public static void open(Activity activity, int requestCode, int maxImages) {
        int maximum = Math.max(1, maxImages);
        if (Build.VERSION.SDK_INT >= 33) {
            Intent photoPicker = new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*");
            // The limit is set only for multi-select and is clamped to the platform maximum;
            // leaving it unset keeps the picker in single-select mode.
            if (maximum > 1) {
                photoPicker.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                        Math.min(maximum, MediaStore.getPickImagesMaxLimit()));
            }
            try {
                activity.startActivityForResult(photoPicker, requestCode);
                return;
            } catch (ActivityNotFoundException ignored) {
                // 系统未提供 Photo Picker 时回退到 ACTION_PICK
            }
        }
        Intent compatible = new Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // This path has no count limit, so maxImages only switches multi-select on.
        if (maximum > 1) compatible.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(compatible, requestCode);
    }
}
