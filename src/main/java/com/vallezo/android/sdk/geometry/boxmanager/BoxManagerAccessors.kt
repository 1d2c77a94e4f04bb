package com.vallezo.android.sdk.geometry.boxmanager

import com.vallezo.android.sdk.geometry.data.BoxInfo

// The accessor-call forms that some box managers use for BoxManager's Kotlin properties.

/**
 * Puts back a whole viewport, id and scale included.
 */
fun BoxManager.setViewport(viewport: BoxInfo) {
    this.viewport = viewport
}

fun BoxManager.setCurrentMinScale(scale: Float) {
    currentMinScale = scale
}

fun BoxManager.setCurrentBoxId(boxId: String) {
    currentBoxId = boxId
}

fun autoScrollToNewBoxVelocityValue(distance: Float): Float = BoxManager.getAutoScrollToNewBoxVelocityValue(distance)
