package com.swmansion.rnscreens

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.LayoutShadowNode
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.NativeViewHierarchyOptimizer
import com.facebook.react.uimanager.UIManagerModule

class ScreensShadowNode(private val context: ReactContext) : LayoutShadowNode() {

    /**
     * Queues a UI block that calls [ScreenContainer.performUpdates] on this node's view when it is a
     * [ScreenContainer]
     */
    override fun onBeforeLayout(nativeViewHierarchyOptimizer: NativeViewHierarchyOptimizer) {
        super.onBeforeLayout(nativeViewHierarchyOptimizer)
        // If UIManagerModule is not available, no block is queued and nothing happens.
        val uiManager = context.getNativeModule(UIManagerModule::class.java)

        // The view is looked up when the block runs, not when onBeforeLayout is called. Views that
        // are not a ScreenContainer are skipped.
        uiManager?.addUIBlock { nativeViewHierarchyManager: NativeViewHierarchyManager ->
            val view = nativeViewHierarchyManager.resolveView(reactTag)
            if (view is ScreenContainer) {
                view.performUpdates()
            }
        }
    }
}
