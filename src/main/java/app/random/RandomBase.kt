package app.random

/** A Random that draws from a java.util.Random. */
abstract class RandomBase : Random() {
    abstract val random: java.util.Random

    override fun nextBits(): Int = random.nextInt()

    override fun nextIntBounded(until: Int): Int = random.nextInt(until)
}
