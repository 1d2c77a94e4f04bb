package com.vallezo.android.sdk.utils

object ShapeOptionsConstant {

    /**
     * Option key to the class its JSON object is read into. No option class is defined in the
     * SDK, so every option is kept as read.
     */
    val optionsTypeMap: Map<String, Class<*>> = emptyMap()
}
