/*
 * Result of applying a token response: success, error message and status code.
 */
package com.prilavik.one.auth.dataaccess

data class TokenResponse(val success:Boolean, val message:String?, val statusCode:Int)
