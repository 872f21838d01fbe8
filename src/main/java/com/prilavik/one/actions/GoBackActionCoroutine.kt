/*
 * Adds a fixed code to the given result and reports success.
 */
package com.prilavik.one.actions

internal suspend fun goBackActionCoroutine(result: ActionsDelegate.ActionResult): Actionable {
    result.addResult(658)
    return true
}
