/*
 * Draws the marker for unordered list items as a filled circle, an outlined circle or a filled
 * square, picked by bulletType modulo 3. The marker's left edge sits at margin minus indent, which
 * ListMarginSpan computes from the nesting level, and it is centred between the line's top and
 * bottom. On hardware-accelerated canvases it draws a shared, lazily built static path translated
 * into place; otherwise it draws the circle or rectangle directly. The Paint's style is saved
 * first and restored at the end because the same Paint is used to draw the text.
 */
package com.prilavik.one.link;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.prilavik.one.image.ImageUtils;

class BulletMarkerSpan extends ListMarginSpan {

    // Bullet radius in pixels
    private static final int bulletRadius = ImageUtils.dpToPx(3);

    // Cached paths used when drawing on a hardware-accelerated canvas
    private static Path circlePath = null;
    /**
     * Built on first use and shared by all instances; the circle is centred on the origin and the
     * square has its top-left corner there, so the two need different translation offsets.
     */
    private static Path squarePath = null;

    // This is used to set the correct bullet marker, based on the nesting level.
    private final int bulletType;

    BulletMarkerSpan(int indent, int bulletType, int level) {
        super(indent, level);
        this.bulletType = bulletType;
    }

    @Override
    public void drawMarker(Canvas c, Paint p, int left, int dir,
                           int top, int baseline, int bot,
                           CharSequence text, int start, int end
    ) {
        Paint.Style previousStyle = p.getStyle();

        // The type cycles every three values, so type 3 draws like type 0 and type 4 like type 1.
        boolean bulletIsCircle = bulletType % 3 != 2; // Types 0 and 1 are circles, type 2 is a square

        if (bulletType % 3 == 1) { // Type 1 is drawn as an outline
            p.setStyle(Paint.Style.STROKE);
        } else {
            p.setStyle(Paint.Style.FILL);
        }

        if (c.isHardwareAccelerated()) {
            if (bulletIsCircle) {
                if (circlePath == null) {
                    circlePath = new Path();
                    circlePath.addCircle(0, 0, bulletRadius, Path.Direction.CW);
                }
            } else {
                if (squarePath == null) {
                    squarePath = new Path();
                    squarePath.addRect(0, 0, 2 * bulletRadius, 2 * bulletRadius, Path.Direction.CW);
                }
            }
            c.save();
            // For level 1 with a 20px indent, margin is 40, so the marker starts at x = 20. A
            // circle is shifted right by its radius to its centre, and a square is shifted up by
            // the radius so that it is vertically centred.
            c.translate(margin - indent + (bulletIsCircle ? bulletRadius : 0), (top + bot) / 2.0f - (bulletIsCircle
                    ? 0 : bulletRadius));
            c.drawPath(bulletIsCircle ? circlePath : squarePath, p);
            c.restore();
        } else {
            if (bulletIsCircle) {
                c.drawCircle(margin - indent + bulletRadius,(top + bot) / 2.0f, bulletRadius, p);
            } else {
                float left1 = margin - indent;
                // bot1 holds the upper edge (smaller y) and top1 the lower edge, 2 * bulletRadius
                // below it.
                float bot1 = (top + bot) / 2.0f - bulletRadius;
                float right = left1 + 2 * bulletRadius;
                float top1 = bot1 + 2 * bulletRadius;
                c.drawRect(left1, bot1, right, top1, p);
            }
        }

        p.setStyle(previousStyle);
    }
}
