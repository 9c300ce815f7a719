package app.function

/**
 * R apply(P1, P2)
 */
interface BinaryFunction<P1, P2, R> : Function<R> {
    /**
     * Maps two arguments, P1 and P2, to a result of type R.
     */
    fun apply(p1: P1, p2: P2): R
}
