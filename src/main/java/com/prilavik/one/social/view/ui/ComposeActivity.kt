/*
 * Lets the user write a social post, optionally marked as a question and with one image attached,
 * and sends it to the server. Each text edit goes into the view model's textInput. The view
 * model's emptyState and the tenant primary color together set the post button's look. An image
 * picked through requestImage comes back in onActivityResult, and setAttachment then loads a
 * preview in a cancellable coroutine. postMessage builds a JSON or multipart body depending on
 * attachmentUri, and executeCall sends it off the main thread, then finishes the screen or offers
 * a retry. All coroutines run on the main dispatcher under job, which onCreate creates and
 * onDestroy cancels.
 */
package com.prilavik.one.social.view.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.common.dataaccess.UserData
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.http.HttpHelper
import com.prilavik.one.http.MultipartBuilder
import com.prilavik.one.http.VoidResult
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.image.request.CanRequestImages
import com.prilavik.one.social.compose.EmptyTextViewModel
import com.prilavik.one.utils.AppLog
import com.prilavik.one.utils.showToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import kotlin.coroutines.CoroutineContext

class ComposeActivity : PrilavikActivity(),CanRequestImages, CoroutineScope {
    private var actionBar: ActionBar? = null
    /**
     * When true, the header, button label and hint show the question texts. The sent body also
     * gets a question marker: "type" in JSON, "ActivityType" in multipart.
     */
    private var questionMode = false
    /**
     * Stops a second camera tap from starting another image request while one is pending. The
     * requestImage callback clears it, and so does clearing the attachment.
     */
    private var cameraActive = false

    /**
     * Set only after a preview has loaded successfully; postMessage sends multipart when this is
     * non-null and JSON otherwise.
     */
    private var attachmentUri: Uri? = null
    /**
     * The preview load still running, if any. It is cancelled whenever a new attachment is set or
     * cleared, so an older load cannot overwrite a newer preview.
     */
    private var attachmentJob: Job? = null

    private lateinit var job:Job
    /**
     * Combining job with Main makes every launch body run on the main thread, where it may touch
     * views. Heavy work is moved off it with withContext.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    private val viewModel: EmptyTextViewModel by lazy{ViewModelProviders.of(this).get(EmptyTextViewModel::class.java)}

    /**
     * Left empty because picked images arrive through onActivityResult instead.
     */
    override fun onImageReady(bitmap: Bitmap?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.activity_slide_in_from_bottom, R.anim.activity_no_animation)
        setContentView(R.layout.activity_compose)

        setupToolbar()

        findViewById<EditText>(R.id.message_text)!!.hint = getString(R.string.hint_share_moment)

        UserData.registerProfileImageView(findViewById<ImageView>(R.id.profile_image)!!)

        findViewById<EditText>(R.id.message_text)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                viewModel.textInput.value = s
            }
        })

        findViewById<ImageView>(R.id.img_question)!!.setOnClickListener {
            if (!questionMode) {
                questionMode = true
                findViewById<ImageView>(R.id.img_question)!!.setImageResource(R.drawable.compose_button_question_active)
                findViewById<TextView>(R.id.compose_header)!!.text = this.getString(R.string.title_ask_question)
                findViewById<Button>(R.id.compose_post_button)!!.text = this.getString(R.string.ask)
                findViewById<EditText>(R.id.message_text)!!.hint = this.getString(R.string.hint_ask_question)
            } else {
                findViewById<ImageView>(R.id.img_question)!!.setImageResource(R.drawable.compose_button_question)
                questionMode = false
                findViewById<TextView>(R.id.compose_header)!!.text = this.getString(R.string.title_share_moment)
                findViewById<Button>(R.id.compose_post_button)!!.text = this.getString(R.string.post)
                findViewById<EditText>(R.id.message_text)!!.hint = this.getString(R.string.hint_share_moment)
            }
        }

        // This observer and the color observer below both pass the latest of the two values, so a
        // change in either one repaints the button.
        viewModel.emptyState.observe(this, Observer<Boolean> {
            applyPostButtonTint(it, TenantSettings.primaryColor.value)
        })

        TenantSettings.primaryColor.observe(this, Observer<Int?> { color ->
            applyPostButtonTint(viewModel.emptyState.value, color)
        })

        findViewById<Button>(R.id.compose_post_button).setOnClickListener {
            // The text is read at tap time, and postMessage rejects it if it is blank.
            val msg = findViewById<EditText>(R.id.message_text).text.toString()
            postMessage(msg)
        }

        findViewById<ImageView>(R.id.img_camera)!!.setOnClickListener {
            if (!cameraActive) {
                findViewById<ImageView>(R.id.img_camera)!!.setImageResource(R.drawable.compose_button_camera_active)
                cameraActive = true
                // The callback only clears the flag; the active camera icon stays until
                // setAttachment(null) resets it.
                requestImage(this@ComposeActivity) {
                    cameraActive = false
                }
            }
        }

        // Focus the message field and show the keyboard once the opening animation is done
        Handler().postDelayed({
            findViewById<EditText>(R.id.message_text)!!.setFocusable(true)
            findViewById<EditText>(R.id.message_text)!!.setFocusableInTouchMode(true)
            findViewById<EditText>(R.id.message_text)!!.requestFocus()
            toggleKeyboard(true)
        }, resources.getInteger(android.R.integer.config_longAnimTime).toLong())

        // job is lateinit and assigned last. Nothing in onCreate calls launch directly, only
        // listeners and the delayed focus that run later.
        job = Job()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling job stops any send or preview load in flight. A coroutine waiting in
        // withContext resumes cancelled, so it never reaches dismissProgress or finish.
        job.cancel()
    }

    private fun applyPostButtonTint(isEmpty: Boolean?, color: Int?) {
        // Nothing changes until a color is known. An isEmpty of null is treated as inactive.
        // Example: isEmpty false with color red gives the default background tinted red and white
        // text. isEmpty true or null gives the inactive background and red text.
        val colorVal = color ?: return

        val isActive = isEmpty == false
        val buttonBackground = if (isActive) {
            ImageUtils.loadDrawable(this,R.drawable.button_rounded_background_default)?.apply {
                setColorFilter(colorVal, PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            ImageUtils.loadDrawable(this,R.drawable.compose_button_background_inactive)?.apply {
                colorFilter = null
            }
        }

        findViewById<Button>(R.id.compose_post_button).background = buttonBackground
        val textColor = if(isActive) Color.WHITE else colorVal
        findViewById<Button>(R.id.compose_post_button).setTextColor(textColor)
        // The start compound drawable gets the same tint as the text, so the icon and the label
        // match.
        findViewById<Button>(R.id.compose_post_button).compoundDrawablesRelative[0].setColorFilter(textColor,PorterDuff.Mode.SRC_ATOP)

    }

    /**
     * Set up the toolbar buttons and such
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        actionBar = supportActionBar
        if (actionBar != null) {
            actionBar!!.setIcon(android.R.color.transparent)
            actionBar!!.setDisplayShowHomeEnabled(false)
            actionBar!!.setDisplayShowCustomEnabled(true)
            actionBar!!.setDisplayShowTitleEnabled(false)
            actionBar!!.setDisplayHomeAsUpEnabled(false)
            actionBar!!.setHomeButtonEnabled(false)
        }

        // The cancel label follows the tenant color; null values are ignored.
        TenantSettings.primaryColor.observe(this, Observer<Int?> {
            if (it != null) {
                findViewById<Button>(R.id.compose_cancel).setTextColor(it)
            }
        })

        findViewById<Button>(R.id.compose_cancel)!!.setOnClickListener { finish() }
    }

    /**
     * Close the happy little window
     */
    override fun finish() {
        // The keyboard is hidden and the slide-out-to-bottom animation replaces the default exit
        // transition.
        super.finish()
        toggleKeyboard(false)
        overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_slide_out_to_bottom)
    }

    private fun toggleKeyboard(show: Boolean) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (show) {
            // toggleSoftInput flips the current keyboard state rather than only showing it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
        } else {
            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.message_text)!!.windowToken, 0)
        }
    }

    private fun postMessage(msg: String) {
        // isBlank covers both empty and whitespace-only text; such input only shows a toast and
        // sends nothing.
        if (msg.isBlank()) {
            showToast(this@ComposeActivity, R.string.toast_post_validate)
            return
        }

        toggleKeyboard(false)

        // The progress dialog shown here is dismissed on every path: by the decode failure branch
        // or inside executeCall.
        showProgressRes(R.string.sending_dialog_text)
        launch {
            // The uri is captured once, so a later attachment change cannot switch the body while
            // it is being built.
            val att = attachmentUri
            val endpoint: String
            val body: Any

            if (att == null) {
                endpoint = "social/post"
                val bodyJson = JSONObject()
                bodyJson.put("message", msg)
                if (questionMode) {
                    bodyJson.put("type", "question")
                }
                body = bodyJson
            } else {
                endpoint = "social/PostMultipart"

                // If decodeBitmap gives null, the send stops: the progress dialog is closed first,
                // then an error toast is shown.
                val bmp = decodeBitmap(this@ComposeActivity,att) ?: run {
                    dismissProgress()
                    showToast(this@ComposeActivity, this@ComposeActivity.getString(R.string.error_compose_image_data))
                    return@launch
                }

                // JPEG compression at quality 100 runs on the Default dispatcher so it does not
                // block the main thread.
                val bytes = withContext(Dispatchers.Default) {
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                    byteArrayOutputStream.toByteArray()
                }

                // A time value of 12345 would give android_img_12345.jpg.
                val filename = "android_img_" + System.currentTimeMillis() + ".jpg"
                val b = MultipartBuilder()

                b.addPart(MultipartBuilder.FilePart("file", filename, bytes, "image/jpg"))
                b.addPart(MultipartBuilder.FieldPart("ngStatusUpdate", msg))
                if (questionMode) {
                    b.addPart(MultipartBuilder.FieldPart("ActivityType", "question"))
                }
                body = b
            }

            // Both branches arrive here with body as either a JSONObject or a MultipartBuilder.
            executeCall(endpoint, body)
        }
    }

    /**
     * HttpHelper.post runs on the Default dispatcher, and the rest resumes on Main. On a
     * successful response it sets result code 3 and closes. A VoidResult result opens a dialog
     * whose yes answer launches this same call again with the same endpoint and body object. Any
     * other result only shows a toast and leaves the screen open, so the user can try again.
     */
    suspend fun executeCall(endpoint:String, body:Any){
        val result = withContext(Dispatchers.Default) {
            HttpHelper.post(endpoint, body)
        }
        dismissProgress()

        // A null response counts as not successful and falls through to the checks below.
        if (result.response?.isSuccessful == true) {
            AppLog.info("Social post successful")
            setResult(3)
            finish()
        } else if (result is VoidResult) {
            MessageQueue.showDialogRes(
                R.string.error_social_post_timeout,
                R.string.error_social_post_timeout_message,
                R.string.yes_text,
                { launch { executeCall(endpoint, body) } },
                R.string.no_text)
        } else {
            AppLog.error("Social post failed")
            showToast(this, R.string.error_post)
        }
    }

    private fun confirmRemoveAttachment() {
        // Only the yes answer clears the attachment, through setAttachment(null); no leaves it
        // unchanged.
        MessageQueue.showDialog(
            null,
            "Remove attachment?",
            getString(R.string.yes_text),
            {setAttachment(null)},
            getString(R.string.no_text))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // image path kept by the image request helper
            17653 -> {
                // vm.path is parsed as the image uri. A missing vm or a non-OK result clears any
                // attachment.
                val vm = getViewModel2(this)
                if (resultCode == Activity.RESULT_OK && vm != null) {
                    val uri = Uri.parse(vm.path)
                    setAttachment(uri)
                } else {
                    setAttachment(null)
                }
            }
            // image returned in the result intent
            17654 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // data.data may be null, which setAttachment treats the same as clearing.
                    val uri = data.data
                    setAttachment(uri)
                } else {
                    setAttachment(null)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun setAttachment(uri: Uri?){
        // Cancelling first means only the newest call can show a preview or set attachmentUri.
        attachmentJob?.cancel()
        attachmentJob = null

        // Clearing removes the preview, hides the remove icon and resets both the camera flag and
        // its icon.
        if(uri == null){
            attachmentUri = null
            findViewById<ImageView>(R.id.attachment_image)!!.setImageBitmap(null)
            findViewById<ImageView>(R.id.remove_image_icon)!!.visibility = View.GONE
            cameraActive = false
            findViewById<ImageView>(R.id.img_camera)!!.setImageResource(R.drawable.compose_button_camera)
            return
        }

        attachmentJob = launch {
            val bmp = ImageUtils.getScaledPhotoFromUri(this@ComposeActivity,uri,640)
            // setAttachment(null) here cancels this same job. The return right after ends it
            // anyway.
            if(bmp == null){
                AppLog.warn("Compose message failed to set attachment: " + uri)
                showToast(this@ComposeActivity,R.string.toast_err_compose_attachment)
                setAttachment(null)
                return@launch
            }
            // The scaled bitmap is rotation-corrected for the same uri before it is shown.
            val correctedBmp = ImageUtils.correctImageRotation(this@ComposeActivity, bmp, uri)
            findViewById<ImageView>(R.id.attachment_image)!!.setImageBitmap(correctedBmp)

            findViewById<ImageView>(R.id.remove_image_icon)!!.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.remove_image_icon)!!.setOnClickListener {
                confirmRemoveAttachment()
            }

            // Until this point attachmentUri keeps its previous value. A post sent while a new
            // image is still loading uses the old attachment or none.
            attachmentJob = null
            attachmentUri = uri
        }
    }
}
