package com.swmansion.rnscreens

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.NativeViewHierarchyOptimizer
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.k_2

class b0_2(mContext: ReactContext) : k_2() {

    private var A: ReactContext = mContext


    /**
     * Queues a UI block that calls [l_2.q] on this node's view when it is an [l_2]
     */
    override fun V(nativeViewHierarchyOptimizer: NativeViewHierarchyOptimizer) {
        super.V(nativeViewHierarchyOptimizer)
        // If UIManagerModule is not available, no block is queued and nothing happens.
        val uiManager = A.getNativeModule(UIManagerModule::class.java)

        // The view is looked up when the block runs, not when V is called. Views that are not l_2
        // are skipped.
        uiManager?.addUIBlock { nativeViewHierarchyManager: NativeViewHierarchyManager ->
            val view = nativeViewHierarchyManager.resolveView(s())
            if (view is l_2) {
                view.q()
            }
        }
    }
}
