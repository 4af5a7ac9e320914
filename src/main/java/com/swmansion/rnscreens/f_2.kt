package com.swmansion.rnscreens

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

class f_2(
    fragment: Fragment, mOnBackPressedCallback: OnBackPressedCallback
) {
    /**
     * True while b is registered with the dispatcher, so b() and c() never add or remove it twice.
     */
    private var c = false
    private val a: Fragment = fragment
    private val b: OnBackPressedCallback = mOnBackPressedCallback

    /**
     * Starts true. Changing it with d() does not add or remove a callback that is already
     * registered.
     */
    private var d = true

    fun a(): Boolean {
        return d
    }

    fun b() {
        if (!c && d) {
            // The fragment is the lifecycle owner. With no activity, nothing is added, yet c is
            // still set.
            a.activity?.onBackPressedDispatcher?.addCallback(a, b)
            c = true
        }
    }

    fun c() {
        if (c) {
            b.remove()
            c = false
        }
    }

    fun d(d: Boolean) {
        this.d = d
    }
}
