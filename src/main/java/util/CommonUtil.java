package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.obtetec.ThaneApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtil {

    /**
     * Longest side, in pixels, that getLargeEfficientBitmap decodes to at most.
     */
    private static final int MAX_DECODE_SIZE = 2048;

    /**
     * A session is the userId and authId that the login stores.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getPreferenceValue("userId")) && !TextUtils.isEmpty(getPreferenceValue("authId"));
    }

    public static String getPreferenceValue(String key) {
        return SharedPreferenceUtil.getString(key, "");
    }

    public static String convertImageToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * A date-time stamp safe in file names, e.g. 20261217_101502_123.
     */
    public static String getImageNameDate(Date date) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(date);
    }

    /**
     * Decodes with a power-of-two sample size, so no side is over MAX_DECODE_SIZE and a large
     * photo does not exhaust memory. Null when the file is not an image.
     */
    public static Bitmap getLargeEfficientBitmap(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_DECODE_SIZE || options.outHeight / sampleSize > MAX_DECODE_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Saves the bitmap as a JPEG in the application's temp folder and returns its path, or null
     * when it cannot be written.
     */
    public static String saveImageInSdCard(Bitmap bitmap) {
        File dir = new File(ThaneApplication.tmpFileUrl);
        dir.mkdirs();
        File file = new File(dir, "IMG_" + getImageNameDate(new Date()) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }
}
