package com.vallezo.android.sdk.utils

import com.alibaba.fastjson2.annotation.JSONType
import com.vallezo.android.sdk.deserializer.OptionsRepoDeserializer

/**
 * Shape options keyed by name, read from JSON of the form {"repo": {key: option, ...}}
 * through OptionsRepoDeserializer, e.g. JSON.parseObject(text, OptionsRepo::class.java).
 */
@JSONType(deserializer = OptionsRepoDeserializer::class)
class OptionsRepo {
    /**
     * Values may be null, as read from the JSON.
     */
    val repo: MutableMap<String, Any?> = LinkedHashMap()
}
