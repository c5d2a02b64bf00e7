/*
 * Resumes a suspended coroutine when a Play Services task completes, passing its string result on
 * success and null on failure or cancellation.
 */
package com.example.data

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class ObterTokenFcmListener(
    private val continuation: Continuation<String?>,
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        continuation.resume(if (task.isSuccessful) task.result else null)
    }
}
