package com.swmansion.rnscreens

import android.content.Context
import android.view.View
import android.view.ViewGroup

/** The screens container: a change of its children is laid out when performUpdates() performs the pending update. */
open class ScreenContainer(context: Context) : ViewGroup(context) {
    private var pendingUpdate = false

    override fun onViewAdded(child: View) {
        pendingUpdate = true
    }

    override fun onViewRemoved(child: View) {
        pendingUpdate = true
    }

    /** Lays every child out over the whole container, once after the children changed. */
    fun performUpdates() {
        if (!pendingUpdate) return
        pendingUpdate = false
        onLayout(true, left, top, right, bottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            child.measure(
                MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY)
            )
            child.layout(0, 0, r - l, b - t)
        }
    }
}
