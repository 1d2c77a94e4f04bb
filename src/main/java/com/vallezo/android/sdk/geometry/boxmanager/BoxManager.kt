/*
 * Keeps the state of a scrollable, zoomable layout of boxes: an id-indexed box list, the viewport
 * box, the rect bounding the boxes and a limit rect. Subclasses supply layout, scaling, scrolling
 * and visibility queries through the abstract members. This class adds shared helpers that route
 * scale changes through `initScale` or `setScale`, lookups that hand out copies, top and bottom
 * edge checks against `boundingRect`, and a debug dump. The companion holds fling and auto-scroll
 * velocity thresholds, scaled by screen density, plus one debug-log flag shared by every instance.
 */
package com.vallezo.android.sdk.geometry.boxmanager

import android.graphics.Matrix
import android.graphics.RectF
import com.vallezo.android.sdk.base.utils.Debug
import com.vallezo.android.sdk.base.utils.ResManager
import com.vallezo.android.sdk.common.collections.StringIndexedArrayList
import com.vallezo.android.sdk.data.Size
import com.vallezo.android.sdk.extension.clamp
import com.vallezo.android.sdk.extension.isNaN
import com.vallezo.android.sdk.extension.toSimpleNameString
import com.vallezo.android.sdk.geometry.data.BoxFlingArgs
import com.vallezo.android.sdk.geometry.data.BoxInfo
import com.vallezo.android.sdk.geometry.data.BoxManagerViewArgs
import com.vallezo.android.sdk.geometry.data.ScrollEdge
import com.vallezo.android.sdk.rx.RxScrollerArgs
import com.vallezo.android.sdk.utils.atLeast
import org.apache.commons.lang3.Range
import kotlin.math.abs

abstract class BoxManager {
    open var enableFreeMovePaper = FORCE_ENABLED_CONTINUOUS_SCROLL

    open var viewportLimitRect = RectF()
    var viewport = BoxInfo()
    var boundingRect = RectF()
    var firstVisibleIndex = 0
    var currentBoxId = ""
    var currentMinScale = 1f
    /**
     * Each box is indexed by its own `id`, which lets `getWithId` look boxes up by page id.
     */
    protected val boxIdIndexedList = StringIndexedArrayList<BoxInfo>({
        it.id
    })
    var gap: Float = 0f

    abstract fun isEnabledContinuousScroll(): Boolean

    abstract fun toBoxManagerViewArgs(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>): BoxManagerViewArgs

    abstract fun copyBoxList(): List<BoxInfo>

    abstract fun initScale(scale: Float)

    /**
     * Applies the requested scale first, then reads back the resulting display scale. If that
     * scale is out of range, it clamps it and turns it back into an actual scale by multiplying by
     * `currentMinScale`. For example, with range 1..4, `currentMinScale` 0.5 and display scale 6,
     * the clamp gives 4 and `initScale` runs again with 2.
     */
    fun initScaleWithinRange(actualScale: Float, displayScaleRange: Range<Float>) {
        initScale(actualScale)
        val displayScale = currentDisplayScale()
        if (!displayScaleRange.contains(displayScale)) {
            val newDisplayScale = displayScaleRange.clamp(displayScale)
            val newScale = newDisplayScale * currentMinScale
            initScale(newScale)
            log("initScaleWithinRange, actualScale = $actualScale, displayScale = $displayScale, newScale = $newScale, newDisplayScale = $newDisplayScale")
        }
    }

    abstract fun currentDisplayScale(): Float

    abstract fun indexOf(id: String): Int

    abstract fun convertToVisibleBoxList(list: List<BoxInfo>): List<BoxInfo>

    abstract fun updateCurrentMinScale(pageId: String = viewport.id)

    abstract fun updateDataAndApplyScale(boxList: List<BoxInfo>)

    abstract fun setData(boxList: List<BoxInfo>)

    abstract fun updateToVisibleBox(box: BoxInfo)

    abstract fun loadReboundMatrix(matrix: Matrix): Matrix

    abstract fun collectVisibleBoxList(viewArgs: BoxManagerViewArgs): List<BoxInfo>

    abstract fun collectIntersectsVisibleBoxList(documentRectF: RectF): List<BoxInfo>

    abstract fun updateViewportSize(size: Size, calculate: Boolean = true)

    fun scaleToViewportWithAspectScaleCheck(viewport: RectF) {
        // Uses the box at `firstVisibleIndex` and does nothing when that index is outside the
        // list.
        val box = boxIdIndexedList.getOrNull(firstVisibleIndex) ?: return
        box.scaleToViewportWithAspectScaleCheck(viewport)
        setScale(box.actualScale)
    }

    /**
     * Fits to the first box's original page rect and takes the larger of the two ratios, so the
     * page fills the viewport in both directions. A 1000x2000 viewport over a 500x500 page gives
     * ratios 2 and 4, so the scale is 4.
     */
    fun scaleToFull(viewport: RectF) {
        val pageInfo = boxIdIndexedList.firstOrNull() ?: return
        val pageRect = pageInfo.noteInfo?.originRectF ?: return
        val widthScale = viewport.width() / pageRect.width()
        val heightScale = viewport.height() / pageRect.height()
        val scale = maxOf(widthScale, heightScale)
        setScale(scale)
    }

    abstract fun setViewport(viewport: RectF): BoxManager

    abstract fun applyMatrix(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>)

    abstract fun pageCount(): Int

    abstract fun scrollTo(newX: Float, newY: Float): BoxManager

    abstract fun scrollBy(dx: Float, dy: Float): BoxManager

    abstract fun createRxScrollerArgs(args: BoxFlingArgs): RxScrollerArgs

    abstract fun alignCenter()

    abstract fun collectNextViewportVisibleBoxList(): List<BoxInfo>

    abstract fun collectPrevViewportVisibleBoxList(): List<BoxInfo>

    abstract fun visibleBoxes(): List<BoxInfo>

    abstract fun scrollTo(boxId: String, offsetX: Float = 0f, offsetY: Float = 0f): Boolean

    abstract fun setScale(scale: Float)

    open fun updatePagesBoundingRect() {}

    /**
     * True as soon as any one of the viewport, bounding rect or limit rect holds NaN.
     */
    fun isNaN() = viewport.isNaNBox() || boundingRect.isNaN() || viewportLimitRect.isNaN()

    /**
     * Hands back `copy()` of the stored entry rather than the entry itself, and null for an
     * unknown id.
     */
    fun findBoxInfoByPageId(pageId: String): BoxInfo? {
        return boxIdIndexedList.getWithId(pageId)?.copy()
    }

    fun findBoxInfoList(predicate: (BoxInfo) -> Boolean): List<BoxInfo> {
        return boxIdIndexedList.filter(predicate).map {
            it.copy()
        }.toList()
    }

    /**
     * Unlike the finders, this writes straight into the stored entry. It does nothing when the id
     * is unknown or the entry has no `extraInfo`.
     */
    fun updateBoxInfoContentPath(pageId: String, contentPath: String) {
        boxIdIndexedList.getWithId(pageId)?.extraInfo?.contentPath = contentPath
    }

    /**
     * The bounding rect is recomputed only after `firstVisibleIndex` is set. The base
     * `updatePagesBoundingRect` does nothing, so only overriding subclasses react.
     */
    fun initCurrentBoxId(boxId: String) {
        firstVisibleIndex = indexOf(boxId)
        updatePagesBoundingRect()
    }

    fun isFirstPosition(): Boolean = viewport.isAtEdge(ScrollEdge.TOP, boundingRect)

    fun isLastPosition(): Boolean = viewport.isAtEdge(ScrollEdge.BOTTOM, boundingRect)

    /**
     * Falls back to the first box when `currentBoxId` matches no entry, and returns null only when
     * the list is empty.
     */
    fun getCurrentOrFirstBoxInfo() = boxIdIndexedList.getWithId(currentBoxId) ?: boxIdIndexedList.firstOrNull()

    fun getDebugString(): String {
        val builder = StringBuilder()
                .append("${toSimpleNameString()}\n")
                .append("boxList.size = ${boxIdIndexedList.size}\n")
                .append("viewport.id = ${viewport.id}, rect = ${viewport.box}\n")
                .append("boundingRect = $boundingRect\n")
                .append("viewportLimitRect = $viewportLimitRect\n")
                .append("enableFreeMovePaper = $enableFreeMovePaper\n")
                .append("firstVisibleIndex = $firstVisibleIndex\n")
                .append("currentBoxId = $currentBoxId\n")
                .append("currentMinScale = $currentMinScale\n")
                .append("gap = $gap\n")
        builder.append("dump NAN boxList start:\n")
        // Only boxes holding NaN values are written out, each with its list index.
        boxIdIndexedList.forEachIndexed { index, boxInfo ->
            if (boxInfo.isNaNBox()) {
                builder.append("index = $index, ${boxInfo.debugString}\n")
            }
        }
        builder.append("dump NAN boxList finish:\n")
        return builder.toString()
    }

    companion object {
        const val FORCE_ENABLED_CONTINUOUS_SCROLL = false
        const val MIN_FLING_PAGE_VELOCITY = 400f
        const val MIN_AUTO_SCROLL_VELOCITY = 2000f
        const val VELOCITY_FACTOR = 3f
        // 惯性阻尼
        val reboundToCurrentBoxInfoFriction
            get() = 0.7f
        val autoScrollToNewBoxFriction
            get() = 0.5f

        /**
         * The velocity is three times the absolute distance, raised to at least
         * `minAutoScrollVelocity`. At density 2 the floor is 4000, so a distance of 500 gives
         * 1500, which is raised to 4000, while a distance of -2000 gives 6000.
         */
        fun getAutoScrollToNewBoxVelocityValue(distance: Float): Float {
            val value = abs(VELOCITY_FACTOR * distance)
            if (DEBUG_LOG) {
                Debug.d(toSimpleNameString(), "getAutoScrollToNewBoxVelocityValue = ${value}, distance = $distance")
            }
            // 结果不能小于 minAutoScrollVelocity
            return value.atLeast(minAutoScrollVelocity)
        }

        const val EXPANSION_OFFSET = 300f

        /**
         * Read on each access, so it follows the current `ResManager.density`.
         */
        val minFlingVelocity: Float
            get() = ResManager.density * MIN_FLING_PAGE_VELOCITY

        val minAutoScrollVelocity: Float
            get() = ResManager.density * MIN_AUTO_SCROLL_VELOCITY

        /**
         * Mutable and shared by all instances, so setting it turns logging on or off everywhere at
         * once.
         */
        var DEBUG_LOG = false
    }

    /**
     * Messages are tagged with the simple name of the concrete class and dropped unless
     * `DEBUG_LOG` is set.
     */
    fun log(msg: String) {
        if (!DEBUG_LOG) {
            return
        }
        Debug.d(toSimpleNameString(), msg)
    }
}
