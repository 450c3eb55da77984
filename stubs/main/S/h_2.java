package S;

import android.graphics.Bitmap;

import J.v_2;

/**
 * Stands in for the request options of a bundled third-party image loader (obfuscated name):
 * a square centre crop and a rounded-corners transformation, applied in that order.
 */
public class h_2 {
    public boolean centerCrop;
    public v_2 transformation;

    public static h_2 j0(v_2 transformation) {
        h_2 options = new h_2();
        options.transformation = transformation;
        return options;
    }

    /** Crops the centre square. */
    public h_2 c() {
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
