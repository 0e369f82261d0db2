/*
 * Loads an image file as a bitmap of a requested height, keeping the aspect ratio and applying the
 * EXIF rotation. loadScaledBitmap stores the rotation and target size in instance fields, which
 * decodeSampled then reads, so these steps must run in that order. Decoding first subsamples by
 * powers of two to save memory, then a matrix scales and rotates the result to the exact size. A
 * missing, unreadable or undecodable file yields null.
 */
package com.gallatra.musicplayer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageLoader {
    private Context context;
    /**
     * Set from the EXIF data by loadScaledBitmap and read by decodeSampled, so it always reflects
     * the most recently loaded file.
     */
    float rotation;
    private int targetWidth;
    private int targetHeight;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public Bitmap loadScaledBitmap(String pathImage, int dimension) {
        rotation = readExifRotation(pathImage);
        computeTargetSize(pathImage, dimension);
        return decodeSampled(pathImage, targetWidth, targetHeight);
    }

    private void computeTargetSize(String pathImage, int dimension) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathImage, options);
        // Scales the width to keep the aspect ratio: a 4000x3000 image with dimension 600 gives
        // 800x600.
        targetWidth = (int) ((float) options.outWidth / options.outHeight * dimension);
        targetHeight = dimension;
    }

    private Bitmap decodeSampled(String pathImage, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            int imageHeight;
            int imageWidth;
            int inSampleSize = 1;
            FileInputStream boundsStream = new FileInputStream(pathImage);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            imageHeight = options.outHeight;
            imageWidth = options.outWidth;
            // Halve the size until it is no more than twice the requested width
            while ((imageWidth / 2) > reqWidth) {
                imageWidth /= 2;
                imageHeight /= 2;
                inSampleSize *= 2;
            }
            // The matrix finishes the scaling after subsampling; in the example, 800/1000 gives
            // 0.8, and 600/750 gives 0.8 for the height.
            float scaleWidth = (float) reqWidth / imageWidth;
            float scaleHeight = (float) reqHeight / imageHeight;
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = inSampleSize;
            // Turning off density scaling keeps the decoded size equal to the subsampled size that
            // the scale factors were computed from.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            FileInputStream pixelStream = new FileInputStream(pathImage);
            Bitmap sampledSrcBitmap = BitmapFactory.decodeStream(pixelStream, null, options);
            pixelStream.close();
            if (sampledSrcBitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                // The rotation is applied after scaling, so for 90 or 270 degrees the result's
                // width and height swap, and 800x600 becomes 600x800.
                matrix.postRotate(rotation);
                bitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);

            }
        } catch (FileNotFoundException e) {
            // On a missing file the user sees a toast and null is returned.
            ToastUtils.showToast(context, "Image format not supported...please choose other image...", Toast.LENGTH_SHORT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the file is missing, a stream fails, or the decoder cannot read the image.
        return bitmap;
    }

    /**
     * Only the three pure rotation tags map to degrees; a missing tag, the flip variants and read
     * failures all give 0.
     */
    private float readExifRotation(String pathImage) {
        float degrees = 0;
        try {
            ExifInterface exif = new ExifInterface(pathImage);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degrees;
    }
}
