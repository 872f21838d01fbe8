package com.prilavik.one.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import com.prilavik.one.common.view.ui.PrilavikActivity as BaseActivity
import com.prilavik.one.views.Activatable
import com.prilavik.one.views.AppButtonField
import com.prilavik.one.views.BackNavigable
import com.prilavik.one.views.FieldView
import com.prilavik.one.views.FullScreenWebHost
import com.prilavik.one.views.LifecycleCallbacks
import java.util.Collections
import java.util.WeakHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Container activity that forwards lifecycle callbacks to its registered [FieldView]s.
 */
abstract class AppFieldContainerActivity : BaseActivity(), FullScreenWebHost {

    /**
     * Fields are held weakly, so a field view that is no longer referenced drops out of every
     * callback loop below without an explicit unregister.
     */
    private val registeredFields = Collections.newSetFromMap(WeakHashMap<FieldView<*>, Boolean>())

    private lateinit var job: Job

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun addLifeCycleListener(field: FieldView<*>) {
        registeredFields.add(field)

        // A field that registers after the activity is already resumed missed onResume, so it is
        // activated here straight away.
        if (field is Activatable && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            launch {
                field.activate()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
    }

    override fun onResume() {
        super.onResume()
        for (field in registeredFields) {
            (field as? Activatable)?.activate()
        }
    }

    override fun onPause() {
        super.onPause()
        for (field in registeredFields) {
            (field as? Activatable)?.deactivate()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        for (field in registeredFields) {
            (field as? LifecycleCallbacks)?.onDestroy()
        }

        // Cancelling the job after the fields get onDestroy stops any activation coroutine still
        // pending, and any other work launched in this scope.
        job.cancel()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        for (field in registeredFields) {
            (field as? LifecycleCallbacks)?.onSaveInstanceState(outState)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        for (field in registeredFields) {
            (field as? LifecycleCallbacks)?.onLowMemory()
        }
    }

    override fun onStart() {
        super.onStart()
        for (field in registeredFields) {
            (field as? LifecycleCallbacks)?.onStart()
        }
    }

    override fun onStop() {
        super.onStop()
        for (field in registeredFields) {
            (field as? LifecycleCallbacks)?.onStop()
        }
    }

    override fun onBackPressed() {

        for (field in registeredFields) {
            (field as? BackNavigable)?.let {
                // Only the first field that can go back consumes the press; the activity's own
                // back handling runs only when no field claims it.
                if (it.canNavigateBack()) {
                    it.navigateBack()
                    return
                }
            }
        }

        super.onBackPressed()
    }

    // Picture callbacks per picture chooser view; weak keys let the views be collected.
    private val pictureCallbacks: WeakHashMap<AppButtonField, (Bitmap?) -> Unit> =
        WeakHashMap()

    override fun setPictureCallback(
        pictureChooserView: AppButtonField,
        callback: (Bitmap?) -> Unit
    ) {
        pictureCallbacks.set(pictureChooserView, callback)
    }

    override fun onImageReady(bitmap: Bitmap?) {
        // Every registered picture callback receives the same bitmap, which may be null.
        pictureCallbacks.values.forEach { it(bitmap) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results taken by the web host handling never reach the superclass or its fragments.
        val handledByWeb = handleActivityResult(this, requestCode, resultCode, data)

        if (!handledByWeb) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
