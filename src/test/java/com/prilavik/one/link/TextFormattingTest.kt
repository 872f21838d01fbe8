/*
 * Formats a BBCode string through TextFormatter with the ModelDemo view model and inspects the
 * spans of the Spanned result. Checks the font markup the syntax highlighter emits. Evaluates
 * RpnExpression conditions against values set in the view model. Tests that need the demo app
 * parse it afresh from backend-data.json.
 */
package com.prilavik.one.link

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.link.rpn.RpnExpression
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * BBCode labels become styled text; visibility expressions read the view model.
 */
@RunWith(RobolectricTestRunner::class)
class TextFormattingTest {

    private fun demoApp(): AppDefinition {
        val data = JSONObject(javaClass.getResourceAsStream("/com/prilavik/one/backend/backend-data.json")!!.bufferedReader().readText())
        val apps = data.getJSONArray("Apps")
        return AppDefinition.create((0 until apps.length()).map { apps.getJSONObject(it) }.first { it.getString("Id") == "ModelDemo" }, null)!!
    }

    @Test
    fun bbCodeBecomesStyledTextWithListsLinksAndCode() {
        val context = RuntimeEnvironment.getApplication()
        val view = TextView(context)
        // format is suspending, so runBlocking waits for it; its result is cast to Spanned.
        val text = runBlocking {
            TextFormatter(context, view, demoApp().viewModel)
                .format("[b]Tea[/b] from [url=https://example.com/shop?a=1&b=2]our shop[/url]\n[list][*]green[*]black[/list][code=java]int cups = 2;[/code]")
        } as Spanned
        assertTrue(text.toString(), text.toString().startsWith("Tea from our shop"))
        // Code keeps its spaces as en spaces.
        assertTrue(text.toString().replace('\u2002', ' ').contains("int cups = 2;"))
        // Exactly one StyleSpan, from the bold tag.
        assertEquals(1, text.getSpans(0, text.length, StyleSpan::class.java).size)
        // single requires exactly one link span. Its url keeps the query string with both
        // parameters intact.
        val link = text.getSpans(0, text.length, PressableUrlSpan::class.java).single()
        assertEquals("https://example.com/shop?a=1&b=2", link.url)
        assertEquals("our shop", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        // One bullet span per list item, two in all.
        assertEquals(2, text.getSpans(0, text.length, BulletMarkerSpan::class.java).size)
        assertTrue(text.getSpans(0, text.length, ForegroundColorSpan::class.java).isNotEmpty())
        assertTrue(LinkTouchMovementMethod.instance === LinkTouchMovementMethod.instance)
    }

    @Test
    fun syntaxHighlighterColoursTheTokens() {
        val html = SyntaxHighlighter().highlight("java", "int cups = 2; // tea")
        // The keyword int is wrapped in one font colour, and the comment is expected to carry
        // another.
        assertTrue(html, html.contains("<font color=\"#000088\">int</font>"))
        assertTrue(html, html.contains("<font color=\"#880000\">"))
    }

    @Test
    fun visibilityExpressionsReadTheViewModel() {
        val vm = demoApp().viewModel
        vm.setValue("Express", true)
        // Name holds the text false and counts as false: Express && Name is false, while Name ||
        // (Express && !Name) is true.
        vm.setValue("Name", "false")
        assertEquals(true, RpnExpression("{Express}").evaluate(vm))
        assertEquals(false, RpnExpression("{!Express}").evaluate(vm))
        assertEquals(false, RpnExpression("{Express && Name}").evaluate(vm))
        assertEquals(true, RpnExpression("{Name || (Express && !Name)}").evaluate(vm))
    }
}
