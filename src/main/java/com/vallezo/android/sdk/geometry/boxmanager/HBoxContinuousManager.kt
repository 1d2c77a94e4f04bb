/*
 * Lays out a list of page boxes side by side in one horizontal row and moves a shared viewport
 * across them. onScaleChanged places each box left to right with a gap scaled by the viewport's
 * actual scale, then updatePagesBoundingRect unions the boxes, centres them vertically and
 * rebuilds the limit rect that clamps the viewport. Every scroll, resize or scale change ends in
 * updateFirstVisiblePage, which clamps the viewport and then searches for firstVisibleIndex.
 * visibleBoxes reads from that index, so the search must run first. Gesture matrices are turned
 * into a new scale and viewport origin, which are applied by setScale and then scrollTo.
 */
package com.vallezo.android.sdk.geometry.boxmanager

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

import com.vallezo.android.sdk.base.utils.Debug
import com.vallezo.android.sdk.data.Size
import com.vallezo.android.sdk.extension.toSimpleNameString
import com.vallezo.android.sdk.extension.getMatrixValue
import com.vallezo.android.sdk.extension.getMatrixTransX
import com.vallezo.android.sdk.extension.getMatrixTransY
import com.vallezo.android.sdk.extension.getMatrixScaleX
import com.vallezo.android.sdk.extension.getMatrixScaleY
import com.vallezo.android.sdk.extension.getScaleX
import com.vallezo.android.sdk.extension.mapSelfPoint
import com.vallezo.android.sdk.geometry.data.BoxFlingArgs
import com.vallezo.android.sdk.geometry.data.BoxInfo
import com.vallezo.android.sdk.geometry.data.BoxManagerViewArgs
import com.vallezo.android.sdk.geometry.extension.resize
import com.vallezo.android.sdk.geometry.extension.alignOrigin
import com.vallezo.android.sdk.geometry.extension.leftAlign
import com.vallezo.android.sdk.geometry.extension.moveToEnd
import com.vallezo.android.sdk.geometry.extension.copy
import com.vallezo.android.sdk.geometry.extension.scaleRect
import com.vallezo.android.sdk.geometry.extension.limit
import com.vallezo.android.sdk.geometry.extension.alignCenterVerticalIf
import com.vallezo.android.sdk.geometry.extension.alignCenterVertical
import com.vallezo.android.sdk.rx.RxScrollerArgs
import com.vallezo.android.sdk.utils.MathUtils

import org.apache.commons.lang3.Range
import kotlin.math.abs

class HBoxContinuousManager : BoxManager() {

    /**
     * Gap between neighbouring boxes in viewport units; for example, a gap of 10 at actual scale 2
     * gives 20.
     */
    private val gapWithScale: Float
        get() = gap * viewport.actualScale

    /**
     * Only replaces the list contents and does not move any box, so layout waits for a scale call
     * such as initScale.
     */
    override fun setData(boxList: List<BoxInfo>) {
        boxIdIndexedList.clear()
        boxIdIndexedList.addAll(boxList)
    }

    /**
     * The order matters: the min scale is computed from the new data, initScale lays the boxes out
     * at the current actual scale, and only then can the visible page be searched.
     */
    override fun updateDataAndApplyScale(boxList: List<BoxInfo>) {
        setData(boxList)
        updateCurrentMinScale()
        // init new doc's scale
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
     * The calculate flag is not read. The limit rect is rebuilt from the new viewport size before
     * the viewport is clamped and searched again.
     */
    override fun updateViewportSize(size: Size, calculate: Boolean) {
        viewport.box.resize(size)
        updateLimitRect()
        updateFirstVisiblePage()
    }

    /**
     * Jumps to the box's origin and then applies the offset. scrollBy clamps and searches again,
     * so the final firstVisibleIndex may differ from the box's index. Returns false without moving
     * when the id is unknown.
     */
    override fun scrollTo(boxId: String, offsetX: Float, offsetY: Float): Boolean {
        boxIdIndexedList.getIndexElementPairWithId(boxId)?.let {
            firstVisibleIndex = it.first
            viewport.id = boxId
            viewport.box.alignOrigin(it.second.box)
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
     * Clamping comes before the search so that the search sees the final viewport position.
     */
    private fun updateFirstVisiblePage() {
        limitAndCenterVertical()
        search()
    }

    /**
     * Sets firstVisibleIndex to the first box whose horCheck against the viewport and the scaled
     * gap returns 0, or leaves it at -1 when the list is empty.
     */
    private fun search() {
        firstVisibleIndex = -1
        if (boxIdIndexedList.size <= 0) {
            return
        }

        val gap = gapWithScale
        for (index in 0 until boxIdIndexedList.size) {
            val boxInfo = boxIdIndexedList[index]
            if (boxInfo.horCheck(viewport, gap) == 0) {
                firstVisibleIndex = index
                viewport.id = boxInfo.id
                return
            }
        }

        // When no box matched, a viewport wholly left of the first box snaps to that box, and one
        // past the last box's right edge is moved to the end of that box. If neither holds,
        // firstVisibleIndex stays -1.
        var box = boxIdIndexedList.first()
        if (viewport.right() < box.left()) {
            firstVisibleIndex = 0
            viewport.id = box.id
            viewport.box.leftAlign(box.box)
            return
        }
        box = boxIdIndexedList.last()
        if (viewport.right() > box.right()) {
            firstVisibleIndex = boxIdIndexedList.size - 1
            viewport.id = box.id
            viewport.box.moveToEnd(box.box, false)
            return
        }
    }

    /**
     * Walks forward from firstVisibleIndex while horCheck stays 0; an index of -1 yields an empty
     * list. Each copy gets its visible rect relative to the viewport. Among the boxes that
     * intersect the viewport, the one with the widest visible region becomes the current box.
     */
    override fun visibleBoxes(): List<BoxInfo> {
        val result = mutableListOf<BoxInfo>()
        if (firstVisibleIndex < 0) {
            return result
        }

        val gap = gapWithScale
        val lastVisibleRegion = RectF()
        for (i in firstVisibleIndex until boxIdIndexedList.size) {
            val box = boxIdIndexedList[i]
            if (box.horCheck(viewport, gap) != 0) {
                break
            }

            val resultBox = box.copy()
            resultBox.updateVisibleRect(viewport.box)
            if (box.intersect(viewport)) {
                result.add(resultBox)
                // Only a strictly greater width wins, so on a tie the earlier box stays current.
                updateCurrentBoxInfo(resultBox, lastVisibleRegion) { current, last ->
                    current.width() > last.width()
                }
            }
        }
        return result
    }

    /**
     * Temporarily moves and rescales the shared viewport to the requested view, collects the boxes
     * there, and restores the saved state in finally, so the manager's state is unchanged
     * afterwards even if collection throws. The final conversion runs after the restore, so the
     * visible rects are relative to the restored viewport.
     */
    override fun collectVisibleBoxList(viewArgs: BoxManagerViewArgs): List<BoxInfo> {
        val currentManagerViewport = viewport.copy()
        val currentManagerFirstVisibleIndex = firstVisibleIndex
        val currentManagerCurrentBoxId = currentBoxId
        val currentManagerCurrentMinScale = currentMinScale
        val visibleBoxList = mutableListOf<BoxInfo>()
        try {
            // Ratio of the current scale to the requested scale; for example, current 2 and
            // requested 4 give 0.5, which is passed to scaleRect on the viewport box.
            val deltaActualScale = currentManagerViewport.actualScale / viewArgs.scale
            viewport.box.offsetTo(viewArgs.viewportLeft, viewArgs.viewportTop)
            viewport.box.scaleRect(deltaActualScale)
            updateFirstVisiblePage()
            visibleBoxList.addAll(visibleBoxes())
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            viewport = currentManagerViewport
            firstVisibleIndex = currentManagerFirstVisibleIndex
            currentMinScale = currentManagerCurrentMinScale
            currentBoxId = currentManagerCurrentBoxId
        }
        return convertToVisibleBoxList(visibleBoxList)
    }

    override fun convertToVisibleBoxList(list: List<BoxInfo>): List<BoxInfo> {
        list.forEach { updateToVisibleBox(it) }
        return list
    }

    override fun updateToVisibleBox(box: BoxInfo) {
        box.updateVisibleRect(viewport.box)
    }

    /**
     * Boxes are laid out with increasing left edges, so the boxes that intersect a rect form one
     * run. The scan starts at the first hit and stops at the first miss. The returned boxes are
     * copies with visible rects computed against the current viewport.
     */
    override fun collectIntersectsVisibleBoxList(documentRectF: RectF): List<BoxInfo> {
        val result = mutableListOf<BoxInfo>()
        var startIndex = boxIdIndexedList.indexOfFirst { RectF.intersects(documentRectF, it.box) }
        if (startIndex < 0) {
            return result
        }
        while (startIndex < boxIdIndexedList.size) {
            val box = boxIdIndexedList[startIndex++]
            if (!RectF.intersects(documentRectF, box.box)) {
                break
            }
            val copy = box.copy()
            updateToVisibleBox(copy)
            result.add(copy)
        }
        return result
    }

    /**
     * Probes one viewport width to the right without moving the viewport.
     */
    override fun collectNextViewportVisibleBoxList(): List<BoxInfo> {
        val rect = viewport.box.copy().apply { offset(width(), 0f) }
        return collectIntersectsVisibleBoxList(rect)
    }

    override fun collectPrevViewportVisibleBoxList(): List<BoxInfo> {
        val rect = viewport.box.copy().apply { offset(-width(), 0f) }
        return collectIntersectsVisibleBoxList(rect)
    }

    override fun pageCount(): Int {
        return boxIdIndexedList.size
    }

    /**
     * Lays the boxes out again only when the scale actually differs, whereas initScale below
     * always does.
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
     * Zoom relative to the fit scale: an actual scale of 3 with a min scale of 1.5 gives 2.
     */
    override fun currentDisplayScale(): Float {
        return viewport.actualScale / currentMinScale
    }

    /**
     * Positions the boxes from x = 0. With widths 100 and 120 and a scaled gap of 20, the boxes
     * span 0..100 and 120..240. The running left edge is summed as a Double and each edge is
     * converted to Float only when stored. Vertical placement is left to alignCenter, which
     * updatePagesBoundingRect calls.
     */
    private fun onScaleChanged(scale: Float) {
        var left = 0.0
        val gap = gapWithScale.toDouble()
        boxIdIndexedList.forEachIndexed { index, it ->
            it.scale = scale
            val boxWidth = it.width()
            if (index > 0) {
                left += gap
            }
            val right = left + boxWidth
            it.box.left = left.toFloat()
            it.box.right = right.toFloat()
            left = right
        }
        updatePagesBoundingRect()
    }

    /**
     * Boxes flagged as NaN are left out of the union and warned about, and the NaN trace is logged
     * only for the first one. The union then drives vertical centring and the limit rect.
     */
    override fun updatePagesBoundingRect() {
        boundingRect.setEmpty()
        var needCustomDebugTrace = true
        boxIdIndexedList.forEachIndexed { index, it ->
            if (it.isNaNBox()) {
                Debug.w(this.toSimpleNameString(), "updatePagesBoundingRect, find NANBox, index = $index, ${it.debugString}")
                if (needCustomDebugTrace) {
                    it.logNaNTrace()
                    needCustomDebugTrace = false
                }
                return@forEachIndexed
            }
            if (boundingRect.isEmpty) {
                boundingRect.set(it.box)
            } else {
                boundingRect.union(it.box)
            }
        }
        alignCenter(boxIdIndexedList, boundingRect)
        updateLimitRect()
    }

    /**
     * The dominant velocity axis decides the fling: it gets friction 1 and the other axis gets
     * Float.MAX_VALUE. On the locked axis, the start is the scroll-begin value when
     * isRestoreScrollBegin is set.
     */
    override fun createRxScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        val result = RxScrollerArgs()
        result.velocityX = args.velocityX
        result.velocityY = args.velocityY
        result.limitRect = viewportLimitRect.copy()
        if (abs(args.velocityX) > abs(args.velocityY)) {
            result.startX = viewport.box.left
            result.startY = if (args.isRestoreScrollBegin) args.scrollBeginY else viewport.box.top
            result.frictionX = 1f
            result.frictionY = Float.MAX_VALUE
        } else {
            result.startX = if (args.isRestoreScrollBegin) args.scrollBeginX else viewport.box.left
            result.startY = viewport.box.top
            result.frictionX = Float.MAX_VALUE
            result.frictionY = 1f
        }
        return result
    }

    /**
     * Computes where the viewport would land under the gesture matrix and clamps that position to
     * the scaled limit rect, also centring it vertically unless free move is on. The matrix is
     * then post-translated by the difference. For example, a landing left edge of -50 with a limit
     * left of 0 gives deltaX 50 and a translation of -50, which moves the landing position to 0.
     */
    override fun loadReboundMatrix(matrix: Matrix): Matrix {
        val limitRect = viewportLimitRect.copy()
        val viewportRect = viewport.box.copy()
        val boundingRect = this.boundingRect.copy()

        val values = FloatArray(9)
        matrix.getValues(values)
        val deltaScale = values[Matrix.MSCALE_X]
        val offsetX = -values[Matrix.MTRANS_X]
        val offsetY = -values[Matrix.MTRANS_Y]
        val left = viewportRect.left * deltaScale + offsetX
        val top = viewportRect.top * deltaScale + offsetY
        viewportRect.offsetTo(left, top)
        limitRect.scaleRect(deltaScale)
        boundingRect.scaleRect(deltaScale)
        viewportRect.limit(limitRect)
        if (!enableFreeMovePaper) {
            viewportRect.alignCenterVerticalIf(boundingRect)
        }

        val reboundMatrix = Matrix(matrix)
        val deltaX = viewportRect.left - left
        val deltaY = viewportRect.top - top
        reboundMatrix.postTranslate(-deltaX, -deltaY)
        return reboundMatrix
    }

    /**
     * The gesture translation is negated to express it as viewport movement. The combined display
     * scale is clamped to the range; for example, display 2 times a gesture of 3 with a maximum of
     * 5 gives 5, and newScale multiplies that back by currentMinScale. The new origin is the
     * viewport's top-left corner mapped through the scale-then-translate matrix.
     */
    override fun toBoxManagerViewArgs(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>): BoxManagerViewArgs {
        val matrixValue = gestureDeltaMatrix.getMatrixValue()
        val offsetX = -matrixValue.getMatrixTransX()
        val offsetY = -matrixValue.getMatrixTransY()
        val viewportDeltaMatrix = Matrix()
        viewportDeltaMatrix.setScale(matrixValue.getMatrixScaleX(), matrixValue.getMatrixScaleY())
        viewportDeltaMatrix.postTranslate(offsetX, offsetY)
        val deltaScale = viewportDeltaMatrix.getScaleX()

        val newDisplayScale = MathUtils.clamp(currentDisplayScale() * deltaScale, displayScaleRange.minimum, displayScaleRange.maximum)
        val newScale = newDisplayScale * currentMinScale
        // The origin is mapped at the clamped scale, the one the boxes get.
        val clampRatio = newDisplayScale / (currentDisplayScale() * deltaScale)
        viewportDeltaMatrix.preScale(clampRatio, clampRatio)
        val viewportRect = viewport.box.copy()
        val pointF = PointF(viewportRect.left, viewportRect.top)
        viewportDeltaMatrix.mapSelfPoint(pointF)
        return BoxManagerViewArgs(newScale, pointF.x, pointF.y)
    }

    /**
     * Without free move, the viewport may only roam over the page bounds. With free move, the
     * bounds grow by a full viewport on each side and then shrink by 300. For example, with a
     * 1000-wide viewport the left limit ends up 700 left of the bounding rect.
     */
    private fun updateLimitRect() {
        viewportLimitRect = RectF(boundingRect)
        if (!enableFreeMovePaper) {
            return
        }
        viewportLimitRect.inset(-viewport.box.width(), -viewport.box.height())
        // shrink the extended limit by a fixed margin
        viewportLimitRect.inset(EXPANSION_OFFSET, EXPANSION_OFFSET)
    }

    override fun isEnabledContinuousScroll(): Boolean {
        return true
    }

    override fun alignCenter() {
        limitAndCenterVertical()
    }

    /**
     * The candidate region is clipped to the zero-origin viewport, and a box with no overlap is
     * ignored. The winner also sets currentMinScale to the actual scale of a copy fitted to the
     * viewport, so the fit scale follows the most visible page.
     */
    private fun updateCurrentBoxInfo(resultBox: BoxInfo, lastVisibleRegion: RectF, accept: (RectF, RectF) -> Boolean) {
        val visibleRegion = resultBox.visibleRect.copy()
        val viewportRect = viewport.toZeroOriginRoundRectF()
        if (!visibleRegion.intersect(viewportRect)) {
            return
        }
        if (accept(visibleRegion, lastVisibleRegion)) {
            currentBoxId = resultBox.id
            resultBox.copy().apply {
                scaleToViewportWithAspectScaleCheck(viewportRect)
            }.let {
                currentMinScale = it.actualScale
            }
            lastVisibleRegion.set(visibleRegion)
        }
    }

    override fun copyBoxList(): List<BoxInfo> {
        val result = mutableListOf<BoxInfo>()
        boxIdIndexedList.forEach { boxInfo ->
            result.add(boxInfo.copy())
        }
        return result
    }

    /**
     * Scale is applied first so the boxes are laid out again before the new origin is clamped and
     * searched.
     */
    override fun applyMatrix(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>) {
        val viewArgs = toBoxManagerViewArgs(gestureDeltaMatrix, displayScaleRange)
        setScale(viewArgs.scale)
        scrollTo(viewArgs.viewportLeft, viewArgs.viewportTop)
    }

    /**
     * Falls back to the first box when the id is unknown and does nothing on an empty list. The
     * fitting is done on a copy, so the listed box keeps its scale.
     */
    override fun updateCurrentMinScale(pageId: String) {
        val targetBoxInfo: BoxInfo = boxIdIndexedList.getWithId(pageId) ?: boxIdIndexedList.firstOrNull() ?: return
        val boxCopy = targetBoxInfo.copy()
        val viewportRect = viewport.toZeroOriginRoundRectF()
        boxCopy.scaleToViewportWithAspectScaleCheck(viewportRect)
        currentMinScale = boxCopy.actualScale
        currentBoxId = boxCopy.id
    }

    /**
     * Vertical centring runs after the clamp, and only when free move is off.
     */
    private fun limitAndCenterVertical() {
        viewport.box.limit(viewportLimitRect)
        if (!enableFreeMovePaper) {
            viewport.box.alignCenterVerticalIf(boundingRect)
        }
    }

    /**
     * Centres each box vertically in the bounding rect and then refreshes its children's display
     * rects.
     */
    private fun alignCenter(boxInfoList: List<BoxInfo>, boundingRectF: RectF) {
        boxInfoList.forEach {
            it.box.alignCenterVertical(boundingRectF)
            it.updateChildrenDisplayRectF()
        }
    }

}
