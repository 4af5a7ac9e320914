package ai

/** Kotlin's Unit under this code's name. */
typealias s_2 = Unit
