/*
 * Declares a three-parameter function type extending Function<R>, with no members of its own.
 */
package app.function

interface TernaryFunction<P1, P2, P3, R> : Function<R>
