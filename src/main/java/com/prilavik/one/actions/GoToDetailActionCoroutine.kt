/*
 * Adds a fixed code to the given result and reports success.
 */
package com.prilavik.one.actions

internal suspend fun goToDetailActionCoroutine(result: ActionsDelegate.ActionResult): Actionable {
    result.addResult(750)
    return true
}
