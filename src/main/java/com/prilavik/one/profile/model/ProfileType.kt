package com.prilavik.one.profile.model

/**
 * The kind of profile a ProfileActivity shows; passed as the EXTRA_PROFILE_TYPE extra.
 */
enum class ProfileType {
    /**
     * USER goes with UserProfile and CHANNEL with ChannelProfile.
     */
    USER,
    CHANNEL
}
