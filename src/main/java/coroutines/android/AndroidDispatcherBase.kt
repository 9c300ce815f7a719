package coroutines.android

import p8.c2_2
import p8.s0_2

/**
 * Sealed, so every subclass must be declared in this module and package.
 */
internal sealed class AndroidDispatcherBase : c2_2(), s0_2 {}
