package app.platform

import app.random.PlatformRandom
import app.random.Random2

/** Supplies the platform's default Random2. */
object RandomProvider {
    val implementation = this

    fun defaultRandom(): Random2 = PlatformRandom()
}
