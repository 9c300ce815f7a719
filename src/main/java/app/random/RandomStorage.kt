package app.random

import java.util.Random

/** Keeps one java.util.Random per thread. */
class RandomStorage : ThreadLocal<Random>() {
    override fun initialValue() = Random()
}
