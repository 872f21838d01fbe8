/*
 * Shows the app's collected log, rendered from HTML, together with the server base URL. The
 * toolbar's context action shares the displayed log text through an ACTION_SEND chooser, and the
 * optional trash action empties the view, LogReporter and DataCache. Screen entry and exit use the
 * same mirrored slide animations as the other toolbar screens.
 */
package com.prilavik.one.activities

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import com.prilavik.one.R
import com.prilavik.one.PrilavikOne
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.data.LogReporter
import com.prilavik.one.image.DefaultImageDrawable
import com.prilavik.one.utils.DataCache
import com.prilavik.one.utils.showToast
import com.prilavik.one.views.ScreenHeader
import kotlinx.android.synthetic.main.activity_log.*

class LogActivity : PrilavikActivity() {

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_slide_in_from_left, R.anim.activity_slide_out_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left)
        setContentView(R.layout.activity_log)
        val toolbar = findViewById<ScreenHeader>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowHomeEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
            setDisplayShowCustomEnabled(false)
        }

        toolbar.setContextAction(DefaultImageDrawable.fromResourceId(
            R.drawable.ic_prilavik_share2),
            object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        // Shares the text as currently displayed, so after the trash action it is
                        // empty.
                        putExtra(Intent.EXTRA_TEXT, log_text.text.toString())
                        type = "text/html"
                    }
                    // Without a resolving activity, startActivity would throw
                    // ActivityNotFoundException, so a toast is shown instead.
                    if (shareIntent.resolveActivity(packageManager) != null) {
                        startActivity(shareIntent)
                    } else {
                        showToast(this@LogActivity, R.string.toast_no_app_for_share)
                    }
                }
            })
        toolbar.setOptionalAction(
            DefaultImageDrawable.fromResourceId(R.drawable.ic_prilavik_trash1),
            object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // The view is cleared directly because showLog is not run again after the
                    // stores are cleared.
                    log_text.text = null
                    LogReporter.clear()
                    DataCache.clear()
                }
            })

        server_url.text = PrilavikOne.serverBaseUrl
        showLog()
    }

    private fun showLog() {
        // Built once in onCreate, so entries logged while this screen is open appear only after it
        // is recreated.
        log_text.text = Html.fromHtml(LogReporter.buildHtml(this))
    }

}
