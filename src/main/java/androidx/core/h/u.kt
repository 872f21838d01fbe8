@file:JvmName("u")

package androidx.core.h

import android.view.View
import android.view.ViewGroup

/**
 * Returns the child view at [index], throwing if there is none.
 */
fun ViewGroup.a(index: Int): View {
    // getChildAt returns null for an index outside 0 until childCount, which is turned into an
    // exception naming both values.
    return getChildAt(index) ?: throw IndexOutOfBoundsException("Index: $index, Size: $childCount")
}

/**
 * Returns a mutable iterator over the child views.
 */
fun ViewGroup.a(): MutableIterator<View> {
    return object : MutableIterator<View> {
        private var index = 0

        override fun hasNext() = index < childCount

        /**
         * The index advances even when the lookup fails, so a null child throws rather than ending
         * iteration.
         */
        override fun next() = getChildAt(index++) ?: throw IndexOutOfBoundsException()

        override fun remove() {
            // Stepping back first removes the child just returned and keeps the next call on the
            // view that shifted into its place.
            removeViewAt(--index)
        }
    }
}

/**
 * Returns a sequence over the child views.
 */
fun ViewGroup.b(): Sequence<View> {
    return object : Sequence<View> {
        /**
         * Each iterator() call builds a fresh iterator, so the sequence can be walked more than
         * once.
         */
        override fun iterator(): Iterator<View> = this@b.a()
    }
}
