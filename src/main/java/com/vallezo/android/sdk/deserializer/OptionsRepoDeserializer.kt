/*
 * Builds an OptionsRepo from the object under the "repo" key. Each entry is copied into repo.repo.
 * A JSON object whose key has a class in ShapeOptionsConstant.optionsTypeMap is parsed into that
 * class; other values are stored as read. Input that is not an object, or that has no "repo",
 * gives an empty repo.
 */
package com.vallezo.android.sdk.deserializer

import com.alibaba.fastjson2.JSON
import com.alibaba.fastjson2.JSONException
import com.alibaba.fastjson2.JSONObject
import com.alibaba.fastjson2.JSONReader
import com.alibaba.fastjson2.reader.ObjectReader
import com.vallezo.android.sdk.utils.OptionsRepo
import com.vallezo.android.sdk.utils.ShapeOptionsConstant

import java.lang.reflect.Type

class OptionsRepoDeserializer : ObjectReader<OptionsRepo> {

    private fun putOption(repo: OptionsRepo, key: String, value: Any?) {
        val optionClass = ShapeOptionsConstant.optionsTypeMap[key]
        if (optionClass != null && value is JSONObject) {
            repo.repo[key] = JSON.parseObject(value.toJSONString(), optionClass)
        } else {
            repo.repo[key] = value
        }
    }

    override fun readObject(
        jsonReader: JSONReader,
        fieldType: Type?,
        fieldName: Any?,
        features: Long
    ): OptionsRepo {
        val repo = OptionsRepo()
        val jsonObject = jsonReader.readAny() as? JSONObject ?: return repo
        try {
            jsonObject.getJSONObject("repo")?.forEach { key, value ->
                putOption(repo, key, value)
            }
        } catch (e: JSONException) {
            // A JSONException is only printed, and entries stored before the failure stay in the
            // returned repo.
            e.printStackTrace()
        }
        return repo
    }

}
