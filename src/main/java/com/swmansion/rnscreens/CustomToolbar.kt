package com.swmansion.rnscreens

import android.content.Context
import androidx.appcompat.widget.Toolbar

/**
 * A plain Toolbar that also keeps the ScreenStackHeaderConfig it was built with in config.
 */
open class CustomToolbar(context: Context, val config: ScreenStackHeaderConfig) : Toolbar(context)
