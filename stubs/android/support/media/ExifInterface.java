package android.support.media;

import java.io.IOException;

/**
 * Stand-in for the support library's ExifInterface (Google's repository only, not served here),
 * which Picasso 2.71828 calls to read a local image's orientation. It reads through the platform's
 * android.media.ExifInterface.
 */
public class ExifInterface {

    public static final String TAG_ORIENTATION = android.media.ExifInterface.TAG_ORIENTATION;

    private final android.media.ExifInterface mExif;

    public ExifInterface(String filename) throws IOException {
        mExif = new android.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return mExif.getAttributeInt(tag, defaultValue);
    }
}
