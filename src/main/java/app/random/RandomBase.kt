package app.random

/** A Random that draws from a java.util.Random. */
abstract class RandomBase : Random() {
    abstract val random: java.util.Random

    override fun nextInt(): Int = random.nextInt()

    override fun nextInt(until: Int): Int = random.nextInt(until)
}
