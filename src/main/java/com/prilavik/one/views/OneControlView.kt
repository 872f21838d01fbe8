package com.prilavik.one.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.prilavik.one.PrilavikOne
import com.prilavik.one.common.dataaccess.TenantSettings
import com.prilavik.one.data.AppDefinition
import com.prilavik.one.data.CardDefinition
import com.prilavik.one.data.ViewModel
import com.prilavik.one.control.ComponentElement
import com.prilavik.one.utils.SystemUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

abstract class OneControlView<T : ComponentElement<*>>(context: Context, protected var cloudApplication: AppDefinition, val oneControl: T, viewModel: ViewModel?)
    : LinearLayout(context), ControlHost, CoroutineScope {

    /**
     * One job per view, so cancelling it on destroy stops every coroutine launched from this view.
     */
    private val job: Job = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Setting a new [viewModel] renders and binds the control again where needed.
     * If none is given, the [viewModel] defaults to [cloudApplication]'s.
     */
    var viewModel: ViewModel = viewModel ?: cloudApplication.viewModel
        set(value) {
            field = value
            // Assigning a new view model renders the control if that has not happened yet and
            // binds again if it is visible.
            activate()
        }

    private var renderListeners: MutableSet<ControlHost.RenderListener>? = null

    private var attached = false

    open var touchListener: OnTouchListener? = null

    init {
        // Hidden up front when the control should not show, so it takes no space before activate
        // runs.
        if (!SystemUtils.shouldShowControl(oneControl, cloudApplication, this.viewModel))
            this.visibility = View.GONE
        if (context is AppCompatActivity)
            context.lifecycle?.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    job.cancel()
                }
            })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        activate()
    }

    open fun onDensityChanged(scaledDensityFactor: Float) {}

    /**
     * Renders the control once it should be shown, and binds its data while it is visible
     */
    private fun activate() {
        // Render happens at most once, guarded by attached, and only once the visibility update
        // allows it.
        if (SystemUtils.updateVisibility(this, oneControl, cloudApplication, viewModel) && !attached) {
            render()
            attached = true
            // Waiting listeners are told once, then the set is dropped; later listeners are called
            // directly by addRenderListener.
            renderListeners?.apply {
                forEach(ControlHost.RenderListener::onRendered)
                this@OneControlView.renderListeners = null
            }
        }
        // Binding repeats on every activate while visible, so bindData has to be safe to call many
        // times.
        if (isVisibleOnScreen() && attached)
            bindData()
    }

    /**
     * Binds the data to the rendered views; called whenever the control is rendered and visible
     */
    protected abstract fun bindData()

    /**
     * Whether or not this control is in a card definition
     */
    override fun isInCardDefinition(): Boolean {
        // When offline is enabled and foreground is not allowed, only an offline capable card
        // definition counts; in every other case this is true.
        return if (!PrilavikOne.isForegroundAllowed &&
            TenantSettings.offlineEnabled.value == true
        ) {
            // Offline is enabled and foreground is not allowed, so only an offline capable card definition counts
            (cloudApplication as? CardDefinition)?.offlineModeSupported ?: false
        } else {
            true
        }
    }

    protected abstract fun render()


    /**
     * Sets or clears the full width flag (bit 1), based on [fill]
     */
    protected fun setFullWidthLayoutFlag(fill: Boolean) {
        setFlag(1, fill)
    }

    private fun setFlag(value: Int, set: Boolean) {
        // Example: flags 3, clearing value 1 gives 3 and -2, which is 2.
        flags = if (set) flags or value else flags and value.inv()
    }

    private var flags = 0

    override fun isVisibleOnScreen(): Boolean = (visibility == View.VISIBLE)

    override fun addRenderListener(listener: ControlHost.RenderListener) {
        if (attached) {
            listener.onRendered()
        } else {
            if (renderListeners == null) renderListeners = mutableSetOf()
            renderListeners?.add(listener)
        }
    }

    /**
     * True only when every bit of flag is set; a flag of 0 is always true.
     */
    fun hasFlag(flag: Int) = (flags and flag) == flag

    open val isRendered: Boolean get() = attached

    companion object {
    }
}
