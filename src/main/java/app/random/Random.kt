package app.random

import app.platform.RandomProvider
import java.io.Serializable

public abstract class Random {
    public abstract fun nextBits(): Int
    public abstract fun nextIntBounded(until: Int): Int

    /**
     * Lets Random itself serve as an instance. Every call forwards to the provider's default,
     * fetched once when the companion initialises.
     */
    companion object Default : Random(), Serializable {
        private val defaultImpl: Random = RandomProvider.implementation.defaultRandom()
        override fun nextBits(): Int = defaultImpl.nextBits()
        override fun nextIntBounded(until: Int): Int = defaultImpl.nextIntBounded(until)
    }
}
