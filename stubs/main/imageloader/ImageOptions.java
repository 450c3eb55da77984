package imageloader;

import android.graphics.Bitmap;

/**
 * Stands in for the request options of the image loader that the SDK bundles under obfuscated
 * names: a square centre crop and a rounded-corners transformation, applied in that order.
 */
public class ImageOptions {
    public boolean centerCrop;
    public RoundedCorners transformation;

    public static ImageOptions bitmapTransform(RoundedCorners transformation) {
        ImageOptions options = new ImageOptions();
        options.transformation = transformation;
        return options;
    }

    /** Crops the centre square. */
    public ImageOptions centerCrop() {
        centerCrop = true;
        return this;
    }

    public Bitmap apply(Bitmap bitmap) {
        if (centerCrop && bitmap.getWidth() != bitmap.getHeight()) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        }
        return transformation == null ? bitmap : transformation.transform(bitmap);
    }
}
