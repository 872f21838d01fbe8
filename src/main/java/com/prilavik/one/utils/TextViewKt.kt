/*
 * TextView extensions that apply a text appearance across API levels, then set line spacing and
 * typeface on top.
 */
package com.prilavik.one.utils

import android.graphics.Typeface
import android.os.Build
import android.widget.TextView
import com.prilavik.one.image.ImageUtils

 fun TextView.setTextAppearanceCompat(resId: Int){
    // The context-taking overload is used up to API 23; newer versions call the resource-only
    // overload.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
        setTextAppearance(context, resId)
    } else {
        setTextAppearance(resId)
    }
}

fun TextView.applyTextStyle(textStyle: Int, lineMultiplier: Int, font: Typeface){
    // The appearance is applied first so that the typeface set afterwards is the one that stays.
    setTextAppearanceCompat(textStyle)
    setLineSpacing(0f, ImageUtils.getFloatResource(lineMultiplier))
    typeface = font
}
