package com.prilavik.one.main.view.ui

import android.animation.Animator

// Listener whose callbacks default to no-ops, leaving only onAnimationEnd to implement
interface AnimatorCallbacks : Animator.AnimatorListener {

    /**
     * Start, repeat and cancel are ignored, so a cancelled animation only reaches onAnimationEnd.
     */
    override fun onAnimationStart(animation: Animator?) {}

    override fun onAnimationRepeat(animation: Animator?) {}

    override fun onAnimationCancel(animation: Animator?) {}
}
