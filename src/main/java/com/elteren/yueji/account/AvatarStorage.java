/*
 * Keeps one JPEG avatar per signed-in user in app storage and keeps it in step with the server's
 * /v1/me/avatar resource. Two preference files, keyed by user id, record whether a local change
 * still needs uploading and whether the local file has matched the server. save writes the local
 * copy first, flags it as pending, then uploads; sync later either re-sends a pending upload or
 * reconciles with what the server holds. decode turns a picked image into a downsampled, upright
 * bitmap for cropping.
 */
package com.elteren.yueji.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;

public final class AvatarStorage {
    private AvatarStorage() {
    }

    /**
     * Returns null when no user is signed in, so callers can tell "not logged in" apart from "no
     * avatar yet".
     */
    private static File file(Context context) {
        String userId = AccountState.activeUser(context);
        if (userId.isEmpty()) return null;
        return new File(context.getFilesDir(), "avatar_" + userId + ".jpg");
    }

    public static Bitmap load(Context context) {
        File file = file(context);
        if (file == null || !file.isFile()) return null;
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static void remove(Context context) throws Exception {
        File file = file(context);
        if (file == null) throw new Exception("请先登录账号");
        // The server delete runs first; if it throws, the local file and both flags stay
        // unchanged.
        ApiClient.call(context, "DELETE", "/v1/me/avatar", null, true);
        if (file != null) file.delete();
        markSynced(context);
    }

    private static void markSynced(Context context) {
        // Marks the user as matching the server and drops any pending-upload flag in one step.
        context.getSharedPreferences("avatar_server_sync_v1", Context.MODE_PRIVATE)
                .edit().putBoolean(AccountState.activeUser(context), true).apply();
        context.getSharedPreferences("avatar_pending_upload_v1", Context.MODE_PRIVATE)
                .edit().remove(AccountState.activeUser(context)).apply();
    }

    private static void cache(File file, byte[] data) throws Exception {
        // Data goes to a temporary sibling file and is then renamed, so a failed write never
        // leaves a partial avatar under the real name.
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(data);
        }
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new Exception("保存头像失败");
        }
    }

    public static void sync(Context context) throws Exception {
        String userId = AccountState.activeUser(context);
        File file = file(context);
        if (file == null) return;

        // A pending local change wins over the server copy and is re-sent before anything is
        // downloaded.
        if (file.isFile() && context.getSharedPreferences("avatar_pending_upload_v1", Context.MODE_PRIVATE)
                .getBoolean(userId, false)) {
            JSONObject payload = new JSONObject()
                    .put("image", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
            ApiClient.call(context, "PUT", "/v1/me/avatar", payload, true);
            // The user may have switched during the network call, so flags are written only if the
            // same user is still active.
            if (!userId.equals(AccountState.activeUser(context))) return;
            markSynced(context);
            return;
        }

        JSONObject response = ApiClient.call(context, "GET", "/v1/me/avatar", null, true);
        if (!userId.equals(AccountState.activeUser(context))) return;
        // If the server has an image, it replaces the local cache.
        if (!response.isNull("image")) {
            cache(file, Base64.decode(response.getString("image"), Base64.DEFAULT));
        } else if (file.isFile() && !context.getSharedPreferences("avatar_server_sync_v1", Context.MODE_PRIVATE)
                .getBoolean(userId, false)) {
            JSONObject payload = new JSONObject()
                    .put("image", Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP));
            ApiClient.call(context, "PUT", "/v1/me/avatar", payload, true);
            if (!userId.equals(AccountState.activeUser(context))) return;
        } else {
            // If the server has none and the local file had been synced before, the avatar was
            // removed elsewhere, so the local copy is deleted.
            file.delete();
        }
        markSynced(context);
    }

    /**
     * Opens the image three times: once for its size, once to decode it downsampled, and once for
     * its EXIF orientation.
     */
    public static Bitmap decode(Context context, Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new Exception("无法打开图片");
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new Exception("图片格式不受支持");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side is at most 1024, e.g. 4000×3000 goes
        // through 1, 2 and 4, decoding at 1000×750.
        while (Math.max(bounds.outWidth / options.inSampleSize, bounds.outHeight / options.inSampleSize) > 1024) {
            options.inSampleSize *= 2;
        }

        Bitmap source;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new Exception("无法打开图片");
            source = BitmapFactory.decodeStream(input, null, options);
        }
        if (source == null) throw new Exception("无法读取图片");

        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input != null) {
                    int orientation = new ExifInterface(input)
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    int rotation;
                    // Only the three plain rotations are applied; every other orientation value is
                    // left as decoded.
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
                    else rotation = 0;
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                                source.getHeight(), matrix, true);
                        source.recycle();
                        source = rotated;
                    }
                }
            }
        } catch (Exception ignored) {
            // EXIF 只用于纠正方向；无法读取时保留解码后的原像素。
        }
        return source;
    }

    public static void save(Context context, Bitmap bitmap) throws Exception {
        File file = file(context);
        if (file == null) throw new Exception("请先登录账号");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Tries JPEG quality 90, 83 and 76, stopping at the first result of at most 450,000 bytes.
        for (int quality = 90; quality >= 76; quality -= 7) {
            output.reset();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) throw new Exception("保存头像失败");
            if (output.size() <= 450_000) break;
        }
        byte[] data = output.toByteArray();
        // If even quality 76 is too large, this throws before the stored file or flags are
        // touched.
        if (data.length > 450_000) throw new Exception("头像图片过大，请选择另一张图片");

        // 先原子替换本机缓存并标记待上传，再尝试远端；只有远端确认成功才写同步成功标记。
        cache(file, data);
        context.getSharedPreferences("avatar_pending_upload_v1", Context.MODE_PRIVATE)
                .edit().putBoolean(AccountState.activeUser(context), true).apply();
        try {
            JSONObject payload = new JSONObject()
                    .put("image", Base64.encodeToString(data, Base64.NO_WRAP));
            ApiClient.call(context, "PUT", "/v1/me/avatar", payload, true);
            markSynced(context);
        } catch (Exception error) {
            // The pending flag stays set here, so a later sync call retries the upload.
            throw new Exception("头像已保存在本机，服务器同步失败；联网后将重试", error);
        }
    }
}
