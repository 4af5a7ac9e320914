package ii

/** Kotlin's one-argument function type under this code's name. */
typealias l_2<P, R> = (P) -> R
