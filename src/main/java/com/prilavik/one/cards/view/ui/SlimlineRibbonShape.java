/*
 * Fills a pill shape in the important-card colour: a straight bar whose two ends are semicircles
 * of diameter equal to the height. onResize rebuilds the outline for the new bounds, and draw only
 * fills it. A proper pill needs width to be at least height.
 */
package com.prilavik.one.cards.view.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

import androidx.core.content.ContextCompat;

import com.prilavik.one.R;

public class SlimlineRibbonShape extends Shape {
    private final Paint paint = new Paint();
    private final android.graphics.Path path = new Path();

    public SlimlineRibbonShape(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.colorImportantCardSlimline));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Fills with the paint set up in the constructor; the paint argument is not used.
        canvas.drawPath(path, this.paint);
    }

    @Override
    protected void onResize(float width, float height) {
        super.onResize(width, height);
        path.reset();
        // Because the following arcTo passes forceMoveTo true, the outline actually starts at the
        // arc's own start point (width - height / 2, 0).
        path.moveTo(width - height, 0f);
        // Right cap: from the top, 180 degrees clockwise to the bottom. For example, width 200 and
        // height 20 put the cap centre at x 190.
        path.arcTo(new RectF(width - height, 0f, width, height), 270f, 180f, true);
        path.lineTo(height / 2, height);
        // Left cap, from the bottom back to the top around x = height / 2; close then draws the
        // straight top edge back to the right cap.
        path.arcTo(new RectF(0f, 0f, height, height), 90f, 180f);
        path.close();
    }
}
