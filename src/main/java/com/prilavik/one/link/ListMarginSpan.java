/*
 * Base leading-margin span for list items. It reserves a fixed indent on every line of the item
 * and places the marker column by nesting level. Subclasses only draw the marker, and
 * drawLeadingMargin calls them only on the line where the span begins, so wrapped lines get the
 * indent but no second marker.
 */
package com.prilavik.one.link;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public abstract class ListMarginSpan implements LeadingMarginSpan {

    protected final int indent;
    protected final int margin;
    protected final int level;

    protected ListMarginSpan(int indent, int level) {
        this.indent = indent;
        this.level = level;
        // margin is the right edge of this level's marker column; with level 2 and a 20px indent
        // it is 3 * 20 = 60.
        this.margin = (this.level + 1) * this.indent;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The same width is returned for first and later lines, so wrapped text lines up under the
        // first line.
        return indent;
    }

    @Override
    public final void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bot, CharSequence text, int start, int end, boolean first, Layout layout) {
        // Assumes the text is Spanned and carries this span; start matches only on the item's
        // first line.
        boolean sentence_start = ((Spanned) text).getSpanStart(this) == start;
        if (sentence_start) {
            this.drawMarker(c, p, x, dir, top, baseline, bot, text, start, end);
        }
    }

    protected abstract void drawMarker(Canvas c, Paint p, int left, int dir,
                                       int top, int baseline, int bot,
                                       CharSequence text, int start, int end
    );
}
