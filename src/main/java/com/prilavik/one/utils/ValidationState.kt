package com.prilavik.one.utils

/*
 Contains the different validation states.
 */
enum class ValidationState {
    /**
     * Entry order defines each ordinal; reordering changes values().
     */
    Valid,
    Empty,
    Expired,
    Locked
}
