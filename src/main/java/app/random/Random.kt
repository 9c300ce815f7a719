package app.random

import app.platform.RandomProvider
import java.io.Serializable

public abstract class Random {
    public abstract fun nextInt(): Int
    public abstract fun nextInt(until: Int): Int

    /**
     * Lets Random itself serve as an instance. Every call forwards to the provider's default,
     * fetched once when the companion initialises.
     */
    companion object Default : Random(), Serializable {
        private val defaultImpl: Random = RandomProvider.implementation.defaultRandom()
        override fun nextInt(): Int = defaultImpl.nextInt()
        override fun nextInt(until: Int): Int = defaultImpl.nextInt(until)
    }
}
