/*
 * Turns BBCode into HTML with regular expressions, then into spans through Html.fromHtml, all on
 * the Default dispatcher. The text is HTML-escaped first, so only tags built from BBCode reach the
 * parser. Code blocks are highlighted before the other tags are read, and list tags become custom
 * tags for HtmlListTagHandler. Each resulting URLSpan is swapped for a PressableUrlSpan over the
 * same range.
 */
package com.prilavik.one.link

import android.content.Context
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.URLSpan
import android.widget.TextView
import com.prilavik.one.data.ViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.lang3.StringEscapeUtils

/**
 * Turns BBCode text into styled text for [textView]: inline styles, lists (drawn by
 * HtmlListTagHandler), highlighted code (SyntaxHighlighter) and links that show a pressed state
 * (PressableUrlSpan).
 */
class TextFormatter(context: Context, private val textView: TextView, viewModel: ViewModel) {

    suspend fun format(text: String): CharSequence = withContext(Dispatchers.Default) {
        val spanned = SpannableStringBuilder(Html.fromHtml(toHtml(text), Html.FROM_HTML_MODE_LEGACY, null, HtmlListTagHandler()))
        // Links get the pressable span in the text view's link colours.
        val linkColor = textView.linkTextColors?.defaultColor ?: textView.currentTextColor
        // getSpans returns an array, so removing spans inside the loop does not disturb the
        // iteration.
        for (link in spanned.getSpans(0, spanned.length, URLSpan::class.java)) {
            val start = spanned.getSpanStart(link)
            val end = spanned.getSpanEnd(link)
            spanned.removeSpan(link)
            spanned.setSpan(PressableUrlSpan(link.url, linkColor, linkColor, textView.highlightColor), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        spanned
    }

    private fun toHtml(text: String): String {
        // Escaping first means a "<" typed in the text shows as text instead of becoming markup.
        var html = TextUtils.htmlEncode(text)
        // Code is highlighted from its plain text, before any other tag is read inside it.
        html = codePattern.replace(html) {
            "<code>" + highlighter.highlight(it.groupValues[1].ifEmpty { "txt" }, StringEscapeUtils.unescapeHtml4(it.groupValues[2].trim('\n'))).replace("[", "&#91;") + "</code>"
        }
        // A list item runs up to the next item or the end of its list.
        html = itemPattern.replace(html, "<sli>$1</sli>")
        // Html.fromHtml does not know the sol, sul and sli tags, so it hands them to the
        // HtmlListTagHandler passed in format.
        for ((pattern, replacement) in tags) {
            html = pattern.replace(html, replacement)
        }
        // Runs last so that newlines inside highlighted code also become line breaks; otherwise
        // fromHtml would fold them into spaces.
        return html.replace("\n", "<br/>")
    }

    companion object {
        private val highlighter = SyntaxHighlighter()
        /**
         * "[code=kotlin]x[/code]" captures "kotlin" and "x". Without a language the first group is
         * empty and "txt" is used.
         */
        private val codePattern = Regex("\\[code(?:=(\\w+))?](.*?)\\[/code]", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        /**
         * The lookahead leaves the next item or the list's end for the following match, so
         * "[list][*]a [*]b[/list]" gives "[list]<sli>a</sli><sli>b</sli>[/list]".
         */
        private val itemPattern = Regex("\\[\\*]\\s*(.*?)\\s*(?=\\[\\*]|\\[/(?:list|ul|ol)])", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        private val tags = listOf(
            "\\[(/?)b]" to "<$1b>",
            "\\[(/?)i]" to "<$1i>",
            "\\[(/?)u]" to "<$1u>",
            "\\[(/?)(?:s|strike|del)]" to "<$1del>",
            "\\[(/?)quote]" to "<$1blockquote>",
            "\\[(/?)li]" to "<$1sli>",
            "\\[ol]" to "<sol>",
            "\\[(?:list|ul)]" to "<sul>",
            "\\[/ol]" to "</sol>",
            "\\[/(?:list|ul)]" to "</sul>",
            "\\[url=([^\\]]+)](.*?)\\[/url]" to "<a href=\"$1\">$2</a>",
            "\\[url](.*?)\\[/url]" to "<a href=\"$1\">$1</a>",
            "\\[email](.*?)\\[/email]" to "<a href=\"mailto:$1\">$1</a>",
            "\\[color=([^\\]]+)](.*?)\\[/color]" to "<font color=\"$1\">$2</font>",
        ).map { (pattern, replacement) -> Regex(pattern, setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)) to replacement }
    }
}
