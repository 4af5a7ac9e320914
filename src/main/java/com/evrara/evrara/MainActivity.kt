package com.evrara.evrara

import android.app.Activity

/** The activity the media notifications open. */
class MainActivity : Activity()
