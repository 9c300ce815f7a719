/*
 * Supplies its java.util.Random from a RandomStorage on every read.
 */
package app.random

import java.util.Random

class PlatformRandom : RandomBase() {
    private val storage = RandomStorage()

    override val random: Random
        get() = storage.get()
}
