package com.vallezo.android.sdk.geometry.data

/**
 * A target actual scale and the viewport origin in document coordinates at that scale.
 * Kept without setScale or scrollTo members, so that calls inside an apply block on it reach the
 * box manager.
 */
data class BoxManagerViewArgs(val scale: Float, val viewportLeft: Float, val viewportTop: Float)
