/*
 * Turns the custom list tags sul, sol and sli, plus code and del, into spans as Html parses
 * markup. An opening tag leaves a zero-length SPAN_MARK_MARK span at the current end of the
 * output. The closing tag finds the latest such marker through findLastSpan and adds a span from
 * the marker's start to the current end. tagStack, orderedCounters and unorderedDepth keep their
 * values between calls, so tags must arrive balanced and in document order. Each step catches its
 * own exceptions and logs them, so a bad tag is skipped and parsing goes on.
 */
package com.prilavik.one.link;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;

import com.prilavik.one.R;
import com.prilavik.one.PrilavikOne;
import com.prilavik.one.utils.AppLog;
import com.prilavik.one.image.ImageUtils;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class HtmlListTagHandler implements Html.TagHandler {

    private static final int listIndent = ImageUtils.dpToPx(20);

    /**
     * Open list tags as received; the top entry is the innermost list around the current item.
     */
    private Stack<String> tagStack = new Stack<>();
    /**
     * One entry per open ordered list, holding the number its next item will get.
     */
    private Stack<Integer> orderedCounters = new Stack<>();
    /**
     * Count of open unordered lists; it selects the bullet style of their items.
     */
    private int unorderedDepth;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {

        try {
            // List open and close tags only change the nesting state; no span is emitted for the
            // list itself.
            if (tag.equalsIgnoreCase("sul") || tag.equalsIgnoreCase("sol")) {
                if (opening) {
                    tagStack.push(tag);
                } else {
                    tagStack.pop();
                }
                if (tag.equalsIgnoreCase("sul")) {
                    if (opening) {
                        ++unorderedDepth;
                    } else {
                        --unorderedDepth;
                    }
                }
                if (tag.equalsIgnoreCase("sol")) {
                    if (opening) {
                        orderedCounters.push(1);
                    } else {
                        orderedCounters.pop();
                    }
                }
            } else if (tag.equals("sli")) {
                addListItem(opening, output);
            } else if (tag.equalsIgnoreCase("code")) {
                if (opening) {
                    output.setSpan(new TextAppearanceSpan(PrilavikOne.getInstance(),R.style.TextAppearance_Prilavik_Code), output.length(), output.length(), Spannable.SPAN_MARK_MARK);
                } else {
                    // Closing code tag: the code text style is applied from the start of the
                    // latest marker to the current end.
                    Object obj = findLastSpan(output, TextAppearanceSpan.class);
                    int where = output.getSpanStart(obj);
                    output.setSpan(new TextAppearanceSpan(PrilavikOne.getInstance(),R.style.TextAppearance_Prilavik_Code), where, output.length(), 0);
                }
            } else if (tag.equalsIgnoreCase("del")) {
                toggleStrikethrough(opening, output);
            }
        } catch (Exception ex) {
            AppLog.error(ex.getMessage(),ex);
        }
    }

    private void addListItem(boolean opening, Editable output) {
        try {
            // Runs for both the opening and the closing tag, so each item starts on a new line and
            // the item's span ends after its trailing newline.
            if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                output.append("\n");
            }
            int where = output.length();
            if (opening) {
                //Put a bullet marker span
                output.setSpan(new BulletMarkerSpan(listIndent, 0, 0), where, where, Spannable.SPAN_MARK_MARK);
            } else {
                //Replace the placeholder span with one covering the whole item.
                Object obj = findLastSpan(output, BulletMarkerSpan.class);
                int start = output.getSpanStart(obj);
                output.removeSpan(obj);
                // A sli with no enclosing list falls back to a level 0 bullet.
                boolean unordered = true;

                int nestingLevel = 0;
                if (!tagStack.isEmpty()) {
                    // Top-level list items get level 0, items in a list nested once get level 1,
                    // and so on.
                    nestingLevel = tagStack.size() - 1;
                    unordered = tagStack.peek().equals("sul");
                }

                // unorderedDepth - 1 gives type 0 (filled circle) for the first unordered level, 1
                // (outline) for the next and 2 (square) for the one after.
                if (unordered) {
                    //Unordered: use a bullet marker span
                    output.setSpan(new BulletMarkerSpan(listIndent, unorderedDepth-1, nestingLevel), start, where, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (tagStack.peek().equalsIgnoreCase("sol")) {
                    //Get the last counter so we can bump it.
                    int counter = orderedCounters.pop();

                    //Ordered: use a numerical marker span
                    output.setSpan(new NumberedMarkerSpan(counter, listIndent, orderedCounters.size(), nestingLevel), start, where, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The incremented counter is pushed back, so the next item in the same list is
                    // numbered one higher.
                    orderedCounters.push(counter + 1);
                }
            }
        } catch (Exception ex) {
            AppLog.error(ex.getMessage(),ex);
        }
    }

    private void toggleStrikethrough(boolean opening, Editable output) {
        try {
            // Uses the same marker-then-replace scheme as list items, but with no newline
            // handling.
            int where = output.length();
            if (opening) {
                output.setSpan(new StrikethroughSpan(), where, where, Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = findLastSpan(output, StrikethroughSpan.class);
                int start = output.getSpanStart(obj);
                output.removeSpan(obj);
                output.setSpan(new StrikethroughSpan(), start, where, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception ex) {
            AppLog.error(ex.getMessage(),ex);
        }
    }

    /**
     * Walks the spans of the given class from the end of the getSpans array and returns the first
     * whose flags equal exactly SPAN_MARK_MARK. Finished spans use SPAN_EXCLUSIVE_EXCLUSIVE or 0,
     * so they are passed over. It returns null when nothing matches or the lookup fails.
     */
    private Object findLastSpan(Editable output, Class<?> kind) {
        try {
            Object[] objs = output.getSpans(0, output.length(), kind);
            if (objs.length == 0) return null;
            for (int i = objs.length; i > 0; i--) {
                if (output.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) return objs[i - 1];
            }
            return null;
        } catch (Exception ex) {
            AppLog.error(ex.getMessage(),ex);
            return null;
        }
    }
}
