/*
 * Draws an ordered item's marker as its label followed by a period. The label is fixed at
 * construction from orderedListStyle: 1 gives letters, 2 gives roman numerals, and any other value
 * gives decimal.
 */
package com.prilavik.one.link;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.prilavik.one.image.ImageUtils;

class NumberedMarkerSpan extends ListMarginSpan {

    private String label;
    private static final int labelPadding = ImageUtils.dpToPx(2);

    NumberedMarkerSpan(int number, int indent, int orderedListStyle, int level) {
        super(indent, level);

        switch (orderedListStyle) {
            case 1:
                this.label = AlphabeticNumerals.toAlphabeticLabel(number);
                break;
            case 2:
                this.label = RomanNumerals.toRoman(number);
                break;
            default:
                this.label = String.valueOf(number);
        }
    }

    @Override
    public void drawMarker(Canvas c, Paint p, int left, int dir,
                           int top, int baseline, int bot,
                           CharSequence text, int start, int end
    ) {
        Paint.Align boldPaintAlign = p.getTextAlign();
        // Forced to left alignment so the x passed to drawText is the label's left edge; the
        // caller's alignment is restored afterwards.
        p.setTextAlign(Paint.Align.LEFT);

        String markerStr = label + ".";

        float w = p.measureText(markerStr);

        c.drawText(
                markerStr,
                margin - (w > indent ? w + labelPadding : indent),
                baseline,
                p
        );

        p.setTextAlign(boldPaintAlign);
    }
}
