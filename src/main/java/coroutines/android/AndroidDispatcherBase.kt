/*
 * Common sealed base for Android main-thread coroutine dispatchers that also support scheduled
 * delays.
 */
package coroutines.android

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

@OptIn(InternalCoroutinesApi::class)
internal sealed class AndroidDispatcherBase : MainCoroutineDispatcher(), Delay {}
