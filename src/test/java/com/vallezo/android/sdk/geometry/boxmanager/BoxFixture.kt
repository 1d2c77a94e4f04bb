package com.vallezo.android.sdk.geometry.boxmanager

import android.graphics.Matrix
import android.graphics.RectF
import com.vallezo.android.sdk.geometry.data.BoxFlingArgs
import com.vallezo.android.sdk.geometry.data.BoxInfo
import org.apache.commons.lang3.Range
import org.junit.Assert.assertEquals

/** Pages p0, p1, ... of the given size at scale 1. */
fun pages(count: Int, width: Float, height: Float) = (0 until count).map { BoxInfo("p$it", RectF(0f, 0f, width, height)) }

/** Gives the manager a viewport at the origin and then the pages. */
fun <M : BoxManager> M.load(pages: List<BoxInfo>, width: Float, height: Float, gap: Float = 0f): M {
    this.gap = gap
    setViewport(RectF(0f, 0f, width, height))
    updateDataAndApplyScale(pages)
    return this
}

fun fling(vx: Float, vy: Float, beginId: String, beginX: Float = 0f, beginY: Float = 0f, restore: Boolean = false) =
        BoxFlingArgs(vx, vy, beginX, beginY, beginId, restore)

/** A pinch of the given scale about the view origin, then a pan. */
fun pinch(scale: Float, dx: Float = 0f, dy: Float = 0f) = Matrix().apply { setScale(scale, scale); postTranslate(dx, dy) }

val displayRange: Range<Float> = Range.of(1f, 4f)

fun rect(l: Float, t: Float, r: Float, b: Float) = RectF(l, t, r, b)

fun assertRect(expected: RectF, actual: RectF, message: String = "") {
    assertEquals("$message left", expected.left, actual.left, 0.01f)
    assertEquals("$message top", expected.top, actual.top, 0.01f)
    assertEquals("$message right", expected.right, actual.right, 0.01f)
    assertEquals("$message bottom", expected.bottom, actual.bottom, 0.01f)
}

fun List<BoxInfo>.ids() = map { it.id }
