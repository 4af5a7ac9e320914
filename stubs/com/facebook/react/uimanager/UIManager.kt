// Stand-in for React Native's UI manager (com.facebook.react.uimanager): UI blocks run on the main
// looper against the views registered by tag; LayoutShadowNode is the shadow node that lays a view out.
package com.facebook.react.uimanager

import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class NativeViewHierarchyOptimizer

class NativeViewHierarchyManager {
    val views = HashMap<Int, View>()

    fun resolveView(tag: Int): View =
        views[tag] ?: throw IllegalArgumentException("Trying to resolve view with tag $tag which doesn't exist")
}

fun interface UIBlock {
    fun execute(nativeViewHierarchyManager: NativeViewHierarchyManager)
}

class UIManagerModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    val nativeViewHierarchyManager = NativeViewHierarchyManager()

    override fun getName() = "UIManager"

    fun addUIBlock(block: UIBlock) {
        Handler(Looper.getMainLooper()).post { block.execute(nativeViewHierarchyManager) }
    }
}

/** The layout shadow node: onBeforeLayout() runs before layout, reactTag is the node's tag. */
open class LayoutShadowNode {
    var reactTag = 0

    open fun onBeforeLayout(nativeViewHierarchyOptimizer: NativeViewHierarchyOptimizer) {}
}
