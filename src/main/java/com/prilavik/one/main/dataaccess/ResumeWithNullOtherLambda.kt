package com.prilavik.one.main.dataaccess

import kotlin.coroutines.Continuation
import kotlin.Result

internal class ResumeWithNullOtherLambda(
    private val continuation: Continuation<CardDefinition?>
) : () -> Unit {
    override operator fun invoke() {
        // Same as the other null resume: the caller receives no definition and is resumed once.
        continuation.resumeWith(Result.success(null))
    }
}
