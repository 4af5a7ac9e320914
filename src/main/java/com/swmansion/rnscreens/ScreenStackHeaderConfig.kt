package com.swmansion.rnscreens

import android.content.Context
import android.view.View

/** The screen's header config view. */
open class ScreenStackHeaderConfig(context: Context) : View(context)
