package util.random

import java.util.Random

/** A source of random numbers. */
abstract class RandomSource {
    /** An int in [from, until). */
    abstract fun nextInt(from: Int, until: Int): Int

    abstract fun impl(): Random
}
