/*
 * Makes decorated copies of bitmaps: one tilted by a small random angle inside a white frame, one
 * scaled to fit a box and outlined. Both draw through a canvas and share one static stroke paint,
 * which scaleAndFrame changes briefly.
 */
package com.dorrevel.clubdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

final class ImageUtilities {

    private static final Random sRandom = new Random();
    private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private static final Paint sStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final float ROTATION_ANGLE_MIN = 2.5f;
    private static final float ROTATION_ANGLE_EXTRA = 5.5f;

    private static final float PHOTO_BORDER_WIDTH = 3.0f;
    private static final int PHOTO_BORDER_COLOR = 0xFFFFFFFF;

    static { sStrokePaint.setStrokeWidth(PHOTO_BORDER_WIDTH); sStrokePaint.setStyle(Paint.Style.STROKE); sStrokePaint.setColor(PHOTO_BORDER_COLOR); }

    static Bitmap rotateAndFrame(Bitmap bitmap) {
        // rotate
        boolean clockwise = sRandom.nextFloat() >= 0.5f;
        // The magnitude lies in [2.5, 8.0) degrees and the sign is picked with even odds; a draw
        // of 0.4 gives 2.5 + 2.2 = 4.7 degrees.
        float angle = ROTATION_ANGLE_MIN + sRandom.nextFloat() * ROTATION_ANGLE_EXTRA;
        if (!clockwise) { angle = -angle; }
        double radAngle = Math.toRadians(angle);

        int originalWidth  = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // total width and height that fit the bordered image once rotated
        double cosine = Math.abs(Math.cos(radAngle));
        double sine   = Math.abs(Math.sin(radAngle));
        int width0  = (int) (originalWidth  + 2 * PHOTO_BORDER_WIDTH);
        int height0 = (int) (originalHeight + 2 * PHOTO_BORDER_WIDTH);
        // Bounding box of the bordered rectangle once turned; for 100x50 at 5 degrees, w0=106 and
        // h0=56, so width = 56*0.087 + 106*0.996 ≈ 110 and height = 106*0.087 + 56*0.996 ≈ 65
        // after the casts truncate.
        int width  = (int) (height0 * sine + width0 * cosine);
        int height = (int) (width0 * sine + height0 * cosine);

        // These offsets center the unbordered image, giving (110-100)/2 = 5 and (65-50)/2 = 7.5 in
        // that example.
        float dx = (width  - originalWidth)  / 2.0f;
        float dy = (height - originalHeight) / 2.0f;

        // create a new bitmap to draw on
        Bitmap decored = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(decored);

        canvas.rotate(angle, width / 2.0f, height / 2.0f);
        canvas.drawBitmap(bitmap, dx, dy, sPaint); 
        // The 3-pixel stroke is centered on the image edge, half over the image and half in the
        // margin the border width added.
        canvas.drawRect(dx, dy, dx + originalWidth, dy + originalHeight, sStrokePaint);

        return decored;
    }
    
    static Bitmap scaleAndFrame(Bitmap bitmap, int width, int height) {
        int originalWidth  = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // The largest scale that keeps the aspect ratio and fits the box; 400x300 into 200x200
        // gives min(0.5, 0.667) = 0.5, so 200x150.
        float scale = Math.min((float) width / originalWidth, (float) height / originalHeight);
        int strokedWidth  = (int) (scale * originalWidth);
        int strokedHeight = (int) (scale * originalHeight);

        Bitmap decored = Bitmap.createScaledBitmap(bitmap, strokedWidth, strokedHeight, true);
        // At scale 1 an immutable input comes back as it is, and a canvas can't draw on it.
        if (!decored.isMutable()) {
            decored = decored.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(decored);

        // The paint is shared with rotateAndFrame, so anti-aliasing is off only for this sharp
        // outline and is turned back on afterwards.
        sStrokePaint.setAntiAlias(false);
        canvas.drawRect(1, 1, strokedWidth - 2, strokedHeight - 2, sStrokePaint);
        sStrokePaint.setAntiAlias(true);

        return decored;
    }
}
