/*
 * Single result with neither response nor data; since Result is covariant, Nothing lets it stand
 * for any Result type.
 */
package com.prilavik.one.http

object NothingResult : Result<Nothing>(null, null) {
}
