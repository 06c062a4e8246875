/*
 * Suspends until a Play services Task completes, then resumes with its result or exception. A
 * completion that arrives after the coroutine is cancelled is ignored, and cancelling does not
 * cancel the Task. A failure with no exception becomes an IllegalStateException.
 */
package ru.cybetix.master.notifications

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal suspend fun <T> Task<T>.resultAwait(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener { finished ->
        if (!continuation.isActive) return@addOnCompleteListener
        if (finished.isSuccessful) continuation.resume(finished.result)
        else continuation.resumeWithException(finished.exception ?: IllegalStateException("Firebase unavailable"))
    }
}
