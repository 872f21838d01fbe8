/*
 * Lets code name an ActionExecutor as ActionsContext; the two are one type.
 */
package com.prilavik.one.actions

typealias ActionsContext = ActionExecutor
