/*
 * Builds the card sync query path, with its count read from an integer resource.
 */
package com.prilavik.one.main.dataaccess

import com.prilavik.one.R
import com.prilavik.one.PrilavikOne

val cardsCount = PrilavikOne.instance.resources.getInteger(R.integer.get_cards_count)

/**
 * The count is fixed once, when this file's values are first loaded.
 */
val cardsQuery = "cards/sync/?count=${cardsCount}&filter=tasks"
