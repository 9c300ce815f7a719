/*
 * Declares a one-argument function type whose apply maps a P1 value to an R result.
 */
package app.function

/**
 * R apply(P1)
 */
interface UnaryFunction<P1, R> : Function<R> {
    fun apply(p1: P1): R
}
