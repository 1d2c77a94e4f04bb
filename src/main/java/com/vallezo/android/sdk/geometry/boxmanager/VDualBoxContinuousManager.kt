/*
 * Lays out boxes two per row in one vertical column and keeps a viewport scrolling and zooming
 * over them. onScaleChanged scales every box and stacks the rows with a scaled gap.
 * updatePagesBoundingRect then centres the two columns and recomputes the limit rect that clamps
 * the viewport. Each scroll or scale change runs updateFirstVisiblePage, which clamps the viewport
 * and records the even index of the first row it overlaps. visibleBoxes starts from that index and
 * also refreshes currentMinScale and currentBoxId, which the display scale and the gesture mapping
 * read afterwards.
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
import com.vallezo.android.sdk.extension.verCheck
import com.vallezo.android.sdk.geometry.data.BoxFlingArgs
import com.vallezo.android.sdk.geometry.data.BoxInfo
import com.vallezo.android.sdk.geometry.data.BoxManagerViewArgs
import com.vallezo.android.sdk.geometry.extension.alignCenterHorizontalIf
import com.vallezo.android.sdk.geometry.extension.alignCenterVertical
import com.vallezo.android.sdk.geometry.extension.alignOrigin
import com.vallezo.android.sdk.geometry.extension.centerAlign
import com.vallezo.android.sdk.geometry.extension.copy
import com.vallezo.android.sdk.geometry.extension.leftAlign
import com.vallezo.android.sdk.geometry.extension.limit
import com.vallezo.android.sdk.geometry.extension.moveToEnd
import com.vallezo.android.sdk.geometry.extension.resize
import com.vallezo.android.sdk.geometry.extension.rightAlign
import com.vallezo.android.sdk.geometry.extension.scaleRect
import com.vallezo.android.sdk.geometry.extension.scaleToPageWithAspectScaleCheck
import com.vallezo.android.sdk.geometry.extension.topAlign
import com.vallezo.android.sdk.geometry.extension.unionOrCopy
import com.vallezo.android.sdk.rx.RxScrollerArgs
import com.vallezo.android.sdk.utils.MathUtils

import org.apache.commons.lang3.Range

import kotlin.math.abs
import kotlin.math.max

/**
 * Index i is the left box of a row and i + 1 the right one, so an odd count leaves the last row
 * with only a left box.
 */
class VDualBoxContinuousManager : BoxManager() {

    private val columnCount = 2
    /**
     * The gap between boxes in the current layout, in scaled units; per-row fit scales use the raw
     * gap instead.
     */
    private fun gapWithScale(): Float = gap * viewport.actualScale

    /**
     * Only replaces the list contents; boxes keep their old positions until a scale pass lays them
     * out.
     */
    override fun setData(boxList: List<BoxInfo>) {
        boxIdIndexedList.clear()
        boxIdIndexedList.addAll(boxList)
    }

    /**
     * Order matters: the fit scale is taken first, initScale then lays out the boxes and rebuilds
     * the limit rect, and only then can the viewport be clamped and the first row found.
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
     * The limit rect is rebuilt because, in free-move mode, it grows by the viewport's own width
     * and height.
     */
    override fun updateViewportSize(size: Size, calculate: Boolean) {
        viewport.box.resize(size)
        updateLimitRect()
        updateFirstVisiblePage()
    }

    /**
     * The index set here is only provisional, since scrollBy runs search, which overwrites it with
     * the first overlapping row.
     */
    override fun scrollTo(boxId: String, offsetX: Float, offsetY: Float): Boolean {
        val pair = boxIdIndexedList.getIndexElementPairWithId(boxId) ?: return false
        firstVisibleIndex = pair.first
        viewport.id = boxId
        viewport.box.alignOrigin(pair.second.box)
        scrollBy(offsetX, offsetY)
        return true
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
     * Clamping comes before the search so the row lookup sees the viewport where it will really be
     * drawn.
     */
    private fun updateFirstVisiblePage() {
        limitAndCenterHorizontal()
        search()
    }

    /**
     * Rows are checked top to bottom and the first with a verCheck result of 0 wins, so
     * firstVisibleIndex is always even or -1.
     */
    private fun search() {
        firstVisibleIndex = -1
        if (boxIdIndexedList.size <= 0) {
            return
        }
        val gap = gapWithScale()
        for (i in 0 until boxIdIndexedList.size step columnCount) {
            val firstBox = boxIdIndexedList[i]
            val secondBox = boxIdIndexedList.getOrNull(i + 1)
            val rowDisplayRectF = getRowDisplayRectF(firstBox, secondBox)
            val position = rowDisplayRectF.verCheck(viewport.box, gap)
            if (position == 0) {
                firstVisibleIndex = i
                viewport.id = firstBox.id
                return
            }
        }
        // No row intersects the viewport: snap to the first or the last row.
        val box = boxIdIndexedList.first()
        if (viewport.bottom() < box.top()) {
            firstVisibleIndex = 0
            viewport.id = box.id
            viewport.box.topAlign(box.box)
            return
        }
        // Index of the last row's left box. With 5 boxes, row = 4 / 2 = 2 and the index is 4; with
        // 4 boxes, row = 1 and the index is 2.
        val row = (boxIdIndexedList.size - 1) / columnCount
        val lastRowFirstIndex = columnCount * row
        val lastRowFirst = boxIdIndexedList[lastRowFirstIndex]
        val lastRowSecond = boxIdIndexedList.getOrNull(lastRowFirstIndex + 1)
        val lastRowRectF = getRowDisplayRectF(lastRowFirst, lastRowSecond)
        // If the viewport is neither above the first row nor below the last, firstVisibleIndex
        // stays -1 and visibleBoxes returns an empty list.
        if (viewport.bottom() > lastRowRectF.bottom) {
            firstVisibleIndex = lastRowFirstIndex
            viewport.id = lastRowFirst.id
            viewport.moveToBottom(lastRowRectF.bottom)
            return
        }
    }

    /**
     * Walks rows from the first visible one until a row's verCheck is nonzero. Only boxes that
     * intersect the viewport are returned, as copies with their visible rect set. currentMinScale
     * becomes the smallest row fit scale, or 1.0 when no row is visible.
     */
    override fun visibleBoxes(): List<BoxInfo> {
        val resultList = mutableListOf<BoxInfo>()
        if (firstVisibleIndex < 0) {
            return resultList
        }
        val gap = gapWithScale()
        // Holds the tallest visible row slice seen so far; it starts empty, so the first row that
        // shows at all becomes current.
        val lastVisibleRectF = RectF()
        val scaleList = mutableListOf<Float>()
        for (i in firstVisibleIndex until boxIdIndexedList.size step columnCount) {
            val firstBox = boxIdIndexedList[i]
            val secondBox = boxIdIndexedList.getOrNull(i + 1)
            val rowDisplayRectF = getRowDisplayRectF(firstBox, secondBox)
            val verCheck = rowDisplayRectF.verCheck(viewport.box, gap)
            if (verCheck != 0) {
                break
            }
            val rowList = mutableListOf<BoxInfo>()
            addVisibleBox(firstBox, rowList)
            secondBox?.apply {
                addVisibleBox(this, rowList)
            }
            scaleList.add(computeCurrentMinScale(firstBox, secondBox))
            updateCurrentBoxInfo(rowList, lastVisibleRectF)
            resultList.addAll(rowList)
        }
        currentMinScale = scaleList.minOrNull() ?: 1.0f
        return resultList
    }

    /**
     * Moves and resizes the viewport to the requested arguments, collects what would be visible,
     * then restores the viewport, index, min scale and current id. Errors are printed and
     * swallowed, so a failure returns whatever was gathered before it.
     */
    override fun collectVisibleBoxList(viewArgs: BoxManagerViewArgs): List<BoxInfo> {
        val backup = viewport.copy()
        val backupFirstVisiblePage = firstVisibleIndex
        val backupCurrentPageId = currentBoxId
        val backupMinScale = currentMinScale
        val visibleBoxList = mutableListOf<BoxInfo>()
        try {
            // The boxes keep their current scale, so the viewport is resized instead. For example,
            // actualScale 2 with a requested scale 4 gives a factor of 0.5.
            val scale = backup.actualScale / viewArgs.scale
            viewport.box.offsetTo(viewArgs.viewportLeft, viewArgs.viewportTop)
            viewport.box.scaleRect(scale)
            updateFirstVisiblePage()
            visibleBoxList.addAll(visibleBoxes())
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            viewport = backup
            firstVisibleIndex = backupFirstVisiblePage
            currentMinScale = backupMinScale
            currentBoxId = backupCurrentPageId
        }
        // This runs after the finally block, so visible rects are measured against the restored
        // viewport, not the trial one.
        return convertToVisibleBoxList(visibleBoxList)
    }

    override fun convertToVisibleBoxList(list: List<BoxInfo>): List<BoxInfo> {
        list.forEach {
            updateToVisibleBox(it)
        }
        return list
    }

    override fun updateToVisibleBox(box: BoxInfo) {
        box.updateVisibleRect(viewport.box)
    }

    /**
     * Finds the first box anywhere in the list that meets the rectangle, then walks pairs from
     * there. It stops at the first pair where neither box intersects, and returns copies with
     * visible rects set.
     */
    override fun collectIntersectsVisibleBoxList(documentRectF: RectF): MutableList<BoxInfo> {
        val resultList = mutableListOf<BoxInfo>()
        val firstIndex = boxIdIndexedList.indexOfFirst { RectF.intersects(documentRectF, it.box) }
        if (firstIndex < 0) {
            return resultList
        }
        for (i in firstIndex until boxIdIndexedList.size step columnCount) {
            val firstBox = boxIdIndexedList[i]
            val secondBox = boxIdIndexedList.getOrNull(i + 1)
            var intersects: Boolean = addIntersectBoxInfo(documentRectF, firstBox, resultList)
            if (secondBox != null) {
                // The second box is checked first so that it is added even when the first already
                // matched.
                intersects = addIntersectBoxInfo(documentRectF, secondBox, resultList) || intersects
            }
            if (!intersects) {
                break
            }
        }
        return resultList
    }

    private fun addVisibleBox(
        boxInfo: BoxInfo,
        boxList: MutableList<BoxInfo>
    ) {
        // The copy gets the visible rect, so the stored box is left untouched.
        val resultBox = boxInfo.copy()
        resultBox.updateVisibleRect(viewport.box)
        if (boxInfo.intersect(viewport)) {
            boxList.add(resultBox)
        }
    }

    override fun collectNextViewportVisibleBoxList(): MutableList<BoxInfo> {
        val nextViewport = viewport.box.copy().apply {
            // The next screen: the viewport is shifted down by exactly one viewport height.
            offset(0f, height())
        }
        return collectIntersectsVisibleBoxList(nextViewport)
    }

    override fun collectPrevViewportVisibleBoxList(): MutableList<BoxInfo> {
        val prevViewport = viewport.box.copy().apply {
            offset(0f, -height())
        }
        return collectIntersectsVisibleBoxList(prevViewport)
    }

    /**
     * Counts boxes, not rows.
     */
    override fun pageCount(): Int = boxIdIndexedList.size

    /**
     * Skips the layout pass when the scale is unchanged; initScale below always runs it.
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
     * Zoom relative to the fit scale. For example, actualScale 3 with currentMinScale 1.5 gives a
     * display scale of 2.
     */
    override fun currentDisplayScale(): Float = viewport.actualScale / currentMinScale

    /**
     * Stacks rows from y = 0, adding the scaled gap before every row but the first. With a scaled
     * gap of 10 and a first row 100 high, row 0 starts at 0 and row 1 at 100 + 10 = 110. rowHeight
     * comes from the pair's union taken before this pass moves them, and the right box is placed
     * after the left one and top-aligned to it.
     */
    private fun onScaleChanged(scale: Float) {
        var top = 0.0
        val gap = gapWithScale().toDouble()
        for (i in 0 until boxIdIndexedList.size step columnCount) {
            val left = boxIdIndexedList[i].apply {
                setScale(scale)
            }
            val right = boxIdIndexedList.getOrNull(i + 1)?.apply {
                setScale(scale)
            }
            val rowDisplayRectF = getRowDisplayRectF(left, right)
            val rowHeight = rowDisplayRectF.height().toDouble()
            val height = left.height().toDouble()
            top = if (i > 0) top + gap else top
            val bottom = top + height
            left.box.top = top.toFloat()
            left.box.bottom = bottom.toFloat()
            if (right != null) {
                right.box.moveToEnd(left.box, false, gapWithScale())
                right.box.topAlign(left.box)
            }
            top += rowHeight
        }
        updatePagesBoundingRect()
    }

    /**
     * Unions every box that is not NaN into boundingRect. Only the first NaN box logs a trace,
     * though each NaN box is warned about. The boxes are then centred, and centring widens
     * boundingRect itself before the limit rect is rebuilt from it.
     */
    override fun updatePagesBoundingRect() {
        boundingRect.setEmpty()
        var debugTrace = true
        boxIdIndexedList.forEachIndexed { index, boxInfo ->
            if (boxInfo.isNaNBox()){
                Debug.w(toSimpleNameString(), "updatePagesBoundingRect, find NANBox, index = $index, " + boxInfo.debugString)
                if (debugTrace) {
                    boxInfo.logNaNTrace()
                    debugTrace = false
                }
                return@forEachIndexed
            }
            if (boundingRect.isEmpty) {
                boundingRect.set(boxInfo.box)
            } else {
                boundingRect.union(boxInfo.box)
            }
        }
        boxIdIndexedList.alignCenter(boundingRect)
        updateLimitRect()
    }

    /**
     * The faster axis gets friction 1 and the other effectively cannot move; equal speeds count as
     * vertical. With isRestoreScrollBegin, the locked axis starts from where the scroll began.
     */
    override fun createRxScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        return RxScrollerArgs().apply {
            velocityX = args.velocityX
            velocityY = args.velocityY
            limitRect = viewportLimitRect.copy()
            if (abs(args.velocityX) > abs(args.velocityY)) {
                startX = viewport.box.left
                startY = if (args.isRestoreScrollBegin) args.scrollBeginY else viewport.box.top
                frictionX = 1.0f
                frictionY = Float.MAX_VALUE
            } else {
                startX = if (args.isRestoreScrollBegin) args.scrollBeginX else viewport.box.left
                startY = viewport.box.top
                frictionX = Float.MAX_VALUE
                frictionY = 1.0f
            }
        }
    }

    /**
     * Maps the viewport origin through the matrix, using its X scale for both axes and the negated
     * translation. It then clamps and centres the result in that scaled space and returns a copy
     * of the matrix post-translated by the correction. If the left edge moved from 100 to 110, the
     * copy gets postTranslate(-10, 0).
     */
    override fun loadReboundMatrix(matrix: Matrix): Matrix {
        val limitRect = viewportLimitRect.copy()
        val target = viewport.box.copy()
        val contentRectF = boundingRect.copy()
        val value = FloatArray(9)
        matrix.getValues(value)
        val scaleX = value[Matrix.MSCALE_X]
        val transX = -value[Matrix.MTRANS_X]
        val transY = -value[Matrix.MTRANS_Y]
        val left = target.left * scaleX + transX
        val top = target.top * scaleX + transY
        target.offsetTo(left, top)
        limitRect.scaleRect(scaleX)
        contentRectF.scaleRect(scaleX)
        target.limit(limitRect)
        if (!enableFreeMovePaper) {
            target.alignCenterHorizontalIf(contentRectF)
        }
        return Matrix(matrix).apply {
            postTranslate(-(target.left - left), -(target.top - top))
        }
    }

    /**
     * Clamps the zoom to the allowed display range. For example, display 2 and delta 1.5 give 3;
     * with a maximum of 2.5, the scale becomes 2.5 × currentMinScale.
     */
    override fun toBoxManagerViewArgs(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>): BoxManagerViewArgs {
        val matrixArray = gestureDeltaMatrix.getMatrixValue()
        val transX = -matrixArray.getMatrixTransX()
        val transY = -matrixArray.getMatrixTransY()
        val deltaMatrix = Matrix()
        deltaMatrix.setScale(matrixArray.getMatrixScaleX(), matrixArray.getMatrixScaleY())
        deltaMatrix.postTranslate(transX, transY)
        val deltaScale = deltaMatrix.getScaleX()
        val nextDisplayScale = MathUtils.clamp(
            currentDisplayScale() * deltaScale,
            displayScaleRange.minimum,
            displayScaleRange.maximum
        )
        val nextScale = nextDisplayScale * currentMinScale
        // The origin is mapped at the clamped scale, the one the boxes get.
        val clampRatio = nextDisplayScale / (currentDisplayScale() * deltaScale)
        deltaMatrix.preScale(clampRatio, clampRatio)
        val target = viewport.box.copy()
        val targetViewportLeftTopPoint = PointF(target.left, target.top)
        deltaMatrix.mapSelfPoint(targetViewportLeftTopPoint)
        return BoxManagerViewArgs(nextScale, targetViewportLeftTopPoint.x, targetViewportLeftTopPoint.y)
    }

    /**
     * Without free move the viewport is held inside boundingRect; with it, the rect grows by one
     * viewport size on each side and is then inset by EXPANSION_OFFSET.
     */
    private fun updateLimitRect() {
        viewportLimitRect = RectF(boundingRect)
        if (!enableFreeMovePaper) {
            return
        }
        viewportLimitRect.inset(-viewport.box.width(), -viewport.box.height())
        viewportLimitRect.inset(EXPANSION_OFFSET, EXPANSION_OFFSET)
    }

    override fun isEnabledContinuousScroll(): Boolean {
        return true
    }

    override fun alignCenter() {
        limitAndCenterHorizontal()
    }

    /**
     * Makes a row current only when its clipped visible height is strictly greater than the best
     * so far, so on a tie the upper row keeps the id.
     */
    private fun updateCurrentBoxInfo(resultList: MutableList<BoxInfo>, lastVisibleRegion: RectF) {
        if (resultList.isEmpty()) {
            return
        }
        val firstBox = resultList.first()
        val secondBox = resultList.getOrNull(1)
        val rowVisibleRectF = getRowVisibleRectF(firstBox, secondBox)
        // Visible rects are compared with the viewport placed at the origin.
        val viewport = viewport.toZeroOriginRoundRectF()
        if (!rowVisibleRectF.intersect(viewport)) {
            return
        }
        if (rowVisibleRectF.height() > lastVisibleRegion.height()) {
            currentBoxId = computeCurrentBox(firstBox, secondBox).id
            lastVisibleRegion.set(rowVisibleRectF)
        }
    }

    /**
     * Picks the box with the wider visible slice. The left box wins on ties and whenever the right
     * box is not visible.
     */
    private fun computeCurrentBox(first: BoxInfo, second: BoxInfo?): BoxInfo {
        if (second == null) {
            return first
        }
        val viewport: RectF = viewport.toZeroOriginRoundRectF()
        val secondVisibleRect: RectF = second.visibleRect.copy()
        if (!secondVisibleRect.intersect(viewport)) {
            return first
        }
        val firstVisibleRect: RectF = first.visibleRect.copy()
        firstVisibleRect.intersect(viewport)
        if (secondVisibleRect.width() > firstVisibleRect.width()) {
            return second
        }
        return first
    }

    override fun copyBoxList(): MutableList<BoxInfo> {
        return boxIdIndexedList.map { it.copy() }.toMutableList()
    }

    /**
     * Scale is applied first so that scrollTo clamps against the limit rect rebuilt for the new
     * layout.
     */
    override fun applyMatrix(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>) {
        val viewArgs = toBoxManagerViewArgs(gestureDeltaMatrix, displayScaleRange)
        setScale(viewArgs.scale)
        scrollTo(viewArgs.viewportLeft, viewArgs.viewportTop)
    }

    /**
     * Falls back to the first box when the id is unknown, and changes nothing when the list is
     * empty. A copy is fitted, so the real box keeps its scale.
     */
    override fun updateCurrentMinScale(pageId: String) {
        val targetBoxInfo = boxIdIndexedList.getWithId(pageId) ?: boxIdIndexedList.firstOrNull()
        if (targetBoxInfo == null) {
            return
        }
        val boxInfo = targetBoxInfo.copy()
        val viewport = viewport.toZeroOriginRoundRectF()
        boxInfo.scaleToViewportWithAspectScaleCheck(viewport)
        currentMinScale = boxInfo.actualScale
        currentBoxId = boxInfo.id
    }

    /**
     * Clamping runs first and centring second, so when free move is off, horizontal centring wins
     * over the clamp.
     */
    private fun limitAndCenterHorizontal() {
        viewport.box.limit(viewportLimitRect)
        if (!enableFreeMovePaper) {
            viewport.box.alignCenterHorizontalIf(boundingRect)
        }
    }

    /**
     * A single box is centred in the bounding rect. Otherwise the rect is widened to two of the
     * widest box plus the gap and split around the gap. With a widest box of 300 and a gap of 20,
     * the left column ends at left + 300 and the right column starts at left + 320. Each box is
     * then centred vertically on its row.
     */
    private fun MutableList<BoxInfo>.alignCenter(boundingRectF: RectF) {
        if (size == 1) {
            val box = this.first()
            box.box.centerAlign(boundingRectF)
            box.updateChildrenDisplayRectF()
            return
        }
        boundingRectF.expandBoundingRectF(this)
        val leftBoundingRectF = boundingRectF.copy().apply {
            right = left + width() / 2.0f - gapWithScale() / 2
        }
        val rightBoundingRectF = boundingRectF.copy().apply {
            left += width() / 2.0f + gapWithScale() / 2
        }
        val rowBoundingRectF = RectF()
        for (i in 0 until size step columnCount) {
            val left = this[i]
            left.box.rightAlign(leftBoundingRectF)
            rowBoundingRectF.set(left.box)
            val right = getOrNull(i + 1)
            if (right != null) {
                right.box.leftAlign(rightBoundingRectF)
                rowBoundingRectF.union(right.box)
                right.box.alignCenterVertical(rowBoundingRectF)
                right.updateChildrenDisplayRectF()
            }
            left.box.alignCenterVertical(rowBoundingRectF)
            left.updateChildrenDisplayRectF()
        }
    }

    private fun RectF.expandBoundingRectF(boxInfoList: MutableList<BoxInfo>) {
        var maxBoxWidth = 0f
        boxInfoList.forEach {
            maxBoxWidth = max(maxBoxWidth, it.box.width())
        }
        // Only the right edge moves, so the widened rect keeps its left edge.
        right = left + maxBoxWidth * 2 + gapWithScale()
    }

    /**
     * Fit scale for a row built from unscaled rects with margin, using the raw gap. For example,
     * widths 400 and 300 with gap 20 give 720 wide, and heights 500 and 600 give 600 high.
     */
    private fun computeCurrentMinScale(first: BoxInfo, second: BoxInfo?): Float {
        val rowRect = first.originRectFWithMargin.copy()
        if (second != null) {
            rowRect.right = rowRect.right + gap
            rowRect.right = rowRect.right + second.originRectFWithMargin.width()
            val height = max(rowRect.height(), second.originRectFWithMargin.height())
            rowRect.bottom = rowRect.top + height
        }
        return rowRect.scaleToPageWithAspectScaleCheck(viewport.toZeroOriginRoundRectF())
    }

    private fun getRowDisplayRectF(
        firstBox: BoxInfo,
        secondBox: BoxInfo?
    ): RectF {
        // A copy, so the union never changes the box itself.
        var rowDisplayRectF: RectF = firstBox.box.copy()
        if (secondBox != null) {
            rowDisplayRectF = rowDisplayRectF.unionOrCopy(secondBox.box)
        }
        return rowDisplayRectF
    }

    private fun getRowVisibleRectF(
        firstBox: BoxInfo,
        secondBox: BoxInfo?
    ): RectF {
        var rowVisibleRectF: RectF = firstBox.visibleRect.copy()
        if (secondBox != null) {
            rowVisibleRectF = rowVisibleRectF.unionOrCopy(secondBox.visibleRect)
        }
        return rowVisibleRectF
    }

    /**
     * Adds a copy with its visible rect set only when the box meets the rectangle, and reports
     * whether it did.
     */
    private fun addIntersectBoxInfo(
        documentRectF: RectF,
        firstBox: BoxInfo,
        list: MutableList<BoxInfo>
    ): Boolean {
        if (RectF.intersects(documentRectF, firstBox.box)) {
            val copy = firstBox.copy()
            updateToVisibleBox(copy)
            list.add(copy)
            return true
        }
        return false
    }

}
