/*
 * Lays out a list of boxes as one vertical column, each stacked under the previous one with a
 * scaled gap, and moves a viewport rectangle over that column. A scale change re-stacks every box,
 * then rebuilds the bounding rect, centers the boxes horizontally and derives the limit rect that
 * the viewport is clamped to. Every scroll goes through updateFirstVisiblePage, which clamps the
 * viewport and then finds the first box that verCheck reports as 0; visibleBoxes walks forward
 * from that index. Gesture matrices become a target scale and viewport origin, which are either
 * applied or used on a temporary viewport that is restored afterwards.
 */
package com.vallezo.android.sdk.geometry.boxmanager

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import com.vallezo.android.sdk.base.utils.Debug
import com.vallezo.android.sdk.data.Size
import com.vallezo.android.sdk.extension.mapSelfPoint
import com.vallezo.android.sdk.extension.getMatrixScaleX
import com.vallezo.android.sdk.extension.getMatrixScaleY
import com.vallezo.android.sdk.extension.getMatrixTransX
import com.vallezo.android.sdk.extension.getMatrixTransY
import com.vallezo.android.sdk.extension.getMatrixValue
import com.vallezo.android.sdk.extension.getScaleX
import com.vallezo.android.sdk.extension.toSimpleNameString
import com.vallezo.android.sdk.geometry.data.BoxFlingArgs
import com.vallezo.android.sdk.geometry.data.BoxInfo
import com.vallezo.android.sdk.geometry.data.BoxManagerViewArgs
import com.vallezo.android.sdk.geometry.extension.alignCenterHorizontal
import com.vallezo.android.sdk.geometry.extension.alignCenterHorizontalIf
import com.vallezo.android.sdk.geometry.extension.alignOrigin
import com.vallezo.android.sdk.geometry.extension.copy
import com.vallezo.android.sdk.geometry.extension.limit
import com.vallezo.android.sdk.geometry.extension.resize
import com.vallezo.android.sdk.geometry.extension.scaleRect
import com.vallezo.android.sdk.geometry.extension.topAlign
import com.vallezo.android.sdk.rx.RxScrollerArgs
import com.vallezo.android.sdk.utils.MathUtils
import kotlin.math.abs
import kotlin.math.roundToInt
import org.apache.commons.lang3.Range

/**
 *
 * Manager that handles vertical arrangement.
 *
 */
class VBoxContinuousManager : BoxManager() {

    /**
     * The gap grows with the zoom, so a gap of 8 at scale 1.5 gives 12.
     */
    private fun gapWithScale(): Float {
        return gap * viewport.actualScale
    }

    override fun setData(boxList: List<BoxInfo>) {
        boxIdIndexedList.clear()
        boxIdIndexedList.addAll(boxList)
    }

    /**
     * The order matters: the boxes must be re-stacked at the current scale before
     * updateFirstVisiblePage, because search compares the viewport against box positions.
     */
    override fun updateDataAndApplyScale(boxList: List<BoxInfo>) {
        setData(boxList)
        updateCurrentMinScale()
        initScale(viewport.actualScale)
        updateFirstVisiblePage()
    }

    override fun indexOf(id: String): Int {
        return boxIdIndexedList.indexOfId(id)
    }

    override fun setViewport(viewport: RectF): BoxManager {
        this.viewport.box.set(viewport)
        return this
    }

    /**
     * The limit rect is recomputed here because, with free movement, it is padded by the
     * viewport's own width and height.
     */
    override fun updateViewportSize(size: Size, calculate: Boolean) {
        viewport.box.resize(size)
        updateLimitRect()
        updateFirstVisiblePage()
    }

    /**
     * The viewport origin snaps to the box origin, and then the offset goes through scrollBy,
     * which clamps and searches again, so firstVisibleIndex can end up on another box. An unknown
     * id returns false and leaves the viewport untouched.
     */
    override fun scrollTo(boxId: String, offsetX: Float, offsetY: Float): Boolean {
        boxIdIndexedList.getIndexElementPairWithId(boxId)?.let { pair ->
            firstVisibleIndex = pair.first
            viewport.id = boxId
            viewport.box.alignOrigin(pair.second.box)
            scrollBy(offsetX, offsetY)
            return true
        }
        return false
    }

    override fun scrollTo(newX: Float, newY: Float): BoxManager {
        viewport.offsetTo(newX, newY)
        updateFirstVisiblePage()
        return this
    }

    override fun scrollBy(dx: Float, dy: Float): BoxManager {
        viewport.offset(dx, dy)
        updateFirstVisiblePage()
        return this
    }

    /**
     * Clamping comes first so that the search sees the final viewport position.
     */
    private fun updateFirstVisiblePage() {
        limitAndCenterHorizontal()
        search()
    }

    /**
     * Resets the index to -1 and returns the first box in list order whose verCheck is 0. If no
     * box matches, a viewport above the first box is top-aligned to it, and one whose bottom is
     * past the last box is moved to that bottom. Otherwise the index stays -1 and visibleBoxes
     * returns an empty list.
     */
    private fun search() {
        firstVisibleIndex = -1
        if (boxIdIndexedList.size <= 0) {
            return
        }
        val gapScale = gapWithScale()
        boxIdIndexedList.forEachIndexed { index, boxInfo ->
            if (boxInfo.verCheck(viewport, gapScale) == 0) {
                firstVisibleIndex = index
                viewport.id = boxInfo.id
                return
            }
        }
        boxIdIndexedList.first().let { first ->
            if (viewport.bottom() < first.top()) {
                firstVisibleIndex = 0
                viewport.id = first.id
                viewport.box.topAlign(first.box)
                return
            }
        }
        boxIdIndexedList.last().let { last ->
            if (viewport.bottom() > last.bottom()) {
                firstVisibleIndex = boxIdIndexedList.size - 1
                viewport.id = last.id
                viewport.moveToBottom(last.bottom())
                return
            }
        }
    }

    /**
     * The walk stops at the first box whose verCheck is not 0, which relies on onScaleChanged
     * keeping the boxes sorted top to bottom. Returned boxes are copies with their visible rect
     * set, so the stored list is never mutated. Among the boxes that intersect the viewport, the
     * one with the tallest visible part becomes currentBoxId and sets currentMinScale.
     */
    override fun visibleBoxes(): List<BoxInfo> {
        val list = mutableListOf<BoxInfo>()
        var start = firstVisibleIndex
        if (start < 0) {
            return list
        }
        val gapScale = gapWithScale()
        val lastVisibleRegion = RectF()
        for (index in start until boxIdIndexedList.size) {
            val box = boxIdIndexedList[index]
            if (box.verCheck(viewport, gapScale) != 0) {
                break
            }
            val resultBox = box.copy()
            resultBox.updateVisibleRect(viewport.box)
            if (box.intersect(viewport)) {
                list.add(resultBox)
                // A strictly greater height is required, so on a tie the earlier box stays
                // current.
                updateCurrentBoxInfo(resultBox, lastVisibleRegion) { current, lastRegion ->
                    current.height() > lastRegion.height()
                }
            }
        }
        return list
    }

    /**
     * State is snapshotted and restored in finally, so the manager is unchanged even if an
     * exception is thrown. For example, actual scale 2 and args scale 4 give a ratio of 0.5 for
     * scaleRect. The box layout stays at the old scale. After the restore, convertToVisibleBoxList
     * recomputes each visible rect against the restored viewport.
     */
    override fun collectVisibleBoxList(viewArgs: BoxManagerViewArgs): List<BoxInfo> {
        val prevViewport = viewport.copy()
        val firstIndex = firstVisibleIndex
        val boxId = currentBoxId
        val minScale = currentMinScale
        val visibleBoxList = mutableListOf<BoxInfo>()
        try {
            val scale = prevViewport.actualScale / viewArgs.scale
            viewport.box.offsetTo(viewArgs.viewportLeft, viewArgs.viewportTop)
            viewport.box.scaleRect(scale)
            updateFirstVisiblePage()
            visibleBoxList.addAll(visibleBoxes())
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            viewport = prevViewport
            firstVisibleIndex = firstIndex
            currentMinScale = minScale
            currentBoxId = boxId
        }
        return convertToVisibleBoxList(visibleBoxList)
    }

    override fun convertToVisibleBoxList(list: List<BoxInfo>): List<BoxInfo> {
        list.forEach { box ->
            updateToVisibleBox(box)
        }
        return list
    }

    override fun updateToVisibleBox(box: BoxInfo) {
        box.updateVisibleRect(viewport.box)
    }

    /**
     * Collects the first intersecting box and the consecutive boxes after it, stopping at the
     * first one that does not intersect. This is enough because the boxes are stacked vertically
     * in list order. Copies are returned, and the list is empty when nothing intersects.
     */
    override fun collectIntersectsVisibleBoxList(documentRectF: RectF): List<BoxInfo> {
        val visibleList = mutableListOf<BoxInfo>()
        boxIdIndexedList.indexOfFirst { box -> RectF.intersects(documentRectF, box.box) }.let { start ->
            if (start < 0) {
                return visibleList
            }
            for (index in start until boxIdIndexedList.size) {
                val box = boxIdIndexedList[index]
                if (!RectF.intersects(documentRectF, box.box)) {
                    break
                }
                val copy = box.copy()
                updateToVisibleBox(copy)
                visibleList.add(copy)
            }
        }
        return visibleList
    }

    /**
     * Uses the rect one viewport height below the current one.
     */
    override fun collectNextViewportVisibleBoxList(): List<BoxInfo> {
        var viewportRectF = viewport.box.copy()
        viewportRectF.offset(0f, viewportRectF.height())
        return collectIntersectsVisibleBoxList(viewportRectF)
    }

    /**
     * Uses the rect one viewport height above the current one.
     */
    override fun collectPrevViewportVisibleBoxList(): List<BoxInfo> {
        var viewportRectF = viewport.box.copy()
        viewportRectF.offset(0f, -viewportRectF.height())
        return collectIntersectsVisibleBoxList(viewportRectF)
    }

    override fun pageCount(): Int = boxIdIndexedList.size

    /**
     * The column is re-stacked only on a real change, whereas initScale always re-stacks.
     */
    override fun setScale(scale: Float) {
        if (viewport.actualScale != scale) {
            viewport.actualScale = scale
            onScaleChanged(scale)
        }
    }

    override fun initScale(scale: Float) {
        viewport.actualScale = scale
        onScaleChanged(scale)
    }

    /**
     * For example, actual scale 3 with a minimum of 1.5 gives a display scale of 2.
     */
    override fun currentDisplayScale(): Float {
        return viewport.actualScale / currentMinScale
    }

    /**
     * Widths and heights are rounded to whole pixels. The first box starts at y 0, and each later
     * box starts at the previous bottom plus the scaled gap. With heights 100 and 200 and a gap of
     * 10, the boxes span 0..100 and 110..310. Every box starts at x 0; centering happens in
     * updatePagesBoundingRect.
     */
    private fun onScaleChanged(scale: Float) {
        var offsetY = 0f
        val gapScale = gapWithScale()
        boxIdIndexedList.forEachIndexed { index, boxInfo ->
            // scale each box and stack it below the previous one
            boxInfo.scale = scale
            val right = boxInfo.width().roundToInt().toFloat()
            val bottom = boxInfo.height().roundToInt().toFloat()
            val myOffsetY = if (index > 0) offsetY + gapScale else 0f
            boxInfo.box.set(0f, myOffsetY, right, myOffsetY + bottom)
            offsetY = boxInfo.box.bottom
        }
        updatePagesBoundingRect()
    }

    /**
     * Boxes reporting NaN are left out of the union. Each is logged, but the NaN trace is printed
     * only for the first one in each call. Centering and the limit rect both depend on the
     * finished bounding rect.
     */
    override fun updatePagesBoundingRect() {
        boundingRect.setEmpty()
        var onceTraceLogPrint = true
        boxIdIndexedList.forEachIndexed { index, boxInfo ->
            if (boxInfo.isNaNBox()) {
                Debug.w(toSimpleNameString(),"updatePagesBoundingRect, find NANBox, index = $index, ${boxInfo.debugString}")
                if (onceTraceLogPrint) {
                    boxInfo.logNaNTrace()
                    onceTraceLogPrint = false
                }
            } else {
                if (boundingRect.isEmpty) {
                    boundingRect.set(boxInfo.box)
                } else {
                    boundingRect.union(boxInfo.box)
                }
            }
        }
        alignCenter(boxIdIndexedList, boundingRect)
        updateLimitRect()
    }

    /**
     * The axis with the larger velocity gets friction 1, and the other axis gets Float.MAX_VALUE.
     * With isRestoreScrollBegin set, the other axis starts from its scroll-begin coordinate. Equal
     * velocities take the vertical branch.
     */
    override fun createRxScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        val result = RxScrollerArgs()
        result.velocityX = args.velocityX
        result.velocityY = args.velocityY
        result.limitRect = viewportLimitRect.copy()
        when {
            abs(args.velocityX) > abs(args.velocityY) -> {
                result.startX = viewport.box.left
                result.startY = if (args.isRestoreScrollBegin) args.scrollBeginY else viewport.box.top
                result.frictionX = 1f
                result.frictionY = Float.MAX_VALUE
            }
            else -> {
                result.startX = if (args.isRestoreScrollBegin) args.scrollBeginX else viewport.box.left
                result.startY = viewport.box.top
                result.frictionX = Float.MAX_VALUE
                result.frictionY = 1f
            }
        }
        return result
    }

    /**
     * Maps the viewport through the matrix's scale and negated translation, clamps it into the
     * limit rect scaled the same way, and post-translates a copy of the matrix by the correction.
     * For example, a mapped left of -20 clamped to 0 gives a deltaX of 20 and a translation of
     * -20; the input matrix is unchanged.
     */
    override fun loadReboundMatrix(matrix: Matrix): Matrix {
        val limitRectF = viewportLimitRect.copy()
        val viewportRectF = viewport.box.copy()
        val boundingRect = boundingRect.copy()
        val matrixValues = FloatArray(9)
        matrix.getValues(matrixValues)
        val matrixScale = matrixValues[Matrix.MSCALE_X]
        var matrixTransX = -matrixValues[Matrix.MTRANS_X]
        var matrixTransY = -matrixValues[Matrix.MTRANS_Y]
        val left = viewportRectF.left * matrixScale + matrixTransX
        val top = viewportRectF.top * matrixScale + matrixTransY
        viewportRectF.offsetTo(left, top)
        limitRectF.scaleRect(matrixScale)
        boundingRect.scaleRect(matrixScale)
        viewportRectF.limit(limitRectF)
        if (!enableFreeMovePaper) {
            viewportRectF.alignCenterHorizontalIf(boundingRect)
        }
        val result = Matrix(matrix)
        val deltaX = viewportRectF.left - left
        val deltaY = viewportRectF.top - top
        result.postTranslate(-deltaX, -deltaY)
        return result
    }

    /**
     * The display scale is clamped to the range. For example, display 2 times gesture 3 is 6, and
     * a maximum of 4 gives 4 with clampRatio 4/6. The pre-scale shrinks the delta matrix to match,
     * and the target scale is 4 times currentMinScale.
     */
    override fun toBoxManagerViewArgs(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>): BoxManagerViewArgs {
        val matrixValue = gestureDeltaMatrix.getMatrixValue()
        val transX = -matrixValue.getMatrixTransX()
        val transY = -matrixValue.getMatrixTransY()
        val viewportDeltaMatrix = Matrix()
        viewportDeltaMatrix.setScale(matrixValue.getMatrixScaleX(), matrixValue.getMatrixScaleY())
        viewportDeltaMatrix.postTranslate(transX, transY)
        val deltaDisplayScale = viewportDeltaMatrix.getScaleX()
        val destDisplayScale = MathUtils.clamp(currentDisplayScale() * deltaDisplayScale, displayScaleRange.minimum, displayScaleRange.maximum)
        val destScale = destDisplayScale * currentMinScale
        val clampRatio = destDisplayScale / (currentDisplayScale() * deltaDisplayScale)
        viewportDeltaMatrix.preScale(clampRatio, clampRatio)
        val viewportRectF = viewport.box.copy()
        val pointF = PointF(viewportRectF.left, viewportRectF.top)
        // The viewport origin follows the delta matrix at the clamped scale, the one the boxes get.
        viewportDeltaMatrix.mapSelfPoint(pointF)
        return BoxManagerViewArgs(destScale, pointF.x, pointF.y)
    }

    /**
     * Without free movement, the limit equals the bounding rect. With it, negative insets first
     * grow the rect by one viewport size on every side, and then EXPANSION_OFFSET is applied.
     */
    private fun updateLimitRect() {
        viewportLimitRect = RectF(boundingRect)
        if (!enableFreeMovePaper) {
            return
        }
        // free Move Pages, set 300px inset
        viewportLimitRect.inset(-viewport.box.width(), -viewport.box.height())
        viewportLimitRect.inset(EXPANSION_OFFSET, EXPANSION_OFFSET)
    }

    override fun isEnabledContinuousScroll(): Boolean = true

    override fun alignCenter() {
        limitAndCenterHorizontal()
    }

    /**
     * The visible rect is clipped to the zero-origin viewport, and boxes that do not reach the
     * viewport are ignored. When accept passes, the box becomes current, the fitted scale of a
     * copy becomes currentMinScale, and lastVisibleRegion is updated for the next comparison.
     */
    private fun updateCurrentBoxInfo(resultBox: BoxInfo, lastVisibleRegion: RectF, accept: (RectF, RectF) -> Boolean) {
        val currentRegion = resultBox.visibleRect.copy()
        val viewportRect = viewport.toZeroOriginRoundRectF()
        if (!currentRegion.intersect(viewportRect)) {
            return
        }
        if (accept(currentRegion, lastVisibleRegion)) {
            currentBoxId = resultBox.id
            resultBox.copy().let {
                it.scaleToViewportWithAspectScaleCheck(viewportRect)
                currentMinScale = it.actualScale
            }
            lastVisibleRegion.set(currentRegion)
        }
    }

    override fun copyBoxList(): List<BoxInfo> {
        return boxIdIndexedList.map { it.copy() }.toMutableList()
    }

    /**
     * The scale is set before scrolling because re-stacking changes the bounding and limit rects
     * that scrollTo clamps against.
     */
    override fun applyMatrix(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>) {
        toBoxManagerViewArgs(gestureDeltaMatrix, displayScaleRange).let {
            setScale(it.scale)
            scrollTo(it.viewportLeft, it.viewportTop)
        }
    }

    /**
     * An unknown id falls back to the first box, and an empty list leaves the state as it is. A
     * copy is fitted, so the stored box keeps its scale.
     */
    override fun updateCurrentMinScale(pageId: String) {
        val element = boxIdIndexedList.getWithId(pageId) ?: boxIdIndexedList.firstOrNull() ?: return
        val viewportRectF = viewport.toZeroOriginRoundRectF()
        element.copy().let {
            it.scaleToViewportWithAspectScaleCheck(viewportRectF)
            currentMinScale = it.actualScale
            currentBoxId = it.id
        }
    }

    /**
     * The viewport is clamped first and is then centered horizontally on the bounding rect, unless
     * free movement is enabled.
     */
    private fun limitAndCenterHorizontal() {
        viewport.box.limit(viewportLimitRect)
        if (!enableFreeMovePaper) {
            viewport.box.alignCenterHorizontalIf(boundingRect)
        }
    }

    /**
     * Each box is centered horizontally within the bounding rect, and then its children's display
     * rects are refreshed to follow the move.
     */
    private fun alignCenter(boxInfoList: List<BoxInfo>, boundingRectF: RectF) {
        boxInfoList.forEach { boxInfo ->
            boxInfo.box.alignCenterHorizontal(boundingRectF)
            boxInfo.updateChildrenDisplayRectF()
        }
    }

}
