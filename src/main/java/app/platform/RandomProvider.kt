package app.platform

import app.random.PlatformRandom
import app.random.Random

/** Supplies the platform's default Random. */
object RandomProvider {
    val implementation = this

    fun defaultRandom(): Random = PlatformRandom()
}
