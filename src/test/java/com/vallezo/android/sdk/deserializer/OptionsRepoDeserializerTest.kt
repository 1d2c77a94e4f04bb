/*
 * Parses JSON into OptionsRepo with fastjson2 and checks how the repo map is read. The entries of
 * a "repo" object are kept in order, explicit nulls are kept, and other top-level keys are
 * ignored. A top-level array or a non-object "repo" gives an empty map.
 */
package com.vallezo.android.sdk.deserializer

import com.alibaba.fastjson2.JSON
import com.alibaba.fastjson2.JSONObject
import com.vallezo.android.sdk.utils.OptionsRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OptionsRepoDeserializerTest {

    @Test
    fun readsRepoEntriesOfAnObject() {
        val repo = JSON.parseObject("""{"repo":{"circle":{"width":3},"line":null},"x":1}""", OptionsRepo::class.java)
        // The keys come back in the order they appear in the JSON.
        assertEquals(listOf("circle", "line"), repo.repo.keys.toList())
        assertEquals(3, (repo.repo["circle"] as JSONObject).getIntValue("width"))
        // The explicit null keeps its key, with a null value.
        assertEquals(null, repo.repo["line"])
    }

    @Test
    fun givesAnEmptyRepoForNonObjects() {
        // Both a top-level array and a "repo" array give an empty map rather than an error.
        assertTrue(JSON.parseObject("[1,2]", OptionsRepo::class.java).repo.isEmpty())
        assertTrue(JSON.parseObject("""{"repo":[1]}""", OptionsRepo::class.java).repo.isEmpty())
    }
}
