package com.prilavik.one.views

/**
 * Host interface implemented by [OneControlView].
 */
interface ControlHost {

    /**
     * Returns true when the control is visible.
     */
    fun isVisibleOnScreen(): Boolean

    /**
     * Whether the control is rendered as part of a card definition.
     */
    fun isInCardDefinition(): Boolean

    /**
     * If the host has already rendered, the listener is called right away; otherwise it is called
     * once on first render.
     */
    fun addRenderListener(listener: RenderListener)

    /**
     * Listener registered by [ControlHost.addRenderListener], called once the host has been rendered.
     */
    fun interface RenderListener {
        fun onRendered()
    }

}
