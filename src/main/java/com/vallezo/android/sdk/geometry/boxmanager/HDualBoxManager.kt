/*
 * Lays out boxes two to a row, each row in its own container, with the containers placed left to
 * right, and moves a viewport across those containers one row at a time. onScaleChanged rebuilds
 * the container list from the box list whenever initScale runs. search, visibleBoxes and the
 * scroll methods all read that list, so positions only mean something once the layout is built.
 * The current box id, currentMinScale and viewport.actualScale are side effects of visibleBoxes,
 * which is why several paths call it just to refresh them. Fling handling chooses between
 * continuous scrolling inside a row wider than the viewport and snapping to the next, previous or
 * current row, and hands the resulting limits and velocities out as RxScrollerArgs.
 */
package com.vallezo.android.sdk.geometry.boxmanager

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

import com.vallezo.android.sdk.common.collections.StringIndexedArrayList
import com.vallezo.android.sdk.data.Size
import com.vallezo.android.sdk.extension.getMatrixScaleX
import com.vallezo.android.sdk.extension.getMatrixScaleY
import com.vallezo.android.sdk.extension.getMatrixTransX
import com.vallezo.android.sdk.extension.getMatrixTransY
import com.vallezo.android.sdk.extension.getMatrixValue
import com.vallezo.android.sdk.extension.getScaleX
import com.vallezo.android.sdk.extension.isLastElement
import com.vallezo.android.sdk.extension.mapSelfPoint
import com.vallezo.android.sdk.geometry.data.BoxFlingArgs
import com.vallezo.android.sdk.geometry.data.BoxInfo
import com.vallezo.android.sdk.geometry.data.BoxManagerViewArgs
import com.vallezo.android.sdk.geometry.extension.alignCenterHorizontal
import com.vallezo.android.sdk.geometry.extension.alignOrigin
import com.vallezo.android.sdk.geometry.extension.copy
import com.vallezo.android.sdk.geometry.extension.leftAlign
import com.vallezo.android.sdk.geometry.extension.limitAndCenterIf
import com.vallezo.android.sdk.geometry.extension.limitAndCenterVerticalIf
import com.vallezo.android.sdk.geometry.extension.moveToEnd
import com.vallezo.android.sdk.geometry.extension.resize
import com.vallezo.android.sdk.geometry.extension.rightAlign
import com.vallezo.android.sdk.geometry.extension.scaleRect
import com.vallezo.android.sdk.geometry.extension.unionOrCopy
import com.vallezo.android.sdk.rx.RxScrollerArgs
import com.vallezo.android.sdk.utils.MathUtils

import org.apache.commons.lang3.Range
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Dual box rows.
 */
class HDualBoxManager : BoxManager() {

    /**
     * Boxes at list index 2i and 2i+1 share row i; every conversion between box index and row in
     * this class multiplies or divides by this value.
     */
    private val columnCount = 2

    /**
     * Ratio of the viewport's actual scale to currentMinScale, kept at or above minDisplayScale by
     * initScale; onScaleChanged scales the viewport-sized layout rects by it. Example: actual
     * scale 1.0 over min scale 0.5 gives 2.
     */
    private var currentDisplayScale = 1.0f

    /**
     * One entry per row, rebuilt by onScaleChanged, with ids "0", "2", "4" and so on, the index of
     * the row's first box; entry i spans row i horizontally and may be wider than the boxes it
     * holds.
     */
    private val containerIdIndexedList = StringIndexedArrayList<BoxInfo>({ it.id })

    /**
     * Always reads false and drops any assignment, so free movement cannot be switched on for this
     * layout.
     */
    override var enableFreeMovePaper: Boolean
        get() = false
        set(_) {}

    /**
     * Floor for currentDisplayScale in initScale, so the actual scale never drops below
     * currentMinScale.
     */
    fun minDisplayScale(): Float {
        return 1.0f
    }

    /**
     * horCheck receives 0 as its gap argument in every call made here.
     */
    private fun gapWithScale(): Float {
        return 0f
    }

    /**
     * Used by updateCurrentBoxInfo and computeCurrentBox to clip visible rects; half the gap comes
     * off each side, so a viewport 1000 wide with gap 20 gives 10..990.
     */
    private fun getViewportRectWithPadding(): RectF {
        val viewportRectF = viewport.toZeroOriginRoundRectF()
        viewportRectF.inset(gap / 2, gap / 2)
        return viewportRectF
    }

    /**
     * Replaces the box list only; the containers, scales and first visible index keep their old
     * values until updateDataAndApplyScale or initScale rebuilds them.
     */
    override fun setData(boxList: List<BoxInfo>) {
        boxIdIndexedList.clear()
        boxIdIndexedList.addAll(boxList)
    }

    /**
     * Order matters: initScale divides by currentMinScale and rebuilds the containers through
     * onScaleChanged, and only after that can updateFirstVisiblePage search the new containers.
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

    /**
     * Moves the viewport box without searching again, so firstVisibleIndex and the current box
     * stay stale until a scroll or updateFirstVisiblePage.
     */
    override fun setViewport(viewport: RectF): BoxManager {
        this.viewport.box.set(viewport)
        return this
    }

    /**
     * Without calculate, the layout is kept and only the limits and the first visible row are
     * refreshed. With it, the first visible box, its scale and its offset inside the viewport are
     * saved, so that after resizing and relaying the layout at that scale the same box can be
     * scrolled back to the same place.
     */
    override fun updateViewportSize(size: Size, calculate: Boolean) {
        if (!calculate) {
            viewport.box.resize(size)
            updateLimitRect()
            updateFirstVisiblePage()
            return
        }
        // The visible rect's left and top are negated to give the offsets scrollTo(boxId, ...)
        // expects; with no visible box, the current box id and the viewport scale are used with
        // zero offsets.
        var boxLeftOffset = 0f
        var boxTopOffset = 0f
        var boxScale = viewport.actualScale
        var boxId = currentBoxId
        visibleBoxes().firstOrNull()?.let {
            boxId = it.id
            boxScale = it.actualScale
            boxLeftOffset = -it.visibleRect.left
            boxTopOffset = -it.visibleRect.top
        }
        viewport.box.resize(size)
        initScale(boxScale)
        scrollTo(boxId, boxLeftOffset, boxTopOffset)
    }

    /**
     * Brings the row holding boxId into view and returns false when the id or its row is unknown.
     * A row no wider than the viewport is centred horizontally and only offsetY is applied. A
     * wider row is either aligned to its origin and then moved by both offsets, or, when both
     * offsets are zero, left-aligned to its start.
     */
    override fun scrollTo(boxId: String, offsetX: Float, offsetY: Float): Boolean {
        val indexElementPair = boxIdIndexedList.getIndexElementPairWithId(boxId) ?: return false
        firstVisibleIndex = indexElementPair.first
        viewport.id = boxId
        // Integer division maps the box to its row: box 5 lies in row 2.
        val baseDisplayRect = getRowDisplayRectF(firstVisibleIndex / columnCount) ?: return false
        val targetDisplayRect = getTargetDisplayRectF(baseDisplayRect)
        if (baseDisplayRect.width() <= viewport.width()) {
            targetDisplayRect.alignCenterHorizontal(baseDisplayRect)
            viewport.box.alignOrigin(targetDisplayRect)
            scrollBy(0f, offsetY)
        } else {
            if (offsetX != 0f || offsetY != 0f) {
                viewport.box.alignOrigin(baseDisplayRect)
                scrollBy(offsetX, offsetY)
                // Large offsets can carry the viewport into a neighbouring container; this call
                // pulls it back into baseDisplayRect.
                reboundViewportEnsureSingleDisplayContainerAfterScroll(baseDisplayRect)
            } else {
                targetDisplayRect.leftAlign(baseDisplayRect)
                viewport.box.alignOrigin(targetDisplayRect)
                updateFirstVisiblePage()
            }
        }
        return true
    }

    /**
     * Like scrollBy, this clamps vertically and searches again, so the viewport may be snapped
     * horizontally to the first or last container as a side effect.
     */
    override fun scrollTo(newX: Float, newY: Float): BoxManager {
        viewport.box.offsetTo(newX, newY)
        updateFirstVisiblePage()
        return this
    }

    override fun scrollBy(dx: Float, dy: Float): BoxManager {
        viewport.offset(dx, dy)
        updateFirstVisiblePage()
        return this
    }

    /**
     * The vertical clamp runs first because search reads the clamped viewport.
     */
    private fun updateFirstVisiblePage(){
        limitAndCenterVertical()
        search()
    }

    /**
     * Sets firstVisibleIndex to the left box of the first container whose horCheck against the
     * viewport gives 0, and copies that box's id into viewport.id. When no container matches, a
     * viewport wholly before the first container is snapped to its start and one past the last
     * container is moved to its end; any other miss leaves firstVisibleIndex at -1.
     */
    private fun search(){
        firstVisibleIndex = -1
        if (containerIdIndexedList.size <= 0) {
            return
        }
        val gapWithScale = gapWithScale()
        repeat(containerIdIndexedList.size) {
            val containerBoxInfo = containerIdIndexedList[it]
            if (containerBoxInfo.horCheck(viewport, gapWithScale) == 0) {
                // Row 3 gives box index 6.
                firstVisibleIndex = columnCount * it
                viewport.id = boxIdIndexedList[firstVisibleIndex].id
                return
            }
        }
        val firstContainer = containerIdIndexedList.first()
        if (viewport.right() < firstContainer.left()) {
            firstVisibleIndex = 0
            viewport.id = boxIdIndexedList.first().id
            viewport.box.leftAlign(firstContainer.box)
            return
        }
        val last = containerIdIndexedList.last()
        if (viewport.right() > last.right()) {
            firstVisibleIndex = (containerIdIndexedList.size - 1) * columnCount
            viewport.id = boxIdIndexedList[firstVisibleIndex].id
            viewport.box.moveToEnd(last.box, false)
            return
        }
    }

    /**
     * Returns copies, not the stored boxes, each with its visible rect set against the viewport.
     * Besides building the list, it updates currentBoxId, currentMinScale and
     * viewport.actualScale, so callers such as updateCurrentBoxId use it for those side effects
     * alone.
     */
    override fun visibleBoxes(): List<BoxInfo> {
        val resultList = ArrayList<BoxInfo>()
        if (firstVisibleIndex < 0){
            return resultList
        }
        val gapWithScale = gapWithScale()
        // Starts empty with width 0, so the first row that overlaps the padded viewport becomes
        // current, and a later row takes over only when its visible part is strictly wider.
        var lastVisibleRegion = RectF()
        for (index in firstVisibleIndex / columnCount until containerIdIndexedList.size) {
            val containerBoxInfo = containerIdIndexedList[index]

            // Containers are ordered left to right, so the first one that fails horCheck ends the
            // walk.
            if (containerBoxInfo.horCheck(viewport, gapWithScale) != 0) {
                break
            }

            if (!containerBoxInfo.isVisibleIntersectWidth(viewport)) {
                log("not visible width")
                continue
            }

            val rowBoxList = ArrayList<BoxInfo>()
            val firstBoxInfo = boxIdIndexedList[index * columnCount]
            addVisibleBox(firstBoxInfo, rowBoxList)
            // The last row may hold a single box, so the second box is optional.
            boxIdIndexedList.getOrNull(index * columnCount + 1)?.let {
                addVisibleBox(it, rowBoxList)
            }
            updateCurrentBoxInfo(rowBoxList, lastVisibleRegion)
            resultList.addAll(rowBoxList)
        }
        // The min scale and the viewport scale follow whichever box was just chosen as current.
        updateCurrentMinScale(currentBoxId)
        updateViewportActualScale()
        if (DEBUG_LOG) {
            log("visibleBoxInfo size = " + resultList.size)
        }
        return resultList
    }

    /**
     * Answers which boxes would show at viewArgs' position and scale without keeping any change:
     * the viewport, firstVisibleIndex, currentMinScale and currentBoxId are saved, altered for the
     * query and restored in finally. A throw is printed, and whatever was gathered before it is
     * still returned.
     */
    override fun collectVisibleBoxList(viewArgs: BoxManagerViewArgs): List<BoxInfo> {
        val originalViewportRect = viewport.copy()
        val originalFirstVisibleIndex = firstVisibleIndex
        val originCurrentBoxId = currentBoxId
        val originCurrentMinScale = currentMinScale
        val visibleBoxList = ArrayList<BoxInfo>()
        try {
            // Example: actual scale 1 and a requested scale 2 give 0.5, the factor passed to
            // scaleRect for the viewport box.
            val viewportScaleDelta = originalViewportRect.actualScale / viewArgs.scale
            viewport.box.offsetTo(viewArgs.viewportLeft, viewArgs.viewportTop)
            viewport.box.scaleRect(viewportScaleDelta)
            updateFirstVisiblePage()
            visibleBoxList.addAll(visibleBoxes())
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            viewport = originalViewportRect
            firstVisibleIndex = originalFirstVisibleIndex
            currentMinScale = originCurrentMinScale
            currentBoxId = originCurrentBoxId
        }
        // Runs after the restore, so the visible rects are measured against the restored viewport,
        // not the queried one.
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
     * Finds the first box that touches documentRectF, then walks pairs of boxes from that index
     * and stops at the first pair where neither box touches it; each match is added as a copy with
     * its visible rect set.
     */
    override fun collectIntersectsVisibleBoxList(documentRectF: RectF): List<BoxInfo> {
        val resultList = ArrayList<BoxInfo>()
        val firstIndex = boxIdIndexedList.indexOfFirst { RectF.intersects(documentRectF, it.box) }
        if (firstIndex < 0) {
            return resultList
        }
        for (index in firstIndex until boxIdIndexedList.size step columnCount) {
            val firstBoxInfo = boxIdIndexedList[index]
            val secondBoxInfo = boxIdIndexedList.getOrNull(index + 1)
            var isHaveIntersect = addIntersectBoxInfo(documentRectF, firstBoxInfo, resultList)
            secondBoxInfo?.let {
                if (addIntersectBoxInfo(documentRectF, it, resultList)) {
                    isHaveIntersect = true
                }
            }
            if (!isHaveIntersect) {
                break
            }
        }
        return resultList
    }

    /**
     * Same walk and tests as visibleBoxes, but returns the containers themselves and changes no
     * state; createRxScrollerArgs and the rebound after scrollTo count the result.
     */
    private fun visibleContainerBoxes(): List<BoxInfo> {
        val resultList = ArrayList<BoxInfo>()
        if (firstVisibleIndex < 0) {
            return resultList
        }
        val firstIndex = firstVisibleIndex / columnCount
        val gapWithScale = gapWithScale()
        for (index in firstIndex until containerIdIndexedList.size) {
            val containerBoxInfo = containerIdIndexedList[index]
            if (containerBoxInfo.horCheck(viewport, gapWithScale) != 0) {
                break
            }
            if (!containerBoxInfo.isVisibleIntersectWidth(viewport)) {
                log("not visible width")
                continue
            }
            resultList.add(containerBoxInfo)
        }
        return resultList
    }

    /**
     * Depends on getCurrentOrFirstBoxInfo; when it yields no box, the viewport scale stays as it
     * was.
     */
    private fun updateViewportActualScale() {
        getCurrentOrFirstBoxInfo()?.let { boxInfo ->
            viewport.actualScale = boxInfo.actualScale
        }
    }

    /**
     * Probes one viewport width to the right at the same top; the previous-viewport variant below
     * probes one width to the left.
     */
    override fun collectNextViewportVisibleBoxList(): List<BoxInfo> {
        val rect = viewport.box.copy()
        rect.offset(rect.width(), 0f)
        return collectIntersectsVisibleBoxList(rect)
    }

    override fun collectPrevViewportVisibleBoxList(): List<BoxInfo> {
        val rect = viewport.box.copy()
        rect.offset(-rect.width(), 0f)
        return collectIntersectsVisibleBoxList(rect)
    }

    /**
     * Counts boxes, not rows: five boxes give 5 while there are three containers.
     */
    override fun pageCount(): Int {
        return boxIdIndexedList.size
    }

    /**
     * The copy carries the visible rect, so the stored box's layout is not changed here.
     */
    private fun addVisibleBox(boxInfo: BoxInfo, list: MutableList<BoxInfo>) {
        val resultBox = boxInfo.copy()
        resultBox.updateVisibleRect(viewport.box)
        list.add(resultBox)
    }

    override fun setScale(scale: Float) {
        initScale(scale)
    }

    /**
     * Derives the display scale from the requested scale and the min scale of the current box,
     * raises it to minDisplayScale if needed, then relays every row. Example: min scale 0.5 and a
     * request of 0.4 give 0.8, which is raised to 1, so viewport.actualScale becomes 0.5.
     */
    override fun initScale(scale: Float) {
        updateCurrentMinScale(currentBoxId)
        currentDisplayScale = scale / currentMinScale
        val minDisplayScale = minDisplayScale()
        if (currentDisplayScale < minDisplayScale) {
            currentDisplayScale = minDisplayScale
            viewport.actualScale = currentMinScale * minDisplayScale
        } else {
            viewport.actualScale = scale
        }
        onScaleChanged(scale)
    }

    override fun currentDisplayScale(): Float {
        return currentDisplayScale
    }

    private fun getCurrentOrFirstContainer(): BoxInfo? {
        val currentBoxInfo = getCurrentOrFirstBoxInfo() ?: return null
        //每列卡页只有一个容器卡页，而且子卡页在容器卡页的显示边界内
        val containerIndex = boxIdIndexedList.indexOfId(currentBoxInfo.id) / columnCount
        // Yields null when the box's row has no container yet, as before the first onScaleChanged.
        return containerIdIndexedList.getOrNull(containerIndex)
    }

    /**
     * The current box's row as the union of its boxes, which can be narrower than that row's
     * container.
     */
    private fun getCurrentRowDisplayRectF(): RectF? {
        val currentBoxInfo = getCurrentOrFirstBoxInfo() ?: return null
        val containerIndex = boxIdIndexedList.indexOfId(currentBoxInfo.id) / columnCount
        return getRowDisplayRectF(containerIndex)
    }

    /**
     * A negative or past-the-end row gives null through getOrNull; the next and previous screen
     * builders then return null at the ends of the list.
     */
    private fun getRowDisplayRectF(containerIndex: Int): RectF? {
        val firstBoxInfo = boxIdIndexedList.getOrNull(columnCount * containerIndex) ?: return null
        val secondBoxInfo = boxIdIndexedList.getOrNull(columnCount * containerIndex + 1)
        return getRowDisplayRectF(firstBoxInfo, secondBoxInfo)
    }

    /**
     * Containers are placed end to end from x = 0, each at least as wide as the viewport scaled by
     * currentDisplayScale and widened when its row is wider. In a full row, the left box is fitted
     * to the left half and pushed against its right edge, and the right box is fitted to the right
     * half against its left edge, so the pair meets at the middle gap; a lone box uses the whole
     * viewport rect.
     */
    private fun onScaleChanged(scale: Float) {
        //按容器（每行最多两个子卡页）重新计算各子卡页及容器的显示区域
        containerIdIndexedList.clear()

        var containerX = 0.0
        val currentDisplayScale = currentDisplayScale()

        // These rects have a zero origin, so each box is first laid out as if its row started at x
        // = 0 and is then moved by rowX.
        val viewportRectF = viewport.toZeroOriginRoundRectF()
        viewportRectF.scaleRect(currentDisplayScale)
        val viewportRectFLeft = getLeftViewportRectF()
        viewportRectFLeft.scaleRect(currentDisplayScale)
        val viewportRectFRight = getRightViewportRectF()
        viewportRectFRight.scaleRect(currentDisplayScale)

        for (index in 0 until boxIdIndexedList.size step columnCount) {
            //获取第 i 个容器的容器可视区域，初始显示尺寸等于缩放后的视口大小
            val containerBoxInfo = BoxInfo(index.toString(), viewportRectF.copy())
            containerBoxInfo.actualScale = currentDisplayScale
            var containerWidth:Double = containerBoxInfo.box.width().toDouble()

            val firstBoxInfo = boxIdIndexedList[index]
            val secondBoxInfo = boxIdIndexedList.getOrNull(index + 1)
            val rowDisplayRect = RectF()

            //适应容器大小，缩放子卡页，计算出行/列可视区域
            if (secondBoxInfo != null) {
                firstBoxInfo.scaleToViewportWithAspectScaleCheck(viewportRectFLeft, false)
                firstBoxInfo.box.rightAlign(viewportRectFLeft)
            } else {
                firstBoxInfo.scaleToViewportWithAspectScaleCheck(viewportRectF, false)
            }
            // A left page wider than its half would reach left of the container, into the row
            // before: the row is then moved right so that it starts at the container's start.
            val rowX = containerX.toFloat() - min(0f, firstBoxInfo.box.left)
            // Example: containerX 1000 and a left box at -110..490 after right alignment give rowX
            // 1110, which puts the box at 1000..1600.
            firstBoxInfo.box.offset(rowX, 0.0f)
            firstBoxInfo.updateChildrenDisplayRectF()
            rowDisplayRect.set(firstBoxInfo.box)
            secondBoxInfo?.let { box ->
                box.scaleToViewportWithAspectScaleCheck(viewportRectFRight, false)
                box.box.leftAlign(viewportRectFRight)
                // The right box gets the same shift as the left one, so the gap between the halves
                // is kept.
                box.box.offset(rowX, 0.0f)
                box.updateChildrenDisplayRectF()
                rowDisplayRect.unionOrCopy(box.box)
            }
            //计算出容器内的显示尺寸
            //行可视区域比容器更宽时，以行可视区域宽度作为容器显示宽度
            // Measured from the container's start, so a row that starts inside it and reaches
            // past its end (a narrow left page beside a wide right one) is covered too.
            val rowDisplayWidth:Double = (rowDisplayRect.right - containerX)
            // rint compares whole pixels: a row ending at 1000.3 in a container 1000 wide does not
            // widen it, while one ending at 1000.6 does.
            if (Math.rint(rowDisplayWidth) > Math.rint(containerWidth)) {
                containerWidth = rowDisplayWidth
                containerBoxInfo.box.right = rowDisplayWidth.toFloat()
            }

            // The container keeps its own width but takes its height and vertical position from
            // the row.
            containerBoxInfo.box.set(
                containerX.toFloat(),
                rowDisplayRect.top,
                (containerX + containerWidth).toFloat(),
                rowDisplayRect.bottom
            )

            containerIdIndexedList.add(containerBoxInfo)
            //保存容器大小，下一个容器依次递增
            containerX += containerWidth
        }

        // The bounding rect and the limit rect follow the new containers.
        updatePagesBoundingRect()
    }

    /**
     * Union of the boxes' layout rects; getRowVisibleRectF below does the same with their visible
     * rects.
     */
    private fun getRowDisplayRectF(firstBox: BoxInfo, secondBox: BoxInfo?): RectF {
        var rect = firstBox.box.copy()
        secondBox?.let {
            rect = rect.unionOrCopy(it.box)
        }
        return rect
    }

    private fun getRowVisibleRectF(firstBox: BoxInfo, secondBox: BoxInfo?): RectF {
        var rect = firstBox.visibleRect.copy()
        secondBox?.let {
            rect = rect.unionOrCopy(it.visibleRect)
        }
        return rect
    }

    /**
     * Adds a copy with its visible rect set only when the box touches documentRectF; the Boolean
     * lets the caller stop at the first pair with no hit.
     */
    private fun addIntersectBoxInfo(documentRectF: RectF, firstBoxInfo: BoxInfo, list: MutableList<BoxInfo>): Boolean {
        if (RectF.intersects(documentRectF, firstBoxInfo.box)) {
            val resultBoxInfo = firstBoxInfo.copy()
            updateToVisibleBox(resultBoxInfo)
            list.add(resultBoxInfo)
            return true
        }
        return false
    }

    /**
     * With no containers, boundingRect stays empty, and the limit rect copies it in either case.
     */
    override fun updatePagesBoundingRect() {
        boundingRect.setEmpty()
        for (containerBoxInfo in containerIdIndexedList) {
            if (boundingRect.isEmpty) {
                boundingRect.set(containerBoxInfo.box)
            } else {
                boundingRect.union(containerBoxInfo.box)
            }
        }
        updateLimitRect()
    }

    /**
     * Locks the fling to its stronger axis: that axis gets friction 1 and the other gets
     * Float.MAX_VALUE, so velocities (-3000, 500) count as horizontal. With isRestoreScrollBegin,
     * the weaker axis starts from where the scroll began instead of the viewport's current
     * position.
     */
    private fun createContinuousFlingScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        val scrollerArgs = RxScrollerArgs()
        scrollerArgs.velocityX = args.velocityX
        scrollerArgs.velocityY = args.velocityY
        scrollerArgs.limitRect = viewportLimitRect.copy()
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

    /**
     * Chooses the fling outcome: continuous scrolling while the viewport sits fully inside a
     * single row wider than itself, otherwise a page turn or a rebound. With no current row, or
     * when the chosen builder returns null at the first or last row, it falls back to a continuous
     * fling.
     */
    override fun createRxScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        val visibleContainerBoxList = visibleContainerBoxes()
        val currentRowDisplayRectF = getCurrentRowDisplayRectF() ?: return createContinuousScrollCurrentScrollerArgs(args)

        if (visibleContainerBoxList.size <= 1 && currentRowDisplayRectF.width() > viewport.width() &&
            viewport.right() <= currentRowDisplayRectF.right && viewport.left() >= currentRowDisplayRectF.left) {
            log("continuous fling in current display rect")
            return createContinuousScrollCurrentScrollerArgs(args)
        }
        val userVelocity = args.velocityX
        val minFlingVelocity = minFlingVelocity
        val offsetX = abs(viewport.left() - args.scrollBeginX)
        val offsetY = abs(viewport.top() - args.scrollBeginY)
        // A page turn needs the horizontal velocity to dominate, the horizontal drag since the
        // scroll began to exceed the vertical drag, and a speed of at least minFlingVelocity.
        // Example: velocities (2500, 400), a drag of 300 by 40 and a minimum of 1000 give "next".
        val isEnabledFlingPage = abs(args.velocityY) < abs(args.velocityX) && offsetY < offsetX &&
                abs(userVelocity) >= minFlingVelocity
        val screenScrollerArgs: RxScrollerArgs? = when {
            isEnabledFlingPage && userVelocity > 0 -> {
                log("next screen")
                createNextScreenScrollerArgs(args)
            }
            isEnabledFlingPage && userVelocity < 0 -> {
                log("prev screen")
                createPrevScreenScrollerArgs(args)
            }
            else -> {
                log("rebound screen")
                createReboundCurrentScreenScrollerArgs()
            }
        }

        // Set only on the page-turn and rebound args; continuous args keep their default.
        screenScrollerArgs?.isEnabledAbortFlingAnimation = false

        if (DEBUG_LOG &&  screenScrollerArgs != null) {
            log("userVelocity = " + userVelocity +
                    ", minFlingVelocity = " + minFlingVelocity +
                    ", scrollArgs = " +  screenScrollerArgs.debugString)
        }

        return screenScrollerArgs ?: createContinuousScrollCurrentScrollerArgs(args)
    }

    /**
     * Bounds the viewport's left and top by the current row: shrinking the row rect by the
     * viewport size on the right and bottom leaves the range the viewport origin may take.
     * Example: a row at 0..2400 and a viewport 1000 wide allow a left of 0..1400. Without a
     * current row, the whole-layout limit and the default action type stay.
     */
    private fun createContinuousScrollCurrentScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        log("create continuous fling in current display rect")
        val scrollerArgs = createContinuousFlingScrollerArgs(args)
        getCurrentRowDisplayRectF()?.let { currentRowDisplayRectF ->
            val limitRect = currentRowDisplayRectF.copy()
            limitRect.bottom -= viewport.height()
            limitRect.right -= viewport.width()
            scrollerArgs.limitRect = limitRect
            scrollerArgs.flingActionType = RxScrollerArgs.FlingActionType.CONTINUOUS_SCROLL_IN_CURRENT_SCREEN
        }
        return scrollerArgs
    }

    /**
     * Targets the row after the one holding scrollBeginBoxId, centred when it fits the viewport
     * and left-aligned when it is wider. An unknown id gives index -1, which divides to row 0, so
     * row 1 becomes the target.
     */
    private fun createNextScreenScrollerArgs(args: BoxFlingArgs): RxScrollerArgs? {
        val beginIndex = boxIdIndexedList.indexOfId(args.scrollBeginBoxId)
        val baseDisplayRect = getRowDisplayRectF(beginIndex / columnCount + 1) ?: return null
        val targetDisplayRect = getTargetDisplayRectF(baseDisplayRect)
        if (baseDisplayRect.width() <= viewport.width()) {
            targetDisplayRect.alignCenterHorizontal(baseDisplayRect)
        } else {
            targetDisplayRect.leftAlign(baseDisplayRect)
        }
        val scrollerArgs = RxScrollerArgs()
        scrollerArgs.startX = viewport.box.left
        scrollerArgs.startY = viewport.box.top
        scrollerArgs.velocityY = 0f
        scrollerArgs.limitRect = targetDisplayRect
        // The target is exactly one viewport wide, so after it is shifted left by that width its
        // right edge is the viewport left where the fling should stop. Example: a viewport 1000
        // wide at left 3000 and a next row at 4000..4800 give target 3900..4900, limits 2900..3900
        // and a distance of 900.
        scrollerArgs.limitRect.offset(-viewport.width(), 0f)
        scrollerArgs.limitRect.left = min(scrollerArgs.startX, scrollerArgs.limitRect.left)
        // The user's velocity is kept when it is faster than the speed derived for that distance.
        scrollerArgs.velocityX = max(args.velocityX, getAutoScrollToNewBoxVelocityValue(scrollerArgs.limitRect.right - viewport.box.left))
        scrollerArgs.frictionX = autoScrollToNewBoxFriction
        scrollerArgs.flingActionType = RxScrollerArgs.FlingActionType.NEXT_SCREEN
        return scrollerArgs
    }

    /**
     * Mirror of the next-screen builder for the row before: a wider row is right-aligned so its
     * end shows first, and from row 0 the target row -1 yields null.
     */
    private fun createPrevScreenScrollerArgs(args: BoxFlingArgs): RxScrollerArgs? {
        val beginIndex = boxIdIndexedList.indexOfId(args.scrollBeginBoxId)
        val baseDisplayRect = getRowDisplayRectF(beginIndex / columnCount - 1) ?: return null
        val targetDisplayRect = getTargetDisplayRectF(baseDisplayRect)
        if (baseDisplayRect.width() <= viewport.width()) {
            targetDisplayRect.alignCenterHorizontal(baseDisplayRect)
        } else {
            targetDisplayRect.rightAlign(baseDisplayRect)
        }
        val scrollerArgs = RxScrollerArgs()
        scrollerArgs.startX = viewport.box.left
        scrollerArgs.startY = viewport.box.top
        scrollerArgs.velocityY = 0f
        scrollerArgs.limitRect = targetDisplayRect
        // Here the target itself is the limit and its left edge is the stopping point; the right
        // edge is widened to the start position so the start lies inside.
        scrollerArgs.limitRect.right = max(scrollerArgs.startX, scrollerArgs.limitRect.right)
        // Negative to move left, and at least as fast as the speed derived for the remaining
        // distance.
        scrollerArgs.velocityX = -max(abs(args.velocityX), getAutoScrollToNewBoxVelocityValue(viewport.box.left - scrollerArgs.limitRect.left))
        scrollerArgs.frictionX = autoScrollToNewBoxFriction
        scrollerArgs.flingActionType = RxScrollerArgs.FlingActionType.PREV_SCREEN
        return scrollerArgs
    }

    /**
     * A viewport past the row's right edge gets the right builder; every other case, including a
     * viewport already inside the row, gets the left builder.
     */
    private fun createReboundCurrentScreenScrollerArgs(): RxScrollerArgs? {
        val targetDisplayRect = getCurrentReboundDisplayRectF() ?: return null
        val scrollArgs: RxScrollerArgs = when {
            viewport.box.right > targetDisplayRect.right -> {
                log("rebound right, targetRectF = " + targetDisplayRect + ", viewportRect = " + viewport.box)
                createReboundRightScrollArgs(targetDisplayRect)
            }
            viewport.box.left < targetDisplayRect.left -> {
                log("rebound left, targetRectF = " + targetDisplayRect + ", viewportRect = " + viewport.box)
                createReboundLeftScrollArgs(targetDisplayRect)
            }
            else -> {
                log("else, rebound left, targetRectF = " + targetDisplayRect + ", viewportRect = " + viewport.box)
                createReboundLeftScrollArgs(targetDisplayRect)
            }
        }
        scrollArgs.flingActionType = RxScrollerArgs.FlingActionType.REBOUND_CURRENT_SCREEN
        return scrollArgs
    }

    /**
     * Target viewport position inside the current row: centred for a row no wider than the
     * viewport, otherwise aligned to the edge the viewport has crossed, and left-aligned when it
     * has crossed neither.
     */
    private fun getCurrentReboundDisplayRectF(): RectF? {
        val displayRect = getCurrentRowDisplayRectF() ?: return null
        val targetDisplayRect = getTargetDisplayRectF(displayRect)
        when {
            displayRect.width() <= viewport.width() -> {
                log("alignCenterHorizontal")
                targetDisplayRect.alignCenterHorizontal(displayRect)
            }
            viewport.box.right > displayRect.right -> {
                log("rightAlign")
                targetDisplayRect.rightAlign(displayRect)
            }
            viewport.box.left < displayRect.left -> {
                log("leftAlign")
                targetDisplayRect.leftAlign(displayRect)
            }
            else -> {
                log("default align, leftAlign")
                targetDisplayRect.leftAlign(displayRect)
            }
        }
        return targetDisplayRect
    }

    /**
     * Always exactly the viewport's width, placed at the viewport and spanning the row vertically;
     * the align calls then move it horizontally.
     */
    private fun getTargetDisplayRectF(displayRectF: RectF): RectF {
        return RectF(viewport.left(), displayRectF.top, viewport.right(), displayRectF.bottom)
    }

    private fun createReboundRightScrollArgs(targetRectF: RectF): RxScrollerArgs {
        val scrollerArgs = RxScrollerArgs()
        scrollerArgs.startX = viewport.box.left
        scrollerArgs.startY = viewport.box.top
        scrollerArgs.velocityY = 0f
        scrollerArgs.limitRect = targetRectF
        // The target is one viewport wide, so this leaves its left edge where it was; that edge is
        // the stopping position, and offsetX is the signed distance to it.
        scrollerArgs.limitRect.left = scrollerArgs.limitRect.right - viewport.width()
        val offsetX = scrollerArgs.startX - scrollerArgs.limitRect.left
        scrollerArgs.velocityX = -getAutoScrollToNewBoxVelocityValue(offsetX)
        scrollerArgs.frictionX = reboundToCurrentBoxInfoFriction
        return scrollerArgs
    }

    private fun createReboundLeftScrollArgs(targetRectF: RectF): RxScrollerArgs {
        val scrollerArgs = RxScrollerArgs()
        scrollerArgs.startX = viewport.box.left
        scrollerArgs.startY = viewport.box.top
        scrollerArgs.velocityY = 0f
        scrollerArgs.limitRect = targetRectF
        // Shifted one width left so its right edge marks the stopping viewport left; offsetX is
        // the start minus that edge, negative when the viewport must move right.
        scrollerArgs.limitRect.offset(-scrollerArgs.limitRect.width(), 0f)
        val offsetX = scrollerArgs.startX - scrollerArgs.limitRect.right
        scrollerArgs.velocityX = getAutoScrollToNewBoxVelocityValue(offsetX)
        scrollerArgs.frictionX = reboundToCurrentBoxInfoFriction
        return scrollerArgs
    }

    /**
     * Corrects a gesture matrix so that the viewport it implies stays inside the current row. The
     * scale is read from MSCALE_X alone and used for both axes; the viewport origin is mapped into
     * scaled space, clamped against the scaled row, and the clamp's shift is added as a
     * post-translation. Example: scale 2, translation -100 and viewport left 50 give origin 200; a
     * clamp to 180 gives tx -20 and a post-translation of 20.
     */
    override fun loadReboundMatrix(matrix: Matrix): Matrix {
        val currentDisplayRect = getCurrentRowDisplayRectF() ?: return matrix
        val viewportLimitRect = currentDisplayRect.copy()
        val viewportRect = viewport.box.copy()
        val boundingRectF = currentDisplayRect.copy()
        val values = FloatArray(9)
        matrix.getValues(values)
        val scale = values[Matrix.MSCALE_X]
        var tx = -values[Matrix.MTRANS_X]
        var ty = -values[Matrix.MTRANS_Y]
        val originX = tx + viewportRect.left * scale
        val originY = ty + viewportRect.top * scale
        viewportRect.offsetTo(originX, originY)
        viewportLimitRect.scaleRect(scale)
        boundingRectF.scaleRect(scale)
        viewportRect.limitAndCenterIf(viewportLimitRect, boundingRectF)
        tx = viewportRect.left - originX
        ty = viewportRect.top - originY
        val result = Matrix(matrix)
        result.postTranslate(-tx, -ty)
        return result
    }

    /**
     * The display scale is the current display scale times the gesture scale, clamped to the
     * range, then multiplied by the min scale to give an actual scale. Example: display 1.2,
     * gesture 2, range 1..2 and min scale 0.5 give 2.4, clamped to 2, so the actual scale is 1.0.
     * The new viewport origin is the old origin mapped through the clamped scale with the
     * translation negated.
     */
    override fun toBoxManagerViewArgs(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>): BoxManagerViewArgs {
        val values = gestureDeltaMatrix.getMatrixValue()
        var dx = -values.getMatrixTransX()
        var dy = -values.getMatrixTransY()
        val deltaMatrix = Matrix()
        // Only the scale values and the negated translation enter deltaMatrix, so any skew in the
        // gesture matrix plays no part here.
        deltaMatrix.setScale(values.getMatrixScaleX(), values.getMatrixScaleY())
        deltaMatrix.postTranslate(dx, dy)
        val deltaScale = deltaMatrix.getScaleX()
        val newDisplayScale = MathUtils.clamp(currentDisplayScale() * deltaScale, displayScaleRange.minimum, displayScaleRange.maximum)
        val newScale = newDisplayScale * currentMinScale
        // The origin is mapped at the clamped scale, the one the boxes get.
        val clampRatio = newDisplayScale / (currentDisplayScale() * deltaScale)
        // Continuing the example above, 2 over 2.4 is about 0.83, so a gesture scale of 2 acts as
        // about 1.67 when the origin is mapped.
        deltaMatrix.preScale(clampRatio, clampRatio)
        val originViewport = viewport.box.copy()
        val originPoint = PointF(originViewport.left, originViewport.top)
        deltaMatrix.mapSelfPoint(originPoint)
        dx = originPoint.x
        dy = originPoint.y
        return BoxManagerViewArgs(newScale, dx, dy)
    }

    /**
     * The limit rect is the whole bounding rect; limitAndCenterVertical later narrows a copy of it
     * to the current row.
     */
    private fun updateLimitRect() {
        viewportLimitRect = RectF(boundingRect)
    }

    override fun isEnabledContinuousScroll(): Boolean {
        return false
    }

    /**
     * Only the vertical axis is limited or centred here; horizontal placement is left to search
     * and the scroller args.
     */
    override fun alignCenter() {
        limitAndCenterVertical()
    }

    /**
     * Makes the row's box current when the row's visible part, clipped to the padded viewport, is
     * strictly wider than the best row so far, then records that region in lastVisibleRegion for
     * the next row.
     */
    private fun updateCurrentBoxInfo(resultList: List<BoxInfo>, lastVisibleRegion: RectF) {
        if (resultList.isEmpty()){
            return
        }
        val firstBoxInfo = resultList.first()
        val secondBoxInfo = resultList.getOrNull(1)
        val rowVisibleRegion = getRowVisibleRectF(firstBoxInfo, secondBoxInfo)
        val viewportRectWithPadding = getViewportRectWithPadding()
        if (!rowVisibleRegion.intersect(viewportRectWithPadding)) {
            return
        }
        if (rowVisibleRegion.width() > lastVisibleRegion.width()) {
            currentBoxId = computeCurrentBox(firstBoxInfo, secondBoxInfo).id
            lastVisibleRegion.set(rowVisibleRegion)
        }
    }

    /**
     * The right box wins only when its clipped visible width is strictly greater, so ties and a
     * right box outside the padded viewport go to the left box.
     */
    private fun computeCurrentBox(firstBox: BoxInfo, secondBox: BoxInfo?): BoxInfo {
        if (secondBox == null) {
            return firstBox
        }
        val viewportRectWithPadding = getViewportRectWithPadding()
        val secondBoxVisibleRect = secondBox.visibleRect.copy()
        if (!secondBoxVisibleRect.intersect(viewportRectWithPadding)) {
            return firstBox
        }
        val firstBoxVisibleRect = firstBox.visibleRect.copy()
        firstBoxVisibleRect.intersect(viewportRectWithPadding)
        if (secondBoxVisibleRect.width() > firstBoxVisibleRect.width()) {
            return secondBox
        }
        return firstBox
    }

    /**
     * A new list of copy() results, one per box, in the same order.
     */
    override fun copyBoxList(): MutableList<BoxInfo> {
        return boxIdIndexedList.map { it.copy() }.toMutableList()
    }

    /**
     * Applies a gesture matrix. The first visible box's visible rect is mapped through the gesture
     * first, because setScale relays every row and the old position would be lost. The new scale
     * is applied, then the viewport is placed by that box and its offset when one was visible, or
     * by the computed origin otherwise. Finally the current box is refreshed, the viewport is
     * limited to its row and the first row is searched again.
     */
    override fun applyMatrix(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>) {
        val firstVisibleBoxInfo = getFirstVisibleBoxInfoWithMatrix(gestureDeltaMatrix)
        val viewArgs = toBoxManagerViewArgs(gestureDeltaMatrix, displayScaleRange)
        setScale(viewArgs.scale)
        if (firstVisibleBoxInfo == null) {
            scrollTo(viewArgs.viewportLeft, viewArgs.viewportTop)
        } else {
            scrollTo(firstVisibleBoxInfo.id, -firstVisibleBoxInfo.visibleRect.left, -firstVisibleBoxInfo.visibleRect.top)
        }
        updateCurrentBoxId()
        limitAndCenterCurrentDisplayRectF()
        updateFirstVisiblePage()
    }

    private fun getFirstVisibleBoxInfoWithMatrix(gestureDeltaMatrix: Matrix): BoxInfo? {
        val boxInfo = visibleBoxes().firstOrNull() ?: return null
        // Changes only the copy returned by visibleBoxes, not the stored box.
        gestureDeltaMatrix.mapRect(boxInfo.visibleRect)
        return boxInfo
    }

    /**
     * Uses the box with pageId, or the first box when that id is unknown, and does nothing for an
     * empty list. The min scale is the actualScale that scaleToViewportWithAspectScaleCheck leaves
     * on a copy fitted to the slot the box gets in onScaleChanged: the whole viewport for a lone
     * last box at an even index, the left half for other even indexes, the right half for odd
     * ones. The chosen box also becomes current.
     */
    override fun updateCurrentMinScale(pageId: String){
        var boxInfo = boxIdIndexedList.getWithId(pageId)
        if (boxInfo == null) {
            boxInfo = boxIdIndexedList.firstOrNull()
        }
        if (boxInfo == null) {
            return
        }
        val index = boxIdIndexedList.indexOfId(boxInfo.id)
        if (index % columnCount == 0) {
            if (boxIdIndexedList.isLastElement(index)) {
                val viewportRectF = viewport.toZeroOriginRoundRectF()
                val copy = boxInfo.copy()
                copy.scaleToViewportWithAspectScaleCheck(viewportRectF)
                currentMinScale = copy.actualScale
            } else {
                val leftRect = getLeftViewportRectF()
                val copy = boxInfo.copy()
                copy.scaleToViewportWithAspectScaleCheck(leftRect)
                currentMinScale = copy.actualScale
            }
        } else {
            val rightRect = getRightViewportRectF()
            val copy = boxInfo.copy()
            copy.scaleToViewportWithAspectScaleCheck(rightRect)
            currentMinScale = copy.actualScale
        }
        currentBoxId = boxInfo.id
    }

    /**
     * Example: a viewport 1000 wide with gap 10 gives 510..1000 here and 0..490 for the left half,
     * 20 apart.
     */
    private fun getRightViewportRectF(): RectF {
        return RectF(viewport.width() / 2 + gap, 0f, viewport.width(), viewport.height())
    }

    private fun getLeftViewportRectF(): RectF {
        return RectF(0f, 0f, viewport.width() / 2 - gap, viewport.height())
    }

    /**
     * Keeps the horizontal limits of the whole layout but takes the vertical span from the current
     * row, so the viewport is limited or centred vertically against that row only; without a
     * current row, the whole layout is used.
     */
    private fun limitAndCenterVertical() {
        val currentDisplayRect = getCurrentRowDisplayRectF()
        if (currentDisplayRect == null) {
            viewport.box.limitAndCenterVerticalIf(viewportLimitRect, boundingRect)
            return
        }
        val limitRect = viewportLimitRect.copy()
        limitRect.top = currentDisplayRect.top
        limitRect.bottom = currentDisplayRect.bottom
        val boundingRect = boundingRect.copy()
        boundingRect.top = currentDisplayRect.top
        boundingRect.bottom = currentDisplayRect.bottom
        viewport.box.limitAndCenterVerticalIf(limitRect, boundingRect)
    }

    /**
     * Both the limit and the bounding rect are the current row, unlike limitAndCenterVertical,
     * which keeps the layout's horizontal extent.
     */
    private fun limitAndCenterCurrentDisplayRectF() {
        val currentDisplayRect = getCurrentRowDisplayRectF() ?: return
        viewport.box.limitAndCenterIf(currentDisplayRect, currentDisplayRect)
    }

    /**
     * visibleBoxes is called only for its side effects on currentBoxId and the scales; the
     * returned list is discarded.
     */
    private fun updateCurrentBoxId() {
        visibleBoxes()
    }

    private fun reboundViewportEnsureSingleDisplayContainerAfterScroll(baseDisplayRect: RectF) {
        //滚动后若可见多个容器，则将视口限制回当前行的显示区域
        val containerCount = visibleContainerBoxes().size
        // A single container means the viewport already lies within one row. Otherwise the same
        // rect serves as both limit and bound to draw the viewport back, and the search then
        // reflects its new position.
        if (containerCount > 1) {
            viewport.box.limitAndCenterIf(baseDisplayRect, baseDisplayRect)
            updateFirstVisiblePage()
        }
    }
}
