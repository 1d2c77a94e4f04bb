// Stand-in for ML Kit's DigitalInkRecognitionModel and its identifier (ML Kit digital ink is not
// served by any reachable registry). Rule: any language tag with a language part names a model
// (the tag is the model's name); a tag without one gives null.
package com.google.mlkit.vision.digitalink.recognition

import com.google.mlkit.common.model.RemoteModel
import java.util.Locale

class DigitalInkRecognitionModelIdentifier private constructor(val languageTag: String) {

    companion object {
        @JvmStatic
        fun fromLanguageTag(tag: String): DigitalInkRecognitionModelIdentifier? =
            if (Locale.forLanguageTag(tag).language.isEmpty()) null
            else DigitalInkRecognitionModelIdentifier(tag)
    }
}

class DigitalInkRecognitionModel private constructor(val modelIdentifier: DigitalInkRecognitionModelIdentifier) :
    RemoteModel(modelIdentifier.languageTag) {

    class Builder(private val identifier: DigitalInkRecognitionModelIdentifier) {
        fun build() = DigitalInkRecognitionModel(identifier)
    }

    companion object {
        @JvmStatic
        fun builder(identifier: DigitalInkRecognitionModelIdentifier) = Builder(identifier)
    }
}
