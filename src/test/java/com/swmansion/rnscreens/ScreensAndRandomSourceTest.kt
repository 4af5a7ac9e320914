/*
 * Checks how the screens shadow node hands layout to its container, that the header toolbar keeps
 * its config, when the back-press overrider adds and removes its callback, and that the random
 * source keeps to its range. The node tests build a ReactApplicationContext on the Robolectric
 * application and register a UIManagerModule only where one should be found. The back-press tests
 * share one counting callback and a lazily started activity.
 */
package com.swmansion.rnscreens

import android.os.Looper.getMainLooper
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.NativeViewHierarchyOptimizer
import com.facebook.react.uimanager.UIManagerModule
import java.util.concurrent.ThreadLocalRandom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.random.RandomSource
import util.random.ThreadLocalRandomSource

@RunWith(RobolectricTestRunner::class)
class ScreensAndRandomSourceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = ReactApplicationContext(app)
    /**
     * Built only when a test touches it, after setup has taken it through resume.
     */
    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }
    private var presses = 0
    private val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            presses++
        }
    }

    private fun node(tag: Int) = ScreensShadowNode(context).apply { reactTag = tag }

    @Test
    fun beforeLayoutTheContainerOfTheNodesTagPerformsItsUpdate() {
        // Adding it to nativeModules is what lets getNativeModule find it.
        val uiManager = UIManagerModule(context).also { context.nativeModules += it }
        val container = ScreenContainer(app).apply { layout(0, 0, 100, 200) }
        val screen = View(app).also(container::addView)
        // Tag 7 is the container, and tag 8 is a view that is not a container.
        uiManager.nativeViewHierarchyManager.views += mapOf(7 to container, 8 to View(app))
        node(7).onBeforeLayout(NativeViewHierarchyOptimizer())
        node(8).onBeforeLayout(NativeViewHierarchyOptimizer())
        // addUIBlock posts to the main looper, so nothing is laid out until the looper idles.
        assertEquals(0, screen.width)
        shadowOf(getMainLooper()).idle()
        // The screen takes the container's 100 by 200 bounds.
        assertEquals(100, screen.width)
        assertEquals(200, screen.height)
    }

    @Test
    fun withoutAUIManagerNothingIsQueued() {
        node(7).onBeforeLayout(NativeViewHierarchyOptimizer())
        // With no UIManagerModule registered, no block is posted.
        assertTrue(shadowOf(getMainLooper()).isIdle)
    }

    @Test
    fun headerToolbarKeepsItsConfig() {
        val config = ScreenStackHeaderConfig(app)
        val toolbar: Toolbar = CustomToolbar(app, config)
        assertSame(config, (toolbar as CustomToolbar).config)
    }

    @Test
    fun backPressCallbackIsAddedOnceWhenEnabledAndRemoved() {
        // commitNow attaches the fragment at once, so it has an activity for the callback.
        val fragment = Fragment().also { activity.supportFragmentManager.beginTransaction().add(it, "s").commitNow() }
        val handler = FragmentBackPressOverrider(fragment, callback)
        handler.setOverrideBackAction(false)
        handler.maybeAddBackCallback()
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
        handler.setOverrideBackAction(true)
        handler.maybeAddBackCallback()
        // A second call adds nothing, so one back press counts only once.
        handler.maybeAddBackCallback()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, presses)
        handler.removeBackCallbackIfAdded()
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun withoutAnActivityNothingIsAddedYetItCountsAsAdded() {
        val fragment = Fragment()
        val handler = FragmentBackPressOverrider(fragment, callback)
        handler.maybeAddBackCallback()
        activity.supportFragmentManager.beginTransaction().add(fragment, "s").commitNow()
        // After attaching, the handler still adds nothing, because the first call already counted
        // as adding.
        handler.maybeAddBackCallback()
        assertFalse(activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun randomIntsStayInRangeAndAnEmptyRangeThrows() {
        val source: RandomSource = ThreadLocalRandomSource()
        // The upper bound is exclusive, so draws fall in -3..3.
        repeat(1000) { assertTrue(source.nextInt(-3, 4) in -3 until 4) }
        assertThrows(IllegalArgumentException::class.java) { source.nextInt(5, 5) }
        // impl exposes the calling thread's ThreadLocalRandom itself.
        assertSame(ThreadLocalRandom.current(), source.impl())
    }
}
