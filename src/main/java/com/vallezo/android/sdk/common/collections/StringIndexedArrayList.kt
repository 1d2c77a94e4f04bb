package com.vallezo.android.sdk.common.collections

/**
 * An ArrayList whose elements can be looked up by a string id taken from each element. The look-ups
 * scan the list, so they stay right after any change to it.
 */
class StringIndexedArrayList<T>(private val idOf: (T) -> String) : ArrayList<T>() {

    /**
     * The index of the first element with this id, or -1.
     */
    fun indexOfId(id: String): Int = indexOfFirst { idOf(it) == id }

    fun getWithId(id: String): T? = getOrNull(indexOfId(id))

    fun getIndexElementPairWithId(id: String): Pair<Int, T>? {
        val index = indexOfId(id)
        return if (index < 0) null else Pair(index, get(index))
    }
}
