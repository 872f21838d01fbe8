package com.prilavik.one.profile.model

/**
 * What every profile shows in its header: name, description (HTML), banner and picture URLs.
 */
abstract class Profile(
    val name: String,
    val description: String?,
    val banner: String?,
    val image: String?
)
