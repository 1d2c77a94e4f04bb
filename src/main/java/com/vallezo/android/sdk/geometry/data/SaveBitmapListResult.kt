/*
 * Reports a batch save by splitting slices into succeeded and failed lists.
 */
package com.vallezo.android.sdk.geometry.data

class SaveBitmapListResult(val successList: List<SliceInfo> = ArrayList(),
                           val failList: List<SliceInfo> = ArrayList()) {

    fun isSuccess(): Boolean {
        // An empty batch counts as failure, not success.
        return failList.isEmpty() && successList.isNotEmpty()
    }

    fun getDebugString(): String {
        return "successList = ${successList.size}, failList = ${failList.size}"
    }
}
