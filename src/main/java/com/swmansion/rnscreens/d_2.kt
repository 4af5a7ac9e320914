package com.swmansion.rnscreens

import android.content.Context
import androidx.appcompat.widget.Toolbar

/**
 * A plain Toolbar that also keeps the s_2 it was built with in config.
 */
open class d_2(context: Context, val config: s_2) : Toolbar(context)
