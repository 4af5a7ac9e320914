package util.random

import ki.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource: a_2() {
    override fun e(from: Int, until: Int): Int {
        // nextInt excludes until and throws IllegalArgumentException unless from is below until.
        val rnd = ThreadLocalRandom.current()
        return rnd.nextInt(from, until)
    }

    override fun f(): Random {
        return ThreadLocalRandom.current()
    }
}
