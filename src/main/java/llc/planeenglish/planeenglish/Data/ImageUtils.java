package llc.planeenglish.planeenglish.Data;

import app.model.Coordinate;
import app.model.MapItem;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.osmdroid.util.GeoPoint;

public abstract class ImageUtils {
    protected final double distanceLimit = 12874.8;

    public enum ImageSize { SMALL, LARGE }

    // some color constants
    protected static final int colorRed = Color.parseColor("#FF0000");
    protected static final int colorGray = Color.parseColor("#5B5B5B");
    protected static final int colorWhiteTranslucent = Color.parseColor("#7FFFFFFF");
    protected static final int colorBlue = Color.parseColor("#4486FB");

    // navigation item types
    public static final MapItem.MapItemType[] navigationTypes = {
            MapItem.MapItemType.FIX,
            MapItem.MapItemType.RNAV,
            MapItem.MapItemType.AIRPORT
    };

    /**
     * Calculates a power-of-two sample size for decoding a bitmap.
     *
     * @param options    Information about the bitmap to decode.
     * @param reqWidth   Required width in pixels.
     * @param reqHeight  Required height in pixels.
     * @return           Calculated sample size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Doubles the sample size while both halved dimensions stay above the request, so the
        // decoded image is never smaller than requested. Example: 4000x3000 with 1000x750
        // requested. Halves are 2000x1500. At 1, 2000 > 1000 and 1500 > 750, so it becomes 2. At
        // 2, 1000 is not > 1000, so it stops at 2.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    // converts a coordinate object to a map point
    public static GeoPoint toPoint(Coordinate c) {
        return new GeoPoint(c.latitude,c.longitude);
    }

    // loads and scales an image from a file to its original size using calculate Sample size
    public static Bitmap decodeFileAtOriginalSize(String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions into options, without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        final int OT_HEIGHT = options.outHeight;
        final int OT_WIDTH = options.outWidth;

        // The requested size equals the image's own size, so the check in calculateInSampleSize
        // fails and the sample size is always 1, giving a full-resolution decode.
        options.inSampleSize = calculateInSampleSize(options, OT_WIDTH, OT_HEIGHT);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
        return Bitmap.createScaledBitmap(bitmap, OT_WIDTH, OT_HEIGHT, false); // filter is the "anti-aliasing"
    }

    // loads and image from a file and scales the element to the requested dimensions
    public static Bitmap decodeScaledFile(String pathName, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
        // Stretches to exactly the requested width and height, ignoring aspect ratio. Passing
        // false turns filtering off.
        return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false); // filter is the "anti-aliasing"
    }

    // loads an image from a resource and scales the loaded image to the dimensions provided
    public static Bitmap decodeScaledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
        return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false); // filter is the "anti-aliasing"
    }

}
