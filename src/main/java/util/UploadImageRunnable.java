/*
 * Uploads the image at a file path to the portal's uploads endpoint as a multipart/form-data POST
 * and reports the outcome to an ImageUploadListener. run() decodes the file, re-encodes it as
 * JPEG, writes the single part, then reads the whole response text. The listener receives CODE_OK
 * with that text, or CODE_FAIL with an error message.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadImageRunnable implements Runnable {
    /**
     * These codes are handed to the listener, not read from the connection. CODE_OK only means the
     * response body was read without an exception, while HttpURLConnection's getInputStream throws
     * for error statuses, which ends in CODE_FAIL.
     */
    public static final int CODE_OK = 200;
    public static final int CODE_FAIL = 400;
    public static final int COMPRESSED_IMAGE_QUALITY = 85;
    String attachmentName = "bitmap.jpg";
    String attachmentFileName = "bitmap.bmp";
    String crlf = "\r\n";
    String twoHyphens = "--";
    /**
     * The boundary is declared in the Content-Type header; the body opens with "--*****" and
     * closes with "--*****--".
     */
    String boundary = "*****";
    private String imagePath;
    private ImageUploadListener listener;

    public UploadImageRunnable(String imagePath, ImageUploadListener listener) {
        this.imagePath = imagePath;
        this.listener = listener;
    }

    @Override
    public void run() {
        // A path made only of digits is rejected up front: the listener gets CODE_FAIL with a null
        // response and nothing is sent.
        if (TextUtils.isDigitsOnly(imagePath)) {
            listener.onImageUpload(CODE_FAIL, null);
            return;
        }
        try {
            // The last path segment names both the URL and the form filename, e.g.
            // "/sdcard/DCIM/a.jpg" posts to BASE_NAMESPACE + "uploads/a.jpg".
            String[] pathParts = imagePath.split("/");
            // decodeFile returns null for a missing or undecodable file; bmp.compress then throws
            // after the part headers are written, so the run ends in CODE_FAIL.
            Bitmap bmp = BitmapFactory.decodeFile(imagePath);

            HttpURLConnection urlConnection;
            DataOutputStream outputStream;
            URL url = new URL(UrlUtil.BASE_NAMESPACE + "uploads/" + pathParts[pathParts.length - 1]);
            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setUseCaches(false); // Don't use a cached copy.
            urlConnection.setDoOutput(true); // Indicates that we want to write to the HTTP request body

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            outputStream = new DataOutputStream(urlConnection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + crlf);
            outputStream.writeBytes("Content-Disposition: form-data; name=\""+ attachmentName +"\";filename=\"" + pathParts[pathParts.length - 1] + "\"" + crlf);
            outputStream.writeBytes(crlf);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // The whole JPEG is held in memory before writing, whatever the source format was.
            bmp.compress(Bitmap.CompressFormat.JPEG, COMPRESSED_IMAGE_QUALITY, baos);
            outputStream.write(baos.toByteArray());

            outputStream.writeBytes(crlf);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

            outputStream.flush();
            outputStream.close();

            // The body is closed before getInputStream completes the request; lines are then
            // rejoined, each ending in "\n".
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            String response = sb.toString();
            if (!TextUtils.isEmpty(response)) {
                Log.d("Debug", response);
            } else {
                Log.d("Debug", "Null Image upload");
            }
            in.close();
            urlConnection.disconnect();
            listener.onImageUpload(CODE_OK, response);
        } catch(Exception e) {
            // The exception message may be null.
            listener.onImageUpload(CODE_FAIL, e.getMessage());
            Log.e(e.getClass().getName(), e.getMessage());
        }
    }

    public interface ImageUploadListener {
        void onImageUpload(int code, String response);
    }
}
