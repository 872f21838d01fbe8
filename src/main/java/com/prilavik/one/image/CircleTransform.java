/*
 * Produces a circular bitmap: the parent's max-texture scaling runs first, then the largest
 * centered square is cut out and painted through a clamped shader onto a new square bitmap as an
 * anti-aliased circle whose diameter equals the square's side.
 */
package com.prilavik.one.image;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

@SuppressWarnings("WeakerAccess") public class CircleTransform extends MaxTextureTransform {

    @Override public Bitmap transform(Bitmap source) {
        Bitmap scaled = super.transform(source);
        int size = Math.min(scaled.getWidth(), scaled.getHeight());
        Bitmap extraSimpleBitmap =
                Bitmap.createBitmap(scaled, (scaled.getWidth() - size) / 2, (scaled.getHeight() - size) / 2, size, size);
        if (extraSimpleBitmap != scaled) {
            scaled.recycle();
        }
        Bitmap output = Bitmap.createBitmap(size, size, scaled.getConfig());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(extraSimpleBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float r = size / 2.0f;
        canvas.drawCircle(r, r, r, paint);
        extraSimpleBitmap.recycle();
        return output;
    }

    @Override public String key() {
        return "circle";
    }
}
