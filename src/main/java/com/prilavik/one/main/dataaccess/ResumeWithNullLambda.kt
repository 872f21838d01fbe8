package com.prilavik.one.main.dataaccess

import kotlin.coroutines.Continuation
import kotlin.Result

internal class ResumeWithNullLambda(
    private val continuation: Continuation<CardDefinition?>
) : () -> Unit {
    override operator fun invoke() {
        // Resumes the waiting caller with no definition; the caller must not be resumed again.
        continuation.resumeWith(Result.success(null))
    }
}
