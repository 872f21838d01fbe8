/*
 * Lets an implementing object obtain a bitmap from the gallery or the camera and receive it
 * through onImageReady. requestImage shows a dialog whose buttons start an activity for result
 * with request code 17654 (gallery) or 17653 (camera). The camera path first records a temp file
 * path in an activity-scoped ViewModel so it is still there when the result comes back. The host
 * must forward onActivityResult to handleActivityResult, which routes to onCameraResult or
 * onGalleryImageResult. Both end in decoding the URI, correcting its rotation and calling
 * onImageReady on the Main dispatcher, while the interface's default methods delegate here passing
 * this, so an implementer can override single steps.
 */
package com.prilavik.one.image.request

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import com.prilavik.one.R
import com.prilavik.one.common.view.ui.PrilavikActivity
import com.prilavik.one.dialog.MessageQueue
import com.prilavik.one.image.ImageUtils
import com.prilavik.one.utils.AppLog
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implement on objects that need to use camera/gallery to get images.
 */
interface CanRequestImages : CoroutineScope {
    /**
     * Every function takes the implementer as its first argument and calls back through the
     * interface methods (getViewModel2, decodeBitmap, onCameraResult, onGalleryImageResult), so
     * overrides of those methods take part in the flow.
     */
    object CanRequestImagesHelper {
        /**
         * Default implementation of image picking.
         */
        fun pickFromGallery(
            canRequest: CanRequestImages, activity: Activity,
            fragment: Fragment?
        ) {
            startGalleryIntent(canRequest, activity, fragment)
        }

        /**
         * Creates the temporary file the camera writes the picture into.
         */
        fun createCameraFile(canRequest: CanRequestImages, activity: Activity): File {
            return createTempCameraFile(canRequest,activity)
        }

        /**
         * Default implementation of image capture.
         */
        fun launchCamera(
            canRequest: CanRequestImages, activity: Activity,
            fragment: Fragment?
        ): Job {
            return startCameraCapture(canRequest, activity, fragment)
        }

        /**
         * Default implementation of a ViewModel for this purpose.
         */
        fun getViewModel(canRequest: CanRequestImages, activity: Activity): ImagePathViewModel? {
            // A null result is treated as "skip" by callers: createTempCameraFile then records no
            // path, and onCameraResult logs a warning and returns.
            if (activity.isDestroyed) {
                return null
            }
            // The ViewModel is scoped to the activity, so a fragment and its activity get the same
            // instance, and it survives recreation while the camera app is in front.
            return ViewModelProviders.of(activity as FragmentActivity).get(ImagePathViewModel::class.java)
        }

        private fun createTempCameraFile(canRequest: CanRequestImages, activity: Activity): File {
            val folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // The name is fixed, so every capture reuses the same file; the "file:" prefix lets
            // onCameraResult rebuild a file-scheme URI with Uri.parse.
            val file = File(folder,"cam_temp")
            canRequest.getViewModel2(activity)?.apply {
                path = "file:${file.absolutePath}"
            }
            return file
        }

        /**
         * The callback runs before the chosen intent is started, for either button; when the
         * implementer is a Fragment the result is delivered to that fragment, otherwise to the
         * activity.
         */
        fun requestImage(canRequest: CanRequestImages, context: Activity, title: String?, callback: (() -> Unit)?) {

            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(R.string.choose_picture_capture)
                .setPositiveButton(R.string.gallery_text) { d, _ ->
                    callback?.invoke()
                    pickFromGallery(canRequest, context, canRequest as? Fragment)
                    d.dismiss()
                }
                .setNegativeButton(R.string.camera_text) { d, _ ->
                    callback?.invoke()
                    launchCamera(canRequest, context, canRequest as? Fragment)
                    d.dismiss()
                }
                .create()
                .show()
        }

        private fun startCameraCapture(
            canRequest: CanRequestImages, activity: Activity,
            fragment: Fragment?
        ): Job {
            // Runs in the implementer's own coroutine scope, so that scope's dispatcher and
            // cancellation apply to the launch.
            return canRequest.launch {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // With no app able to handle the capture intent nothing is started, and
                // onImageReady is never called.
                if (intent.resolveActivity(activity.packageManager) != null) {
                    var photoFile: File? = null
                    try {
                        // If this throws IOException, photoFile stays null and the intent is not
                        // started.
                        photoFile = createCameraFile(canRequest, activity)
                    } catch (ex: IOException) {
                        // Error occurred while creating the File
                        AppLog.error("Could not create file for image caching", ex)
                    }


                    photoFile?.also {
                        // The authority is the package name plus ".provider"; it has to match a
                        // FileProvider whose paths cover the pictures directory, or getUriForFile
                        // throws IllegalArgumentException.
                        val photoURI = FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.provider",
                            it
                        )
                        // With EXTRA_OUTPUT the camera writes the image to this file instead of
                        // returning it in the result intent, which is why onCameraResult ignores
                        // the result data and reads the stored path.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        if (activity is PrilavikActivity) {
                            activity.savePauseTime()
                        }

                        // 17653: camera request code
                        fragment?.startActivityForResult(
                            intent,
                            17653
                        ) ?: activity.startActivityForResult(
                            intent,
                            17653
                        )

                    }
                }
            }
        }

        private fun startGalleryIntent(
            canRequest: CanRequestImages, activity: Activity,
            fragment: Fragment?
        ) {
            // Create intent to Open Image applications like Gallery, Google Photos
            // Start the Intent
            val galleryIntent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            // Limits the picker to image MIME types.
            galleryIntent.type = "image/*"
            if (activity is PrilavikActivity) {
                activity.savePauseTime()
            }
            // 17654: gallery request code
            fragment?.startActivityForResult(
                galleryIntent,
                17654
            ) ?: activity.startActivityForResult(galleryIntent, 17654)
        }

        /**
         * getBitmap blocks, so the thread is whatever the calling coroutine runs on. A null bitmap
         * or an IOException ends in a toast and a null return, while other exceptions propagate.
         */
        suspend fun decodeBitmap(
            canRequest: CanRequestImages, activity: Activity,
            uri: Uri
        ): Bitmap? {
            try {
                val bitmap =
                    MediaStore.Images.Media.getBitmap(activity.contentResolver, uri)
                if (bitmap != null) {
                    return ImageUtils.correctImageRotation(activity, bitmap, uri)
                }
            } catch (e: IOException) {
                AppLog.error("There was an error getting the bitmap. Path: $uri", e)
            }

            MessageQueue.showToast("Could not process image.")
            return null
        }

        /**
         * Must be called in the onActivityResult method of the calling Activity class.
         */
        fun onActivityResult(
            canRequest: CanRequestImages,
            activity: Activity?,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ): Boolean {
            // A null activity reports the result as unhandled, so the host can process it itself.
            if (activity == null) {
                return false
            }
            // Both known codes return true whatever the resultCode; for example, 17654 with
            // RESULT_CANCELED returns true and leads to onImageReady(null).
            when (requestCode) {
                // camera request code
                17653 -> canRequest.onCameraResult(activity, resultCode)
                // gallery request code
                17654 -> canRequest.onGalleryImageResult(activity, data?.data, resultCode)
                else -> return false
            }
            return true
        }

        fun onGalleryImageResult(
            canRequest: CanRequestImages,
            activity: Activity,
            uri: Uri?,
            resultCode: Int
        ): Job {
            return canRequest.launch {
                // Cancelled or missing URI: onImageReady(null) is called once. Decode failure:
                // decodeBitmap returns null, so only the toast appears and onImageReady is not
                // called.
                val bitmap = if (resultCode == Activity.RESULT_OK && uri != null) {
                    canRequest.decodeBitmap(activity, uri)
                } else {
                    // onImageReady is always invoked on the Main dispatcher, even when the scope
                    // runs elsewhere.
                    withContext(Dispatchers.Main) {
                        canRequest.onImageReady(null)
                    }
                    return@launch
                }
                bitmap?.let {
                    withContext(Dispatchers.Main) { canRequest.onImageReady(it) }
                }
            }
        }

        fun onCameraResult(canRequest: CanRequestImages, activity: Activity, resultCode: Int) {
            // Null here means the activity is already destroyed, so no ViewModel can be obtained.
            val vm = canRequest.getViewModel2(activity)
            if (vm == null) {
                AppLog.warn("Activity has been destroyed while trying to get a picture from camera.")
                return
            }

            // The camera result reuses the gallery path with the stored file URI and the same
            // resultCode, so a cancelled capture also yields onImageReady(null). Without a stored
            // path nothing is reported.
            vm.path?.let { path ->
                canRequest.onGalleryImageResult(activity, Uri.parse(path), resultCode)
            }

        }
    }

    /**
     * See [CanRequestImagesHelper.getViewModel]
     */
    fun getViewModel2(activity: Activity): ImagePathViewModel? = CanRequestImagesHelper.getViewModel(this, activity)

    /**
     * See [CanRequestImagesHelper.decodeBitmap]
     */
    suspend fun decodeBitmap(activity: Activity, uri: Uri): Bitmap? = CanRequestImagesHelper.decodeBitmap(this, activity, uri)

    /**
     * See [CanRequestImagesHelper.onGalleryImageResult]
     */
    fun onGalleryImageResult(activity: Activity, uri: Uri?, resultCode: Int): Job =
        CanRequestImagesHelper.onGalleryImageResult(this, activity, uri, resultCode)

    /**
     * See [CanRequestImagesHelper.onCameraResult]
     */
    fun onCameraResult(activity: Activity, resultCode: Int) = CanRequestImagesHelper.onCameraResult(this, activity, resultCode)

    /**
     * Show a request dialog for photo library and camera options.
     */
    fun requestImage(activity: Activity, title: String? = null, response: (() -> Unit)? = null) =
        CanRequestImagesHelper.requestImage(this, activity, title, response)

    /**
     * See [CanRequestImagesHelper.onActivityResult]
     */
    fun handleActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        CanRequestImagesHelper.onActivityResult(this, activity, requestCode, resultCode, data)

    /**
     * Called as soon as the image is ready for processing.
     */
    fun onImageReady(bitmap: Bitmap?)


    /**
     * Carries the camera output path from launch to result across activity recreation.
     */
    class ImagePathViewModel : ViewModel() {
        // Written as "file:<absolute path>" by createTempCameraFile and read by onCameraResult; it
        // is never cleared, so it keeps the last camera path.
        var path: String? = null
    }
}
