package com.prilavik.one.media

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.FileNotFoundException

/*
 * Stand-in for the device's picture decoding in MediaStore.Images.Media.getBitmap, which Robolectric answers with
 * a blank bitmap named after the address: as on the phone, the picture is read through the content resolver and
 * decoded. Use with @Config(shadows = [DecodingImagesMedia::class]) and GraphicsMode NATIVE.
 */
@Implements(MediaStore.Images.Media::class)
class DecodingImagesMedia {
    companion object {
        /**
         * getBitmap is static on MediaStore.Images.Media, so the shadow must be static too. A
         * missing stream becomes FileNotFoundException instead of a null reaching the decoder;
         * bytes that do not decode give null.
         */
        @JvmStatic
        @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap? =
            (resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())).use { BitmapFactory.decodeStream(it) }
    }
}
