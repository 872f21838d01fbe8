package com.prilavik.one.utils

import android.os.Parcel

/** Reads a Boolean written by writeFromBoolean. */
fun Parcel.readAsBoolean(): Boolean = readInt() != 0

/** Writes a Boolean as an Int, 1 for true and 0 for false. */
fun Parcel.writeFromBoolean(value: Boolean) = writeInt(if (value) 1 else 0)
