package util;

import android.content.Context;
import android.net.Uri;

import com.ipaulpro.afilechooser.utils.FileUtils;

public class PathUtils {

    /**
     * Local file path of a file: or content: Uri, null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        return FileUtils.getPath(context, uri);
    }
}
