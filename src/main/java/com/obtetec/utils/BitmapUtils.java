package com.obtetec.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.obtetec.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BitmapUtils {
    /**
     * Only MEDIA_TYPE_IMAGE is supported, giving IMAGE_<yyyyMMdd_HHmmss>.jpg; any other type returns
     * null. Two calls in the same second give the same name.
     */
    public File getOutputMediaFile(Activity activity, int type) {

        File mediaStorageDir = new File(activity.getExternalFilesDir(activity.getString(R.string.app_name)).getAbsolutePath());

        // .nomedia keeps the media scanner from indexing this folder; createNewFile returns false
        // when the file already exists.
        File noMedia = new File(mediaStorageDir, ".nomedia");
        try {
            boolean fileStatus = noMedia.createNewFile();
            Log.i("fileStatus", ":" + fileStatus);
        } catch (IOException e) {
            Log.e(getClass().getName(), e.getMessage());
        }

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraVideo", "Failed to create directory MyCameraVideo.");
                return null;
            }
        }

        // Create a media file name

        Date todaysDate = new Date();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(todaysDate.getTime());
        File mediaFile;
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMAGE_" + timeStamp + ".jpg");
            Log.i("mediafile", ":" + mediaFile.getPath());
        } else {
            return null;
        }

        return mediaFile;
    }

    public Uri getUriFromFile(Context context, File mediaFile) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, "thane.android.com.thaneapp17.provider", mediaFile);
        } else {
            return Uri.fromFile(mediaFile);
        }
    }

    /**
     * Scales both sides by the square root of the pixel ratio so the pixel count lands near maxPixels.
     * Division is integer: 2000x1500 = 3,000,000 / 240,000 = 12, sqrt about 3.464, giving 577x433.
     * Bitmaps at or below maxPixels pixels come back unchanged; maxPixels of 0 throws ArithmeticException.
     */
    public static Bitmap reduceBitmapSize(Bitmap bitmap, int maxPixels) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        double ratio = (height * width) / maxPixels;
        if (ratio > 1) {
            ratio = Math.sqrt(ratio);
            return Bitmap.createScaledBitmap(bitmap, (int) Math.round(width / ratio), (int) Math.round(height / ratio), true);
        }
        return bitmap;
    }
}
