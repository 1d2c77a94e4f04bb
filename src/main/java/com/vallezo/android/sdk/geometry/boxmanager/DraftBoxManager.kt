/*
 * Lays out an unbounded grid of equally sized cells and builds each cell's BoxInfo through
 * boxInfoCreator the first time the viewport's top-left corner falls on that cell. Every scroll,
 * scale or resize takes the same path. It maps the viewport's left and top to a row and column
 * using the first cell's size times the current scale, ensures that cell exists, rebuilds the
 * bounding rect as the union of all cell boxes, and then limits the viewport to it. setData and
 * ensureBoxInfo fill both the table, keyed by row and column, and boxIdIndexedList. The
 * visible-box queries only read cells that already exist, return copies, and snap their rects edge
 * to edge.
 */
package com.vallezo.android.sdk.geometry.boxmanager

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

import com.vallezo.android.sdk.base.utils.Debug
import com.vallezo.android.sdk.base.utils.ResManager
import com.vallezo.android.sdk.data.Size
import com.vallezo.android.sdk.extension.area
import com.vallezo.android.sdk.extension.floor
import com.vallezo.android.sdk.extension.getMatrixScaleX
import com.vallezo.android.sdk.extension.getMatrixScaleY
import com.vallezo.android.sdk.extension.getMatrixTransX
import com.vallezo.android.sdk.extension.getMatrixTransY
import com.vallezo.android.sdk.extension.getMatrixValue
import com.vallezo.android.sdk.extension.getScaleX
import com.vallezo.android.sdk.extension.mapSelfPoint
import com.vallezo.android.sdk.extension.toSimpleNameString
import com.vallezo.android.sdk.geometry.data.BoxCellInfo
import com.vallezo.android.sdk.geometry.data.BoxFlingArgs
import com.vallezo.android.sdk.geometry.data.BoxInfo
import com.vallezo.android.sdk.geometry.data.BoxManagerViewArgs
import com.vallezo.android.sdk.geometry.extension.alignCenterIf
import com.vallezo.android.sdk.geometry.extension.alignOrigin
import com.vallezo.android.sdk.geometry.extension.copy
import com.vallezo.android.sdk.geometry.extension.limit
import com.vallezo.android.sdk.geometry.extension.resize
import com.vallezo.android.sdk.geometry.extension.scaleRect
import com.vallezo.android.sdk.rx.RxScrollerArgs
import com.vallezo.android.sdk.utils.MathUtils

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

import org.apache.commons.lang3.Range

/**
 * Row and column indices may be negative, because they come straight from dividing viewport
 * coordinates by the cell size.
 */
class DraftBoxManager(val boxInfoCreator: (BoxCellInfo) -> BoxInfo) : BoxManager() {

    /**
     * Lookup from (row, column) to box, used by the grid queries; boxIdIndexedList holds the same
     * boxes for lookups by id and by position.
     */
    val table: MutableMap<BoxCellInfo, BoxInfo> = mutableMapOf()

    /**
     * The setter discards every assignment, so this stays at plus and minus Int.MAX_VALUE on each
     * side. createRxScrollerArgs copies it as the fling limit.
     */
    override var viewportLimitRect: RectF = RectF(-Int.MAX_VALUE.toFloat(), -Int.MAX_VALUE.toFloat(), Int.MAX_VALUE.toFloat(), Int.MAX_VALUE.toFloat())
        set(_) {
        }

    private val comparator = Comparator<BoxInfo> { o1, o2 -> compareBoxInfo(o1, o2) }

    /**
     * Index math assumes every cell has the first cell's size. When no cell exists yet, the screen
     * rect is used instead.
     */
    private fun cellWidthWithScale() = firstCellOriginRect().width().toDouble() * viewport.actualScale
    private fun cellHeightWithScale() = firstCellOriginRect().height().toDouble() * viewport.actualScale

    private fun firstCellOriginRect() = boxIdIndexedList.firstOrNull()?.originRectF
        ?: ResManager.screenRectF

    /**
     * Rebuilds the displayed box from the cell's origin rect. It skips scaling at exactly 1.0, so
     * a box at scale 1 is the unscaled origin rect.
     */
    private fun updateBoxDisplay(boxInfo: BoxInfo) {
        boxInfo.cellOriginRectFCopy.also {
            if (boxInfo.actualScale != 1.0f) {
                it.scaleRect(boxInfo.actualScale)
            }
        }.apply {
            boxInfo.box = this
        }
    }

    /**
     * Keys are copies of each box's cell info. A later box with the same cell replaces the earlier
     * one in the table, while both stay in the list.
     */
    override fun setData(boxList: List<BoxInfo>) {
        boxIdIndexedList.clear()
        boxIdIndexedList.addAll(boxList)
        boxList.forEach {
            table[it.cellInfoCopy] = it
        }
    }

    /**
     * Order matters here. The data must be set before the minimum scale is measured, and initScale
     * rescales every box and rebuilds the bounds before the viewport is re-searched and limited.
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

    override fun updateViewportSize(size: Size, calculate: Boolean) {
        viewport.box.resize(size)
        updateFirstVisiblePage()
    }

    /**
     * Returns false without moving when the id is unknown. scrollBy re-runs the search, which
     * reassigns firstVisibleIndex and viewport.id from the cell under the offset viewport.
     */
    override fun scrollTo(boxId: String, offsetX: Float, offsetY: Float): Boolean {
        val indexElementPair = boxIdIndexedList.getIndexElementPairWithId(boxId) ?: return false
        firstVisibleIndex = indexElementPair.first
        viewport.id = boxId
        viewport.box.alignOrigin(indexElementPair.second.box)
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

    private fun updateFirstVisiblePage() {
        search()
        updatePagesBoundingRect()
        // Order matters: search finds, or makes, the cell at the unclamped position, and limiting
        // needs the bounding rect rebuilt with it.
        limitAndCenter()
    }

    private fun search() {
        // Reset first, so an empty list leaves index 0 and no new cell is created.
        firstVisibleIndex = 0
        if (boxIdIndexedList.size <= 0) {
            return
        }

        // Example: left 2159.9999 with a cell width of 1080 at scale 2 gives 0.99999995. That
        // rounds to 1.0, so the column is 1. Left -10 with width 1080 gives -0.009, so the column
        // is -1.
        val columnIndex = floor(viewport.box.left.div(cellWidthWithScale()).roundToNearest()).toInt()
        val rowIndex = floor(viewport.box.top.div(cellHeightWithScale()).roundToNearest()).toInt()

        // Creates the cell on demand, so scrolling into empty space grows the table, the list and
        // the bounding rect.
        val boxInfo = ensureBoxInfo(rowIndex, columnIndex)
        firstVisibleIndex = boxIdIndexedList.indexOfId(boxInfo.id)
        viewport.id = boxInfo.id
    }

    // Rounds to three decimals so tiny floating errors don't shift the cell index.
    private fun Double.roundToNearest(): Double {
        val precision = 1000.0
        // roundToInt throws on NaN, for example 0/0 when the cell size is zero. Ratios beyond
        // about 2147483 saturate at the Int range.
        return (this * precision).roundToInt().div(precision)
    }

    /**
     * Only cells that already exist are read; none is created here. Cells are visited row by row,
     * left to right, which is the order ensureNotContainBlankRectList relies on to chain rects.
     */
    override fun visibleBoxes(): List<BoxInfo> {
        val list = ArrayList<BoxInfo>()
        val startColumnIndex = floor(viewport.box.left.div(cellWidthWithScale()).roundToNearest()).toInt()
        val startRowIndex = floor(viewport.box.top.div(cellHeightWithScale()).roundToNearest()).toInt()
        // Example: with right 1080 and width 1080, ceil gives 1, so columns 0 until 1 cover
        // exactly one cell. The guard below keeps at least one column when the viewport has zero
        // width.
        var endColumnIndex = ceil(viewport.box.right.div(cellWidthWithScale()).roundToNearest()).toInt()
        if (endColumnIndex <= startColumnIndex) {
            endColumnIndex = startColumnIndex + 1
        }
        var endRowIndex = ceil(viewport.box.bottom.div(cellHeightWithScale()).roundToNearest()).toInt()
        if (endRowIndex <= startRowIndex) {
            endRowIndex = startRowIndex + 1
        }

        val lastVisibleRegion = RectF()
        val cellMap = mutableMapOf<String, BoxInfo>()
        (startRowIndex until endRowIndex).forEach { rowIndex ->
            (startColumnIndex until endColumnIndex).forEach { columnIndex ->
                val box = getBoxInfo(rowIndex, columnIndex) ?: return@forEach
                val cellKey = box.cellKey
                if (cellMap.containsKey(cellKey)) {
                    log("cell exist, $cellKey")
                    return@forEach
                }
                val resultBox = box.copy().apply {
                    updateVisibleRect(viewport.box)
                }
                // The copy keeps its visible rect even when the original fails the intersection
                // test. In that case it is simply not added.
                if (!box.intersect(viewport)) {
                    return@forEach
                }
                list.add(resultBox)
                cellMap[cellKey] = resultBox
                // The box whose clipped visible area is largest becomes the current box.
                // lastVisibleRegion starts empty with area 0, so the first box that intersects
                // with any area wins.
                updateCurrentBoxInfo(resultBox, lastVisibleRegion) { current, last ->
                    current.area() > last.area()
                }
            }
        }
        ensureNotContainBlankRectList(list)
        return list
    }

    private fun limitAndCenter() {
        // The viewport is first kept inside the union of all cell boxes. Then, unless free
        // movement is on, alignCenterIf is applied against the same bounds.
        viewport.box.limit(boundingRect)
        if (!enableFreeMovePaper) {
            viewport.box.alignCenterIf(boundingRect)
        }
    }

    /**
     * Runs a trial layout at the requested position and scale, then restores the viewport, first
     * index, minimum scale and current id. Cells created during the trial, and the bounding rect
     * grown for them, stay in place.
     */
    override fun collectVisibleBoxList(viewArgs: BoxManagerViewArgs): List<BoxInfo> {
        val viewportSnapshot = viewport.copy()
        val firstVisibleIndex = firstVisibleIndex
        val currentBoxId = currentBoxId
        val currentMinScale = currentMinScale
        val visibleBoxList: MutableList<BoxInfo> = mutableListOf()
        try {
            // Example: an actual scale of 2 with a requested scale of 4 gives 0.5, so the viewport
            // rect is scaled by one half instead of rescaling every cell.
            val deltaActualScale = viewportSnapshot.actualScale / viewArgs.scale
            viewport.box.offsetTo(viewArgs.viewportLeft, viewArgs.viewportTop)
            viewport.box.scaleRect(deltaActualScale)
            updateFirstVisiblePage()
            visibleBoxList.addAll(visibleBoxes())
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            viewport = viewportSnapshot
            this.firstVisibleIndex = firstVisibleIndex
            this.currentMinScale = currentMinScale
            this.currentBoxId = currentBoxId
        }
        // This runs after the restore, so visible rects are measured against the restored
        // viewport.
        return convertToVisibleBoxList(visibleBoxList)
    }

    override fun convertToVisibleBoxList(list: List<BoxInfo>): List<BoxInfo> {
        // Sorting by row, then by column, is required before snapping, since each rect is chained
        // to the entry before it.
        return list.sortedWith(comparator).onEach {
            it.updateVisibleRect(viewport.box)
        }.apply { ensureNotContainBlankRectList(this) }
    }

    override fun updateToVisibleBox(box: BoxInfo) {
        box.updateVisibleRect(viewport.box)
    }

    /**
     * Unlike visibleBoxes, this does no intersection test and does not change the current box.
     * Visible rects are still relative to the live viewport, not to documentRectF.
     */
    override fun collectIntersectsVisibleBoxList(documentRectF: RectF): List<BoxInfo> {
        val list = ArrayList<BoxInfo>()
        val startColumnIndex = floor(documentRectF.left.div(cellWidthWithScale()).roundToNearest()).toInt()
        val startRowIndex = floor(documentRectF.top.div(cellHeightWithScale()).roundToNearest()).toInt()
        var endColumnIndex = ceil(documentRectF.right.div(cellWidthWithScale()).roundToNearest()).toInt()
        if (endColumnIndex <= startColumnIndex) {
            endColumnIndex = startColumnIndex + 1
        }
        var endRowIndex = ceil(documentRectF.bottom.div(cellHeightWithScale()).roundToNearest()).toInt()
        if (endRowIndex <= startRowIndex) {
            endRowIndex = startRowIndex + 1
        }

        val cellMap = mutableMapOf<String, BoxInfo>()
        (startRowIndex until endRowIndex).forEach { rowIndex ->
            (startColumnIndex until endColumnIndex).forEach { columnIndex ->
                val box = getBoxInfo(rowIndex, columnIndex) ?: return@forEach
                val cellKey = box.cellKey
                if (cellMap.containsKey(cellKey)) {
                    log("cell exist, $cellKey")
                    return@forEach
                }
                val resultBox = box.copy().apply {
                    updateVisibleRect(viewport.box)
                }
                list.add(resultBox)
                cellMap[cellKey] = resultBox
            }
        }
        ensureNotContainBlankRectList(list)
        return list
    }

    // Snaps each visible rect to whole pixels and chains it to the previous one so neighbouring cells leave no gaps.
    private fun ensureNotContainBlankRectList(list: List<BoxInfo>) {
        list.forEachIndexed { index, boxInfo ->
            val left = boxInfo.visibleRect.left.floor()
            val top = boxInfo.visibleRect.top.floor()
            // The width and height are truncated to whole pixels.
            boxInfo.visibleRect.set(left, top, boxInfo.width().toInt() + left, boxInfo.height().toInt() + top)
            list.getOrNull(index - 1)?.let {
                // Example: if the previous cell in the same row ends at 540 and this one's floored
                // left is 539, it moves to 540. A new row keeps its own left and starts at the
                // previous rect's bottom.
                if (boxInfo.rowIndex() == it.rowIndex()) {
                    boxInfo.visibleRect.offsetTo(it.visibleRect.right, it.visibleRect.top)
                } else {
                    boxInfo.visibleRect.offsetTo(left, it.visibleRect.bottom)
                }
            }
            // Content and note share a copy of the snapped rect, so later edits to one do not move
            // the cell.
            boxInfo.contentInfo?.visibleRect = boxInfo.visibleRect.copy()
            boxInfo.noteInfo?.visibleRect = boxInfo.visibleRect.copy()
        }
    }

    private fun ensureBoxInfo(rowIndex: Int, columnIndex: Int): BoxInfo {
        val cellInfo = BoxCellInfo(rowIndex, columnIndex)
        // Runs the creator only for a missing key. The new box is appended to the list, scaled to
        // the current viewport scale, and merged into the bounding rect.
        return table.computeIfAbsent(cellInfo) {
            boxInfoCreator(cellInfo).also {
                boxIdIndexedList.add(it)
                updateCellScale(it, viewport.actualScale)
                boundingRect.union(it.box)
            }
        }
    }

    private fun getBoxInfo(rowIndex: Int, columnIndex: Int): BoxInfo? {
        val cellInfo = BoxCellInfo(rowIndex, columnIndex)
        return table[cellInfo]
    }

    override fun collectNextViewportVisibleBoxList(): List<BoxInfo> {
        // A rect one viewport height below the current one, with the same width and left.
        return viewport.box.copy().apply { offset(0f, height()) }.let {
            collectIntersectsVisibleBoxList(it)
        }
    }

    override fun collectPrevViewportVisibleBoxList(): List<BoxInfo> {
        return viewport.box.copy().apply { offset(0f, -height()) }.let {
            collectIntersectsVisibleBoxList(it)
        }
    }

    /**
     * Counts the boxes created so far, so this grows as scrolling reaches new cells.
     */
    override fun pageCount(): Int {
        return boxIdIndexedList.size
    }

    /**
     * The equality guard skips rescaling all boxes. Use initScale to force it, as
     * updateDataAndApplyScale does.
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

    override fun currentDisplayScale(): Float {
        // Example: an actual scale of 3 with a minimum scale of 1.5 gives a display scale of 2.
        return viewport.actualScale / currentMinScale
    }

    private fun onScaleChanged(scale: Float) {
        boxIdIndexedList.forEach {
            updateCellScale(it, scale)
        }
        updatePagesBoundingRect()
    }

    private fun updateCellScale(boxInfo: BoxInfo, scale: Float) {
        boxInfo.actualScale = scale
        updateBoxDisplay(boxInfo)
        boxInfo.updateChildrenDisplayRectF()
    }

    override fun updatePagesBoundingRect() {
        boundingRect.setEmpty()
        var debugTrace = true
        boxIdIndexedList.forEachIndexed { index, boxInfo ->
            if (boxInfo.isNaNBox()) {
                Debug.w(toSimpleNameString(), "updatePagesBoundingRect, find NANBox, index = $index, ${boxInfo.debugString}")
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
    }

    override fun createRxScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        val scrollerArgs = RxScrollerArgs()
        scrollerArgs.velocityX = args.velocityX
        scrollerArgs.velocityY = args.velocityY
        scrollerArgs.limitRect = viewportLimitRect.copy()
        // The dominant axis keeps friction 1, while the other gets Float.MAX_VALUE so it barely
        // moves. Ties go to the vertical branch. Example: velocities (-800, 300) fling
        // horizontally and may restore the starting Y.
        if (abs(args.velocityX) > abs(args.velocityY)) {
            scrollerArgs.startX = viewport.box.left
            scrollerArgs.startY = if (args.isRestoreScrollBegin) args.scrollBeginY else viewport.box.top
            scrollerArgs.frictionX = 1f
            scrollerArgs.frictionY = Float.MAX_VALUE
        } else {
            scrollerArgs.startX = if (args.isRestoreScrollBegin) args.scrollBeginX else viewport.box.left
            scrollerArgs.startY = viewport.box.top
            scrollerArgs.frictionX = Float.MAX_VALUE
            scrollerArgs.frictionY = 1f
        }
        return scrollerArgs
    }

    override fun loadReboundMatrix(matrix: Matrix): Matrix {
        return matrix
    }

    override fun toBoxManagerViewArgs(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>): BoxManagerViewArgs {
        val matrixValue = gestureDeltaMatrix.getMatrixValue()
        // The gesture translation is negated, because moving the content one way moves the
        // viewport the other way.
        val offsetX = -matrixValue.getMatrixTransX()
        val offsetY = -matrixValue.getMatrixTransY()
        val viewportDeltaMatrix = Matrix().apply {
            setScale(matrixValue.getMatrixScaleX(), matrixValue.getMatrixScaleY())
            postTranslate(offsetX, offsetY)
        }
        val deltaScale = viewportDeltaMatrix.getScaleX()
        // Example: a display scale of 1 with a delta of 5 and a range maximum of 3 gives 3. The
        // clamp ratio is then 0.6, so the matrix ends up scaling by 3.
        val newDisplayScale = MathUtils.clamp(currentDisplayScale() * deltaScale, displayScaleRange.minimum, displayScaleRange.maximum)
        val newScale = newDisplayScale * currentMinScale
        // The origin is mapped at the clamped scale, the one the cells get.
        val clampRatio = newDisplayScale / (currentDisplayScale() * deltaScale)
        viewportDeltaMatrix.preScale(clampRatio, clampRatio)
        val viewport = viewport.box.copy()
        val pointF = PointF(viewport.left, viewport.top)
        // The viewport's top-left corner, mapped through the adjusted matrix, becomes the new
        // origin.
        viewportDeltaMatrix.mapSelfPoint(pointF)
        return BoxManagerViewArgs(newScale, pointF.x, pointF.y)
    }

    override fun isEnabledContinuousScroll(): Boolean {
        return true
    }

    private fun updateCurrentBoxInfo(resultBox: BoxInfo, lastVisibleRegion: RectF, accept: (RectF, RectF) -> Boolean) {
        val visibleRegion = resultBox.visibleRect.copy()
        val viewport = this.viewport.toZeroOriginRoundRectF()
        // RectF.intersect shrinks visibleRegion to the overlap, so the areas compared below count
        // only the part inside the viewport.
        if (!visibleRegion.intersect(viewport)) {
            return
        }
        if (accept(visibleRegion, lastVisibleRegion)) {
            currentBoxId = resultBox.id
            val copy = resultBox.copy()
            // The minimum scale is the scale at which a copy of this box fits the viewport. The
            // live box is left untouched.
            copy.scaleToViewportWithAspectScaleCheck(viewport)
            currentMinScale = copy.actualScale
            lastVisibleRegion.set(visibleRegion)
        }
    }

    override fun copyBoxList(): List<BoxInfo> {
        // Copies, so callers cannot change the table's boxes, sorted row by row and then by
        // column.
        return table.values.sortedWith(comparator).map { it.copy() }.toMutableList()
    }

    override fun alignCenter() {
    }

    override fun applyMatrix(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>) {
        toBoxManagerViewArgs(gestureDeltaMatrix, displayScaleRange).apply {
            // The scale is applied first, so the cells are resized before scrollTo searches and
            // limits at the new origin.
            setScale(scale)
            scrollTo(viewportLeft, viewportTop)
        }
    }

    override fun updateCurrentMinScale(pageId: String) {
        // Falls back to the first box when the id is unknown, and does nothing when there are no
        // boxes.
        val targetBoxInfo = boxIdIndexedList.getWithId(pageId) ?: boxIdIndexedList.firstOrNull() ?: return
        val copy = targetBoxInfo.copy()
        val viewport = this.viewport.toZeroOriginRoundRectF()
        copy.scaleToViewportWithAspectScaleCheck(viewport)
        currentMinScale = copy.actualScale
        currentBoxId = copy.id
    }

    companion object {

        /**
         * Row-major order. Boxes with the same row and column compare as equal.
         */
        private fun compareBoxInfo(o1: BoxInfo, o2: BoxInfo): Int {
            val compareRowIndex = o1.rowIndex().compareTo(o2.rowIndex())
            return if (compareRowIndex == 0) {
                o1.columnIndex().compareTo(o2.columnIndex())
            } else {
                compareRowIndex
            }
        }
    }
}
