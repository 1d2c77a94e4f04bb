package com.vallezo.android.sdk.extension

/**
 * A new map with every key passed through key_fun and every value through value_fun, in the
 * original order. When two keys map to the same new key, the later entry wins.
 */
fun <K, V, K2, V2> Map<K, V>.mapKeyAndValue(key_fun: (K) -> K2, value_fun: (V) -> V2): Map<K2, V2> {
    val result = LinkedHashMap<K2, V2>(size)
    for ((key, value) in this) {
        result[key_fun(key)] = value_fun(value)
    }
    return result
}
