/*
 * Wraps a block's outcome in a Result but rethrows cancellation, so it is never recorded as
 * failure.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException

internal inline fun <T> belvaLinRunCatching(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (cancellation: CancellationException) {
    throw cancellation
} catch (error: Throwable) {
    Result.failure(error)
}
