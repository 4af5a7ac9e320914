package com.swmansion.rnscreens

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

class FragmentBackPressOverrider(
    fragment: Fragment, onBackPressedCallback: OnBackPressedCallback
) {
    /**
     * True while onBackPressedCallback is registered with the dispatcher, so
     * maybeAddBackCallback() and removeBackCallbackIfAdded() never add or remove it twice.
     */
    private var isBackPressedCallbackAdded = false
    private val fragment: Fragment = fragment
    private val onBackPressedCallback: OnBackPressedCallback = onBackPressedCallback

    /**
     * Starts true. Changing it with setOverrideBackAction() does not add or remove a callback that
     * is already registered.
     */
    private var overrideBackAction = true

    fun getOverrideBackAction(): Boolean {
        return overrideBackAction
    }

    fun maybeAddBackCallback() {
        if (!isBackPressedCallbackAdded && overrideBackAction) {
            // The fragment is the lifecycle owner. With no activity, nothing is added, yet
            // isBackPressedCallbackAdded is still set.
            fragment.activity?.onBackPressedDispatcher?.addCallback(fragment, onBackPressedCallback)
            isBackPressedCallbackAdded = true
        }
    }

    fun removeBackCallbackIfAdded() {
        if (isBackPressedCallbackAdded) {
            onBackPressedCallback.remove()
            isBackPressedCallbackAdded = false
        }
    }

    fun setOverrideBackAction(overrideBackAction: Boolean) {
        this.overrideBackAction = overrideBackAction
    }
}
