/*
 * Reports true for a null collection and for one holding no elements.
 */
package com.vallezo.android.sdk.utils

object CollectionUtils {
    fun isNullOrEmpty(collection: Collection<*>?): Boolean = collection == null || collection.isEmpty()
}
