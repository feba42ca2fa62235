package util;

import android.graphics.Bitmap;

public class ScalingUtilities {

    /**
     * FIT keeps the whole image inside the box; CROP fills the box and cuts off what overflows.
     * Both keep the aspect ratio.
     */
    public enum ScalingLogic {
        FIT, CROP
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        float scaleX = (float) dstWidth / src.getWidth();
        float scaleY = (float) dstHeight / src.getHeight();
        if (scalingLogic == ScalingLogic.FIT) {
            float scale = Math.min(scaleX, scaleY);
            return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
                    Math.max(1, Math.round(src.getHeight() * scale)), true);
        }
        // CROP: cut the centre part that has the box's aspect ratio, then scale it to the box.
        float scale = Math.max(scaleX, scaleY);
        int cropWidth = Math.min(src.getWidth(), Math.round(dstWidth / scale));
        int cropHeight = Math.min(src.getHeight(), Math.round(dstHeight / scale));
        Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - cropWidth) / 2,
                (src.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        return Bitmap.createScaledBitmap(cropped, dstWidth, dstHeight, true);
    }
}
