/*
 * Turns a nullable Boolean into on/off or yes/no words, treating null as false.
 */
@file:JvmName("BooleanStrings")

package com.prilavik.one.utils

import org.apache.commons.lang3.BooleanUtils

fun Boolean?.toOnOffString(): String = BooleanUtils.toStringOnOff(this ?: false)

fun Boolean?.toYesNoString(): String = BooleanUtils.toStringYesNo(this ?: false)
