/*
 * Draws a badge in its bounds: a thin strip along the top edge with a triangle hanging from the
 * right corner. An exclamation mark is cut out of the badge so whatever lies beneath shows
 * through. onResize rebuilds the outline whenever the bounds change. draw fills that outline in an
 * offscreen layer and then clears the glyph before the layer is merged back. All sizes are fixed
 * dp constants, converted once with ImageUtils.dpToPx when the class is initialised.
 */
package com.prilavik.one.cards.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.shapes.Shape;

import androidx.core.content.ContextCompat;

import com.prilavik.one.R;
import com.prilavik.one.image.ImageUtils;

/**
 * Shape that draws the exclamation badge of an important card.
 */
public class ExclamationBadgeShape extends Shape {

    private static final float textSize = ImageUtils.dpToPx(11);
    /**
     * Horizontal run of the slanted edge, which starts at width - cutWidth and meets the right
     * edge.
     */
    private static final float cutWidth = ImageUtils.dpToPx(28);
    /**
     * How far the right edge of the badge reaches below the padded top strip.
     */
    private static final float badgeHeight = ImageUtils.dpToPx(21);
    private static final float padding = ImageUtils.dpToPx(4);

    /**
     * Shared by both passes of draw, so its colour and Xfermode are set again on each call.
     */
    private final Paint paint = new Paint();
    private final android.graphics.Path path = new Path();
    private final int color;

    public ExclamationBadgeShape(Context context) {
        // The colour is resolved once here, because draw switches the paint to transparent and
        // must restore the colour every time.
        color = ContextCompat.getColor(context, R.color.colorImportantCardSlimline);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    @Override
    protected void onResize(float width, float height) {
        super.onResize(width, height);
        path.reset();

        // For example, with width 100 px, badgeHeight 21 and padding 4, the outline runs (100,0),
        // (100,25), (72,4), (0,4), (0,0): a 4 px strip with a triangle at the right end.
        path.moveTo(width, 0f);
        path.lineTo(width, 0f + badgeHeight + padding);
        path.lineTo(width - cutWidth, 0f + padding);
        path.lineTo(0f, 0f + padding);
        path.lineTo(0f, 0f);

        path.close();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The cut-out clears this layer only, so the card behind the badge shows through it.
        int layer = canvas.saveLayer(null, null);
        // Needed on every call because the previous draw left the paint transparent.
        this.paint.setColor(color);
        canvas.drawPath(path, this.paint);

        // The text is cut out of the badge with a transparent colour.
        this.paint.setColor(Color.TRANSPARENT);
        // CLEAR makes the pixels under the glyph transparent within the layer; the Xfermode is
        // reset afterwards so the next fill is not also a clear.
        this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.paint.setTextSize(textSize);
        // The x expression reduces to width - cutWidth / 3, so with width 100 and cutWidth 28 the
        // glyph is centred near x = 90.7, inside the triangle. The baseline sits at badgeHeight /
        // 3 plus 1.5 times the glyph's width.
        canvas.drawText("!", (getWidth() * 2f + (getWidth() - cutWidth)) / 3f - this.paint.measureText("!") / 2f, (badgeHeight / 3f) + this.paint.measureText("!") * 1.5f, this.paint);
        this.paint.setXfermode(null);
        canvas.restoreToCount(layer);
    }
}
