package ki

import java.util.Random

/** A source of random numbers. */
abstract class a_2 {
    /** An int in [from, until). */
    abstract fun e(from: Int, until: Int): Int

    abstract fun f(): Random
}
