/*
 * Draws random numbers from the calling thread's own ThreadLocalRandom rather than from a shared
 * generator.
 */
package util.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource: RandomSource() {
    /**
     * from is inclusive and until is exclusive; ThreadLocalRandom throws IllegalArgumentException
     * when from is not below until.
     */
    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override fun impl(): Random {
        return ThreadLocalRandom.current()
    }
}
