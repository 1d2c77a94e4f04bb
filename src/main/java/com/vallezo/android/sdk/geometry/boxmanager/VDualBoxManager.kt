/*
 * Lays out boxes (pages) in rows of two side by side, with an odd last box filling the viewport
 * width alone, and moves a viewport over that plane like a camera, in document coordinates.
 * setData only stores the boxes. initScale works out the fit scale of the current box and then
 * onScaleChanged positions every box, builds one container per row and updates the bounding and
 * limit rects, so it must run before any scroll or visibility query gives results. Scroll calls
 * move the viewport, centre it horizontally on the current row, then search the containers for the
 * first row in view. visibleBoxes walks the rows in view and, as a side effect, picks currentBoxId
 * and rescales the viewport. Fling handling builds scroller args that scroll inside the current
 * row, snap to the next or previous row, or rebound.
 */
package com.vallezo.android.sdk.geometry.boxmanager

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import com.vallezo.android.sdk.common.collections.StringIndexedArrayList
import com.vallezo.android.sdk.data.Size
import com.vallezo.android.sdk.extension.*
import com.vallezo.android.sdk.geometry.data.BoxFlingArgs
import com.vallezo.android.sdk.geometry.data.BoxInfo
import com.vallezo.android.sdk.geometry.data.BoxManagerViewArgs
import com.vallezo.android.sdk.geometry.extension.*
import com.vallezo.android.sdk.rx.RxScrollerArgs
import com.vallezo.android.sdk.utils.MathUtils
import org.apache.commons.lang3.Range
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * viewport.box always on document coordinate.
 * box info(like page view) and viewport position and size on document coordinate.
 * viewport react like camera.
 *
 * if the automatic calculated ratio(fit screen height) is still less than 1 (it means that the page height is greater than the screen), limit scale to 1.
 * real scale = minScale(calculated ratio) * (>= 1).
 * can understand like: pinch zoom always on camera(viewport) coordinate.
 *
 */
class VDualBoxManager : BoxManager() {

    /**
     * Box index i sits in row i / 2, and in the left column when i is even; for example box 5 is
     * the right box of row 2.
     */
    private val columnCount = 2
    /**
     * Ratio of viewport.actualScale to currentMinScale, set in initScale and never below
     * minDisplayScale(); onScaleChanged scales every row rect by it.
     */
    private var currentDisplayScale = 1.0f
    /**
     * One container per row. Its id is the index of the row's left box ("0", "2", "4", ...), so
     * container k covers boxes 2k and 2k+1. The list is cleared and rebuilt on every
     * onScaleChanged.
     */
    private val containerIdIndexedList  = StringIndexedArrayList<BoxInfo> { it.id }

    /**
     * Free movement is always off: the getter returns false and the setter drops the value.
     */
    override var enableFreeMovePaper: Boolean
        get() = false
        set(value) {
        }

    /**
     * Lower bound for currentDisplayScale in initScale, so no row is drawn smaller than its fit
     * scale.
     */
    fun minDisplayScale(): Float {
        return 1.0F
    }

    /**
     * Padding passed to every verCheck call; it is 0, so rows are tested against the bare
     * viewport.
     */
    private fun gapWithScale(): Float {
        return 0F
    }

    /**
     * Replaces the boxes only; containers, boundingRect and limits stay as they were until
     * initScale runs again.
     */
    override fun setData(boxList: List<BoxInfo>) {
        this.boxIdIndexedList.clear()
        this.boxIdIndexedList.addAll(boxList)
    }

    /**
     * Order matters: the fit scale comes from the new boxes first, then the layout is rebuilt at
     * the viewport's current scale, then the visible row is resolved on the new containers.
     */
    override fun updateDataAndApplyScale(boxList: List<BoxInfo>) {
        setData(boxList)
        updateCurrentMinScale()
        initScale(viewport.actualScale)  // keep scale
        updateFirstVisiblePage()
    }


    /**
     * Position of the box id in the box list, not a row index; divide by columnCount to get the
     * row.
     */
    override fun indexOf(id: String): Int {
        return boxIdIndexedList.indexOfId(id)
    }

    /**
     * Only moves and resizes the box; no layout, search or limit update follows, so callers must
     * trigger those.
     */
    override fun setViewport(viewport: RectF): BoxManager {
        this.viewport.box.set(viewport)
        return this
    }

    override fun updateViewportSize(size: Size, calculate: Boolean) {
        // Without calculation the layout is kept and only the limits and the first visible row are
        // refreshed for the new size.
        if (!calculate) {
            viewport.box.resize(size)
            updateLimitRect()
            updateFirstVisiblePage()
            return
        }

        // keep the first visible virtual box position.
        var offsetX = 0F
        // Defaults used when nothing is in view: the current box at the viewport's scale with no
        // offset.
        var offsetY = 0F
        var actualScale = viewport.actualScale
        var id : String = currentBoxId

        // keep offset X and Y on view port.
        visibleBoxes().firstOrNull()?.let {
            // visibleRect is in viewport coordinates, so its negated left/top is the viewport's
            // offset inside the box; a box whose top is 120 above the viewport top gives offsetY
            // 120, which scrollTo applies again after the resize.
            id = it.id
            actualScale = it.actualScale
            offsetX = -it.visibleRect.left
            offsetY = -it.visibleRect.top
        }
        // The resize must come before initScale because the left and right half rects, and so
        // every row layout, depend on the viewport width.
        viewport.box.resize(size)
        initScale(actualScale)
        scrollTo(id, offsetX, offsetY)
    }



    /**
     * Returns false when the id is unknown or its row has no rect. A row no taller than the
     * viewport is aligned by alignCenterVertical and only offsetX is applied; a taller row with no
     * offset shows its top; otherwise the viewport starts at the row origin, takes both offsets
     * and is pulled back if two rows end up in view.
     */
    override fun scrollTo(boxId: String, offsetX: Float, offsetY: Float): Boolean {
        val (index, _) = boxIdIndexedList.getIndexElementPairWithId(boxId) ?: return false
        // firstVisibleIndex and viewport.id are set before the layout lookup so the row index
        // firstVisibleIndex / columnCount points at this box's row.
        firstVisibleIndex = index
        viewport.id = boxId
        val currentDisplayRectF = getRowDisplayRectF(firstVisibleIndex / columnCount) ?: return false
        // A viewport-sized rect spanning the row's width; aligning it against the row and moving
        // the viewport origin onto it places the viewport.
        val copyTargetDisplayRectF = getTargetDisplayRectF(currentDisplayRectF)

        if (currentDisplayRectF.height() <= viewport.height()) {
            copyTargetDisplayRectF.alignCenterVertical(currentDisplayRectF)
            viewport.box.alignOrigin(copyTargetDisplayRectF)
            scrollBy(offsetX, 0F)
        } else if (offsetX == 0F && offsetY == 0F) {
            copyTargetDisplayRectF.topAlign(currentDisplayRectF)
            viewport.box.alignOrigin(copyTargetDisplayRectF)
            updateFirstVisiblePage()
        } else {
            // Starts from the row's top-left so the offsets are relative to the row, as produced
            // in updateViewportSize and applyMatrix.
            viewport.box.alignOrigin(currentDisplayRectF)
            scrollBy(offsetX, offsetY)
            reboundViewportEnsureSingleDisplayContainerAfterScroll(currentDisplayRectF)
        }
        return true
    }


    /**
     * Absolute move in document coordinates; the search that follows may still snap the viewport
     * back to the first or last row.
     */
    override fun scrollTo(newX: Float, newY: Float) : BoxManager {
        viewport.box.offsetTo(newX, newY)
        updateFirstVisiblePage()
        return this
    }

    /**
     * Relative move; like the absolute one it re-aligns horizontally and re-runs the row search.
     */
    override fun scrollBy(dx: Float, dy: Float) : BoxManager {
        viewport.offset(dx, dy)
        updateFirstVisiblePage()
        return this
    }


    /**
     * Horizontal alignment runs first because it uses the current row from the previous
     * visibleBoxes, then the vertical search resolves the first row in view.
     */
    private fun updateFirstVisiblePage() {
        alignHorizontal()
        search()
    }

    /**
     * Resets firstVisibleIndex to -1 and sets it to the left box index of the first container
     * whose verCheck is 0; for example a match on container 2 gives index 4. If none matches, the
     * viewport is snapped to the first or last row, or the index stays -1.
     */
    private fun search() {
        firstVisibleIndex = -1
        // With no containers, before initScale or with no boxes, the index stays -1 and
        // visibleBoxes returns an empty list.
        if (containerIdIndexedList.size <= 0) {
            return
        }
        val padding = gapWithScale()
        for ((index, container: BoxInfo) in containerIdIndexedList.withIndex()) {
            if (container.verCheck(viewport, padding) == 0) {
                firstVisibleIndex = columnCount * index
                viewport.id = boxIdIndexedList[firstVisibleIndex].id
                return
            }
        }

        // The viewport lies wholly above the first row, so it is moved to that row's top and the
        // first box becomes current.
        var area = containerIdIndexedList.first()
        if (viewport.bottom() < area.top()) {
            firstVisibleIndex = 0
            viewport.id = boxIdIndexedList.first().id
            viewport.box.topAlign(area.box)
            return
        }
        // The viewport runs past the last row, so its bottom is moved to that row's bottom and the
        // last row's left box is taken.
        area = containerIdIndexedList.last()
        if (viewport.bottom() > area.bottom()) {
            firstVisibleIndex = (containerIdIndexedList.size - 1) * columnCount
            viewport.id = boxIdIndexedList[firstVisibleIndex].id
            viewport.moveToBottom(area.bottom())
            return
        }
    }


    /**
     * viewport and visible region.
     * visibleRect(document coordinate => viewport coordinate.)
     */
    override fun visibleBoxes(): List<BoxInfo> {
        // Rows are walked from the first visible row until verCheck is non-zero; rows not crossing
        // the viewport height are skipped. Each box is added as a copy with its visibleRect set,
        // so stored boxes are not changed. The call also sets currentBoxId, currentMinScale and
        // viewport.actualScale, which updateCurrentBoxId relies on.
        val resultList = arrayListOf<BoxInfo>()
        if (firstVisibleIndex < 0) {
            return resultList
        }
        val padding = gapWithScale()
        // Starts empty with height 0 and keeps the tallest visible row region seen so far, shared
        // across the rows of this walk.
        val lastVisibleRegion = RectF()
        for (index in firstVisibleIndex / columnCount until containerIdIndexedList.size) {
            val container = containerIdIndexedList[index]
            if (container.verCheck(viewport, padding) != 0) {
                break
            }
            if (!container.isVisibleIntersectHeight(viewport)) {
                log("not visible height")
                continue
            }
            val rowBoxList = arrayListOf<BoxInfo>()
            // The left box of a row always exists because containers are made for every even
            // index; the right one is absent in an odd last row.
            val leftBoxInfo = boxIdIndexedList[index * columnCount]
            addVisibleBox(leftBoxInfo, rowBoxList)
            boxIdIndexedList.getOrNull(index * columnCount + 1)?.let { rightBoxInfo ->
                addVisibleBox(rightBoxInfo, rowBoxList)
            }
            updateCurrentBoxInfo(rowBoxList, lastVisibleRegion)
            resultList.addAll(rowBoxList)
        }
        // Runs after all rows so the fit scale and viewport scale follow the box chosen as
        // current.
        updateCurrentMinScale(currentBoxId)
        updateViewportActualScale()
        if (BoxManager.DEBUG_LOG) {
            log("visibleBoxInfo size = ${resultList.size}")
        }
        return resultList
    }

    /**
     * Moves the viewport to the position and scale in viewArgs, collects the visible boxes, then
     * restores the viewport, first visible index, fit scale and current box, so the call leaves
     * the manager's state as it was.
     */
    override fun collectVisibleBoxList(viewArgs: BoxManagerViewArgs): List<BoxInfo> {
        val originViewport = viewport.copy()
        val originFirstVisibleIndex = firstVisibleIndex
        val originCurrentBoxId = currentBoxId
        val originCurrentMinScale = currentMinScale
        val visibleBoxList = arrayListOf<BoxInfo>()
        try {
            // Example: current actual scale 2 and requested scale 4 give 0.5, which is passed to
            // scaleRect on the viewport box.
            val scaleRatio: Float = originViewport.actualScale / viewArgs.scale
            viewport.box.offsetTo(viewArgs.viewportLeft, viewArgs.viewportTop)
            viewport.box.scaleRect(scaleRatio)
            updateFirstVisiblePage()
            visibleBoxList.addAll(visibleBoxes())
        } catch (e: Throwable) {
            e.printStackTrace()
        } finally {
            viewport = originViewport
            firstVisibleIndex = originFirstVisibleIndex
            currentMinScale = originCurrentMinScale
            currentBoxId = originCurrentBoxId
        }
        // Runs after the restore, so visibleRect is recomputed against the restored viewport.
        return convertToVisibleBoxList(visibleBoxList)
    }

    /**
     * Updates the given boxes in place and returns the same list.
     */
    override fun convertToVisibleBoxList(list: List<BoxInfo>): List<BoxInfo> {
        list.forEach {
            updateToVisibleBox(it)
        }
        return list
    }

    /**
     * Sets the box's visibleRect from its document rect and the current viewport box.
     */
    override fun updateToVisibleBox(box: BoxInfo) {
        box.updateVisibleRect(viewport.box)
    }


    /**
     * Finds the first box crossing documentRectF by linear scan, then walks the list two boxes at
     * a time and stops at the first pair where neither box crosses it. Boxes are added as copies
     * with visibleRect set.
     */
    override fun collectIntersectsVisibleBoxList(documentRectF: RectF): MutableList<BoxInfo> {
        val list = arrayListOf<BoxInfo>()
        // Could use binary search to improve search performance.
        val firstIntersectIndex = boxIdIndexedList.indexOfFirst { RectF.intersects(documentRectF, it.box) }
        if (firstIntersectIndex < 0) {
            return list
        }

        // Stepping by columnCount checks a box and the one after it on each pass.
        for (index in firstIntersectIndex until boxIdIndexedList.size step columnCount) {
            var hasIntersected = false
            val boxInfo = boxIdIndexedList[index]
            val anotherBoxInfo = boxIdIndexedList.getOrNull(index + 1)

            if (addIntersectBoxInfo(documentRectF, boxInfo, list)) {
                hasIntersected = true
            }

            anotherBoxInfo?.let {
                if (addIntersectBoxInfo(documentRectF, it, list)) {
                    hasIntersected = true
                }
            }

            if (hasIntersected.not()) {
                break
            }
        }
        return list
    }


    /**
     * Same row walk as visibleBoxes but returns containers and leaves the current box and scales
     * untouched; callers use it to count rows in view.
     */
    private fun visibleContainerBoxes(): List<BoxInfo> {
        val resultList = arrayListOf<BoxInfo>()
        if (firstVisibleIndex < 0) {
            return resultList
        }
        val padding = gapWithScale()
        for (index in firstVisibleIndex / columnCount until containerIdIndexedList.size) {
            val containerBoxInfo = containerIdIndexedList[index]
            if (containerBoxInfo.verCheck(viewport, padding) != 0) {
                break
            }
            if (!containerBoxInfo.isVisibleIntersectHeight(viewport)) {
                log("not visible height")
                continue
            }
            resultList.add(containerBoxInfo)
        }
        return resultList
    }

    /**
     * Keeps the viewport scale equal to the scale the current box was laid out at; nothing changes
     * when no box is found.
     */
    private fun updateViewportActualScale() {
        getCurrentOrFirstBoxInfo()?.let {
            viewport.actualScale = it.actualScale
        }
    }


    /**
     * Probe rect one viewport height below the viewport; the previous-screen variant moves it up
     * by the same amount.
     */
    override fun collectNextViewportVisibleBoxList(): MutableList<BoxInfo> {
        val copy = viewport.box.copy().apply {
            offset(0F, height())
        }
        return collectIntersectsVisibleBoxList(copy)
    }

    override fun collectPrevViewportVisibleBoxList(): MutableList<BoxInfo> {
        val copy = viewport.box.copy().apply {
            offset(0F, -height())
        }
        return collectIntersectsVisibleBoxList(copy)
    }

    /**
     * Counts boxes, not rows; 5 boxes give 5 though they fill 3 rows.
     */
    override fun pageCount(): Int {
        return boxIdIndexedList.size
    }

    /**
     * Works on a copy so computing visibleRect never changes the laid-out box.
     */
    private fun addVisibleBox(boxInfo: BoxInfo, resultList: MutableList<BoxInfo>) {
        val copy = boxInfo.copy()
        copy.updateVisibleRect(viewport.box)
        resultList.add(copy)
    }

    override fun currentDisplayScale(): Float {
        return currentDisplayScale
    }

    /**
     * The current box's list index divided by columnCount gives its row, and so its container.
     */
    private fun getCurrentOrFirstContainer(): BoxInfo? {
        val currentBoxInfo = getCurrentOrFirstBoxInfo() ?: return null
        val index = boxIdIndexedList.indexOfId(currentBoxInfo.id) / columnCount
        return containerIdIndexedList.getOrNull(index)
    }



    /**
     * Row of the current box; for example current box 3 gives row 1, made of boxes 2 and 3.
     */
    private fun getCurrentRowDisplayRectF(): RectF? {
        val currentBoxInfo = getCurrentOrFirstBoxInfo() ?: return null
        val index = boxIdIndexedList.indexOfId(currentBoxInfo.id) / columnCount
        return getRowDisplayRectF(index)
    }

    /**
     * Null when the row's left box index is out of range, including row -1 asked for before the
     * first row.
     */
    private fun getRowDisplayRectF(rowIndex: Int): RectF? {
        val boxInfo = boxIdIndexedList.getOrNull(columnCount * rowIndex) ?: return null
        val anotherBoxInfo = boxIdIndexedList.getOrNull(columnCount * rowIndex + 1)
        return getRowDisplayRectF(boxInfo, anotherBoxInfo)
    }


    /**
     * Example: fit scale 0.5 and requested 0.4 give display scale 0.8, raised to 1 with actual
     * scale 0.5; requested 1.0 gives display scale 2 and actual scale 1.0. onScaleChanged reads
     * currentDisplayScale, so the clamped value drives the layout.
     */
    override fun initScale(scale: Float) {
        updateCurrentMinScale(currentBoxId)
        currentDisplayScale = scale / currentMinScale
        val minDisplayScale = minDisplayScale()
        if (currentDisplayScale < minDisplayScale) {
            currentDisplayScale = minDisplayScale
            val actualScale = currentMinScale * minDisplayScale
            viewport.actualScale = actualScale
        } else {
            viewport.actualScale = scale
        }
        onScaleChanged(scale)
    }

    /**
     * Same path as initScale, so every scale change rebuilds all rows.
     */
    override fun setScale(scale: Float) {
        initScale(scale)
    }


    /**
     * lay out every row (one or two boxes) one below another and build a container per row.
     */
    private fun onScaleChanged(scale: Float) {
        // The full viewport and both halves are taken at zero origin and scaled by the display
        // scale, so each box is fitted into its column at the current zoom. A left box in a pair
        // is right-aligned to the left half and its partner left-aligned to the right half, so the
        // pair meets at the centre gap.
        containerIdIndexedList.clear()
        // Running top of the next row; Double keeps the sum from drifting over many rows.
        var previousVisibleHeight = 0.0
        val currentDisplayScale = currentDisplayScale()
        val viewportRectF = viewport.toZeroOriginRoundRectF()
        viewportRectF.scaleRect(currentDisplayScale)
        val leftViewportRectF = getLeftViewportRectF()
        leftViewportRectF.scaleRect(currentDisplayScale)
        val rightViewportRectF = getRightViewportRectF()
        rightViewportRectF.scaleRect(currentDisplayScale)
        for (rowIndex in 0 until boxIdIndexedList.size step columnCount) {
            // The container starts as tall as the scaled viewport, so a short row still takes a
            // full screen of height.
            val pageContainer = BoxInfo(rowIndex.toString(), viewportRectF.copy())
            pageContainer.actualScale = currentDisplayScale
            var containerHeight = pageContainer.box.height().toDouble()
            val boxInfo = boxIdIndexedList[rowIndex]
            val anotherBoxInfo = boxIdIndexedList.getOrNull(rowIndex + 1)
            val rowRect = RectF()
            boxInfo.apply {
                if (anotherBoxInfo != null) {
                    scaleToViewportWithAspectScaleCheck(leftViewportRectF, false)
                    box.rightAlign(leftViewportRectF)
                } else {
                    scaleToViewportWithAspectScaleCheck(viewportRectF, false)
                }
                box.offset(0F, previousVisibleHeight.toFloat())
                updateChildrenDisplayRectF()
                rowRect.set(box)
            }
            anotherBoxInfo?.apply {
                scaleToViewportWithAspectScaleCheck(rightViewportRectF, false)
                box.leftAlign(rightViewportRectF)
                box.offset(0F, previousVisibleHeight.toFloat())
                updateChildrenDisplayRectF()
                rowRect.unionOrCopy(box)
            }
            val rowDisplayHeight = rowRect.height().toDouble()
            // Compared after rounding so a row less than half a unit taller does not grow its
            // container. Example: container 1000 and row 1300 give a container of 1300, and the
            // next row starts 1300 lower.
            if (Math.rint(rowDisplayHeight) > Math.rint(containerHeight)) {
                containerHeight = rowDisplayHeight
                pageContainer.box.bottom = rowDisplayHeight.toFloat()
            }
            // The container spans the row's width and is stacked directly under the previous one.
            pageContainer.box.let {
                it.top = previousVisibleHeight.toFloat()
                it.left = rowRect.left
                it.right = rowRect.right
                it.bottom = (previousVisibleHeight + containerHeight).toFloat()
            }
            containerIdIndexedList.add(pageContainer)
            previousVisibleHeight += containerHeight
        }
        updatePagesBoundingRect()
    }


    /**
     * use the row container list.
     * update a virtual plane, all box info display on it in zero original.
     * max displacement.
     */
    override fun updatePagesBoundingRect() {
        // The union of all row containers; the first container seeds it because the rect starts
        // empty. The limit rect is then copied from it.
        boundingRect.setEmpty()
        containerIdIndexedList.forEach {
            if (boundingRect.isEmpty) {
                boundingRect.set(it.box)
            } else {
                boundingRect.union(it.box)
            }
        }
        updateLimitRect()
    }

    /**
     * The faster axis keeps friction 1 and the other gets Float.MAX_VALUE. When
     * isRestoreScrollBegin is set, the start on the slower axis is taken from the scroll begin
     * position. Example: velocityX 300, velocityY -900 makes vertical the fast axis.
     */
    private fun createContinuousFlingScrollerArgs(boxFlingArgs: BoxFlingArgs): RxScrollerArgs {
        val scrollerArgs = RxScrollerArgs()
        scrollerArgs.velocityX = boxFlingArgs.velocityX
        scrollerArgs.velocityY = boxFlingArgs.velocityY
        scrollerArgs.limitRect = viewportLimitRect.copy()
        if (abs(boxFlingArgs.velocityX) > abs(boxFlingArgs.velocityY)) {
            scrollerArgs.startX = viewport.box.left
            scrollerArgs.startY = if (boxFlingArgs.isRestoreScrollBegin) boxFlingArgs.scrollBeginY else viewport.box.top
            scrollerArgs.frictionX = 1F
            scrollerArgs.frictionY = Float.MAX_VALUE
        } else {
            scrollerArgs.startX = if (boxFlingArgs.isRestoreScrollBegin) boxFlingArgs.scrollBeginX else viewport.box.left
            scrollerArgs.startY = viewport.box.top
            scrollerArgs.frictionX = Float.MAX_VALUE
            scrollerArgs.frictionY = 1F
        }
        return scrollerArgs
    }

    /**
     * Paging needs vertical dominance in both velocity and distance moved since scroll begin, plus
     * a speed of at least minFlingVelocity. Example: velocityY 2000, velocityX 100, moved 40 down
     * and 5 across with minimum 1000 gives the next screen. Any null result falls back to
     * scrolling inside the current row.
     */
    override fun createRxScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        val visibleContainerBoxes = visibleContainerBoxes()
        val currentDisplayRectF = getCurrentRowDisplayRectF() ?: return createContinuousScrollCurrentScrollerArgs(args)
        // Scrolling inside the row is chosen only when one row is in view, that row is taller than
        // the viewport and the viewport lies wholly inside it vertically.
        val containerCount = visibleContainerBoxes.size
        // currentDisplayRectF.height() > viewport.height() : boxRectF > viewport
        if (containerCount <= 1 && currentDisplayRectF.height() > viewport.height() &&
            viewport.bottom() <= currentDisplayRectF.bottom &&
            viewport.top() >= currentDisplayRectF.top) {
            log("continuous fling in current display rect")
            return createContinuousScrollCurrentScrollerArgs(args)
        }
        val userVelocity = args.velocityY
        val minFlingVelocity = BoxManager.minFlingVelocity
        val translationStartX = abs(viewport.left() - args.scrollBeginX)
        val translationStartY = abs(viewport.top() - args.scrollBeginY)
        val isEnabledFlingPageByOrientation = abs(args.velocityY) > abs(args.velocityX) && translationStartY > translationStartX
        val isEnabledFlingPageByVelocity = abs(userVelocity) >= minFlingVelocity
        val isEnabledFlingPage = isEnabledFlingPageByOrientation && isEnabledFlingPageByVelocity
        val scrollerArgs = if (isEnabledFlingPage && userVelocity > 0) {
            log("next screen")
            createNextScreenScrollerArgs(args)
        } else if (isEnabledFlingPage && userVelocity < 0) {
            log("prev screen")
            createPrevScreenScrollerArgs(args)
        } else {
            log("rebound screen")
            createReboundCurrentScreenScrollerArgs()
        }
        // Only page and rebound args get this flag; the continuous fallback keeps the default.
        scrollerArgs?.isEnabledAbortFlingAnimation = false
        if (BoxManager.DEBUG_LOG && scrollerArgs != null) {
            log("userVelocity = $userVelocity, minFlingVelocity = ${BoxManager.minFlingVelocity}, scrollArgs = ${scrollerArgs.debugString}")
        }
        return scrollerArgs ?: createContinuousScrollCurrentScrollerArgs(args)
    }

    /**
     * Shrinking the row rect by the viewport size turns it into a bound for the viewport's
     * top-left; a row from 0 to 3000 with a viewport 1000 high lets the top range over 0 to 2000.
     * Without a current row the base limit rect stays.
     */
    private fun createContinuousScrollCurrentScrollerArgs(boxFlingArgs: BoxFlingArgs): RxScrollerArgs {
        log("create continuous fling in current display rect")
        val scrollerArgs = createContinuousFlingScrollerArgs(boxFlingArgs)
        getCurrentRowDisplayRectF()?.let {
            scrollerArgs.limitRect = it.copy().apply {
                bottom -= viewport.height()
                right -= viewport.width()
            }
            scrollerArgs.flingActionType = RxScrollerArgs.FlingActionType.CONTINUOUS_SCROLL_IN_CURRENT_SCREEN
        }
        return scrollerArgs
    }

    /**
     * The target row is the one after the row where the scroll began, not the current row. The
     * target viewport is aligned by alignCenterVertical when the row fits, else to the row's top.
     * After the shift, the limit's bottom is the target top and its top reaches up to the start.
     * Example: start 500 and target 2000 ask for a velocity covering 1500.
     */
    private fun createNextScreenScrollerArgs(boxFlingArgs: BoxFlingArgs): RxScrollerArgs? {
        val scrollBeginBoxIndex = boxIdIndexedList.indexOfId(boxFlingArgs.scrollBeginBoxId)
        val displayRectF = getRowDisplayRectF(scrollBeginBoxIndex / columnCount + 1) ?: return null
        val copyTargetDisplayRectF = getTargetDisplayRectF(displayRectF)
        if (displayRectF.height() <= viewport.height()) {
            copyTargetDisplayRectF.alignCenterVertical(displayRectF)
        } else {
            copyTargetDisplayRectF.topAlign(displayRectF)
        }
        val scrollerArgs = RxScrollerArgs()
        scrollerArgs.startX = viewport.box.left
        scrollerArgs.startY = viewport.box.top
        scrollerArgs.velocityX = 0F
        copyTargetDisplayRectF.offset(0F, -viewport.height())
        copyTargetDisplayRectF.top = min(scrollerArgs.startY, copyTargetDisplayRectF.top)
        scrollerArgs.limitRect = copyTargetDisplayRectF
        scrollerArgs.velocityY =
            max(boxFlingArgs.velocityY, getAutoScrollToNewBoxVelocityValue(scrollerArgs.limitRect.bottom - viewport.box.top))
        // The larger of the user's speed and the auto speed for the distance is used, so a slow
        // fling still reaches the row.
        scrollerArgs.frictionY = BoxManager.autoScrollToNewBoxFriction
        scrollerArgs.flingActionType = RxScrollerArgs.FlingActionType.NEXT_SCREEN
        return scrollerArgs
    }


    /**
     * Mirror of the next screen: a row taller than the viewport is bottom-aligned so the end of
     * the previous row shows. The limit's top is the target top and its bottom reaches down to the
     * start; velocity is negative with the larger magnitude of the user's speed and the auto
     * speed.
     */
    private fun createPrevScreenScrollerArgs(boxFlingArgs: BoxFlingArgs): RxScrollerArgs? {
        val scrollBeginBoxIndex = boxIdIndexedList.indexOfId(boxFlingArgs.scrollBeginBoxId)
        val displayRectF = getRowDisplayRectF(scrollBeginBoxIndex / columnCount - 1) ?: return null
        val copyTargetDisplayRectF = getTargetDisplayRectF(displayRectF)

        if (displayRectF.height() <= viewport.height()) {
            copyTargetDisplayRectF.alignCenterVertical(displayRectF)
        } else {
            copyTargetDisplayRectF.bottomAlign(displayRectF)
        }
        val scrollerArgs = RxScrollerArgs()
        scrollerArgs.startX = viewport.box.left
        scrollerArgs.startY = viewport.box.top
        scrollerArgs.velocityX = 0F
        copyTargetDisplayRectF.bottom = max(scrollerArgs.startY, copyTargetDisplayRectF.bottom)
        scrollerArgs.limitRect = copyTargetDisplayRectF
        scrollerArgs.velocityY = -max(abs(boxFlingArgs.velocityY), getAutoScrollToNewBoxVelocityValue(viewport.box.top - scrollerArgs.limitRect.top))
        scrollerArgs.frictionY = BoxManager.autoScrollToNewBoxFriction
        scrollerArgs.flingActionType = RxScrollerArgs.FlingActionType.PREV_SCREEN
        return scrollerArgs
    }


    /**
     * The bottom rebound is taken only when the viewport extends below the target; both other
     * branches use the top rebound.
     */
    private fun createReboundCurrentScreenScrollerArgs(): RxScrollerArgs? {
        val targetRectF = getCurrentReboundDisplayRectF() ?: return null
        val scrollerArgs = if (viewport.box.bottom > targetRectF.bottom) {
            log("rebound bottom, targetRectF = $targetRectF, viewportRect = ${viewport.box}")
            createReboundBottomScrollArgs(targetRectF)
        } else if (viewport.box.top < targetRectF.top) {
            log("rebound top, targetRectF = $targetRectF, viewportRect = ${viewport.box}")
            createReboundTopScrollArgs(targetRectF)
        } else {
            log("else, rebound top, targetRectF = $targetRectF, viewportRect = ${viewport.box}")
            createReboundTopScrollArgs(targetRectF)
        }
        scrollerArgs.flingActionType = RxScrollerArgs.FlingActionType.REBOUND_CURRENT_SCREEN
        return scrollerArgs
    }

    /**
     * Target viewport position in the current row: aligned by alignCenterVertical when the row
     * fits, else to the row's bottom if the viewport overran it, else to its top.
     */
    private fun getCurrentReboundDisplayRectF(): RectF? {
        val currentDisplayRectF = getCurrentRowDisplayRectF() ?: return null
        val copyTargetDisplayRectF = getTargetDisplayRectF(currentDisplayRectF)

        if (currentDisplayRectF.height() <= viewport.height()) {
            log("alignCenterVertical")
            copyTargetDisplayRectF.alignCenterVertical(currentDisplayRectF)
        } else if (viewport.box.bottom > currentDisplayRectF.bottom) {
            log("bottomAlign")
            copyTargetDisplayRectF.bottomAlign(currentDisplayRectF)
        } else if (viewport.box.top < currentDisplayRectF.top) {
            log("topAlign")
            copyTargetDisplayRectF.topAlign(currentDisplayRectF)
        } else {
            log("default align, topAlign")
            copyTargetDisplayRectF.topAlign(currentDisplayRectF)
        }
        return copyTargetDisplayRectF
    }

    /**
     * A new rect with the row's horizontal extent and the viewport's vertical extent, so callers
     * can move it without touching the row or the viewport.
     */
    private fun getTargetDisplayRectF(currentDisplayRectF: RectF): RectF {
        return RectF(currentDisplayRectF.left, viewport.top(), currentDisplayRectF.right, viewport.bottom())
    }


    /**
     * Mutates targetRectF, which becomes the limit rect; its top is the bottom minus the viewport
     * height, and dy is the distance above the start, so the velocity is negated.
     */
    private fun createReboundBottomScrollArgs(targetRectF: RectF): RxScrollerArgs {
        val scrollerArgs = RxScrollerArgs()
        scrollerArgs.startX = viewport.box.left
        scrollerArgs.startY = viewport.box.top
        scrollerArgs.velocityX = 0F
        scrollerArgs.limitRect = targetRectF
        scrollerArgs.limitRect.top = scrollerArgs.limitRect.bottom - viewport.height()
        val dy = scrollerArgs.startY - scrollerArgs.limitRect.top
        scrollerArgs.velocityY = -getAutoScrollToNewBoxVelocityValue(dy)
        scrollerArgs.frictionY = BoxManager.reboundToCurrentBoxInfoFriction
        return scrollerArgs
    }


    /**
     * Mutates targetRectF, shifting it up by its own height so its bottom sits at the old target
     * top; dy is the start minus that line. Example: viewport top 100 and target top 300 give dy
     * -200.
     */
    private fun createReboundTopScrollArgs(targetRectF: RectF): RxScrollerArgs {
        val scrollerArgs = RxScrollerArgs()
        scrollerArgs.startX = viewport.box.left
        scrollerArgs.startY = viewport.box.top
        scrollerArgs.velocityX = 0F
        scrollerArgs.limitRect = targetRectF
        scrollerArgs.limitRect.offset(0F, -scrollerArgs.limitRect.height())
        val dy = scrollerArgs.startY - scrollerArgs.limitRect.bottom
        scrollerArgs.velocityY = getAutoScrollToNewBoxVelocityValue(dy)
        scrollerArgs.frictionY = BoxManager.reboundToCurrentBoxInfoFriction
        return scrollerArgs
    }

    /**
     * Reads one uniform scale (MSCALE_X) and the negated translation, maps the viewport's top-left
     * into gesture space, clamps that window into the equally scaled current row and returns a
     * copy of the matrix moved by the correction. Example: scale 2, left 100, MTRANS_X -50 give
     * real left 250; moved to 200 it posts a translate of 50.
     */
    override fun loadReboundMatrix(matrix: Matrix): Matrix {
        val currentDisplayRectF = getCurrentRowDisplayRectF() ?: return matrix
        val limitRectF = currentDisplayRectF.copy()
        val viewportWindow = viewport.box.copy()
        val boundingRectF = currentDisplayRectF.copy()
        val array = FloatArray(9).apply {
            matrix.getValues(this)
        }
        val scale = array[Matrix.MSCALE_X]
        val transX = -array[Matrix.MTRANS_X]
        val transY = -array[Matrix.MTRANS_Y]
        val realLeft = viewportWindow.left * scale + transX
        val realTop = viewportWindow.top * scale + transY
        viewportWindow.offsetTo(realLeft, realTop)
        limitRectF.scaleRect(scale)
        boundingRectF.scaleRect(scale)
        viewportWindow.limitAndCenterIf(limitRectF, boundingRectF)
        val result = Matrix(matrix)
        // translate real position to new limit and center position.
        val dx = viewportWindow.left - realLeft
        val dy = viewportWindow.top - realTop
        result.postTranslate(-dx, -dy)
        return result
    }

    /**
     * The viewport matrix keeps the gesture's scale but negates its translation, since the
     * viewport moves opposite to the content. Example: display scale 2, gesture scale 3 and
     * maximum 4 clamp to 4, so the ratio is 4/6 and the new scale is 4 times currentMinScale. The
     * viewport's top-left, mapped through the corrected matrix, becomes the new origin.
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
        // Pre-scaling adjusts the scale while leaving the translation already posted unchanged.
        viewportDeltaMatrix.preScale(clampRatio, clampRatio)

        val viewportRect = viewport.box.copy()
        val targetPointF = PointF(viewportRect.left, viewportRect.top)
        viewportDeltaMatrix.mapSelfPoint(targetPointF)

        return BoxManagerViewArgs(newScale, targetPointF.x, targetPointF.y)
    }

    private fun updateLimitRect() {
        // A fresh rect so later edits to the limit do not change boundingRect.
        viewportLimitRect = RectF(boundingRect)
    }

    /**
     * Always false; movement between rows goes through the page and rebound args instead.
     */
    override fun isEnabledContinuousScroll(): Boolean {
        return false
    }

    /**
     * Only horizontal centring; vertical position is left to the row search and the rebound logic.
     */
    override fun alignCenter() {
        alignHorizontal()
    }





    /**
     * The row's combined visible rect is clipped to the padded viewport; intersect changes
     * visibleRegion to the overlap and returns false when there is none. Only a strictly taller
     * region replaces the current box, so on a tie the earlier row wins.
     */
    private fun updateCurrentBoxInfo(resultList: List<BoxInfo>, lastVisibleRegion: RectF) {
        if (resultList.isEmpty()) {
            return
        }
        val boxInfo: BoxInfo = resultList.first()
        val anotherBoxInfo: BoxInfo? = resultList.getOrNull(1)
        val visibleRegion = getRowVisibleRectF(boxInfo, anotherBoxInfo)
        val mapToViewportRectF = getViewportRectWithPadding()
        if (visibleRegion.intersect(mapToViewportRectF).not()) {
            return
        }
        if (visibleRegion.height() > lastVisibleRegion.height()) {
            currentBoxId = computeCurrentBox(boxInfo, anotherBoxInfo).id
            lastVisibleRegion.set(visibleRegion)
        }
    }

    /**
     * viewport coordinate.
     */
    private fun getViewportRectWithPadding(): RectF {
        // Zero-origin rounded viewport inset by half the gap on each side, in the same coordinates
        // as visibleRect.
        return viewport.toZeroOriginRoundRectF().apply {
            inset(gap / 2, gap / 2)
        }
    }

    /**
     * use the max width visible boxInfo of the row as current box.
     * viewport coordinate.
     */
    private fun computeCurrentBox(boxInfo: BoxInfo, anotherBoxInfo: BoxInfo?): BoxInfo {
        // A single box is the answer; with two, the one whose visible part is wider wins, and a
        // tie or a right box with no visible overlap gives the left box.
        if (anotherBoxInfo == null) {
            return boxInfo
        }
        val mapToViewportRectF = getViewportRectWithPadding()

        val anotherVisibleRect = anotherBoxInfo.visibleRect.copy()
        if (anotherVisibleRect.intersect(mapToViewportRectF).not()) {
            return boxInfo
        }

        val visibleRect = boxInfo.visibleRect.copy()
        visibleRect.intersect(mapToViewportRectF)

        return if (anotherVisibleRect.width() > visibleRect.width()) {
            anotherBoxInfo
        } else {
            boxInfo
        }
    }

    /**
     * Each box is copied, so edits to the returned list do not reach the layout.
     */
    override fun copyBoxList(): MutableList<BoxInfo> {
        return boxIdIndexedList.map { it.copy() }.toMutableList()
    }

    /**
     * The first visible box is captured and mapped through the gesture before the scale changes,
     * then the rows are relaid out and the viewport placed so that box keeps its mapped offset.
     * Without a visible box the mapped viewport origin is used. The current box is then chosen
     * again, the viewport clamped into its row and the search run once more.
     */
    override fun applyMatrix(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>) {
        val firstVisibleBoxInfo = getFirstVisibleBoxInfoWithMatrix(gestureDeltaMatrix)
        val viewArgs = toBoxManagerViewArgs(gestureDeltaMatrix, displayScaleRange)
        setScale(viewArgs.scale)
        if (firstVisibleBoxInfo == null) {
            scrollTo(viewArgs.viewportLeft, viewArgs.viewportTop)
        } else {
            scrollTo(firstVisibleBoxInfo.id,
                -firstVisibleBoxInfo.visibleRect.left,
                -firstVisibleBoxInfo.visibleRect.top)
        }

        // update current box id.
        updateCurrentBoxId()
        // align center
        limitAndCenterCurrentDisplayRectF()
        updateFirstVisiblePage()
    }

    /**
     * mapRect changes the visibleRect of the copy returned by visibleBoxes, so the laid-out boxes
     * are untouched; calling visibleBoxes also updates currentBoxId and the scales.
     */
    private fun getFirstVisibleBoxInfoWithMatrix(gestureDeltaMatrix: Matrix): BoxInfo? {
        val firstVisibleBoxInfo = visibleBoxes().firstOrNull() ?: return null
        val visibleRect = firstVisibleBoxInfo.visibleRect
        gestureDeltaMatrix.mapRect(visibleRect)
        return firstVisibleBoxInfo
    }


    /**
     * An unknown id falls back to the first box, and an empty list leaves everything unchanged.
     * The fit scale depends on the column: an even-index last box fits the whole viewport, other
     * even indexes the left half, odd indexes the right half. Example: with 5 boxes, box 4 fits
     * the whole width and box 3 the right half.
     */
    override fun updateCurrentMinScale(pageId: String) {
        val currentBoxInfo = boxIdIndexedList.getWithId(pageId) ?: boxIdIndexedList.firstOrNull() ?: return
        val index = boxIdIndexedList.indexOfId(currentBoxInfo.id)
        val isLeft = index % columnCount == 0
        val isAloneInRow = isLeft && boxIdIndexedList.isLastElement(index)
        if (isAloneInRow) {
            val viewportRect = viewport.toZeroOriginRoundRectF()
            val copyBoxInfo = currentBoxInfo.copy().apply {
                scaleToViewportWithAspectScaleCheck(viewportRect)
            }
            currentMinScale = copyBoxInfo.actualScale
        } else if (isLeft) {
            val leftViewportRectF = getLeftViewportRectF()
            val copyBoxInfo = currentBoxInfo.copy().apply {
                scaleToViewportWithAspectScaleCheck(leftViewportRectF)
            }
            currentMinScale = copyBoxInfo.actualScale
        } else {
            val rightViewportRectF = getRightViewportRectF()
            val copyBoxInfo = currentBoxInfo.copy().apply {
                scaleToViewportWithAspectScaleCheck(rightViewportRectF)
            }
            currentMinScale = copyBoxInfo.actualScale
        }
        // Stored after the fallback, so an unknown id makes the first box current.
        currentBoxId = currentBoxInfo.id
    }

    private fun getRightViewportRectF(): RectF {
        // The halves stop and start one gap from the centre; width 1000 with gap 10 gives left 0
        // to 490 and right 510 to 1000.
        return RectF(viewport.width() / 2 + gap, 0F, viewport.width(), viewport.height())
    }

    private fun getLeftViewportRectF(): RectF {
        return RectF(0F, 0F, viewport.width() / 2 - gap, viewport.height())
    }

    private fun alignHorizontal() {
        // With a current row, the horizontal limits are narrowed to that row's extent while
        // vertical limits come from the whole plane; without one the whole plane is used.
        val currentBoxDisplayRectF = getCurrentRowDisplayRectF()
        if (currentBoxDisplayRectF == null) {
            viewport.box.limitAndCenterHorizontalIf(viewportLimitRect, boundingRect)
        } else {
            val centerViewportLimitRect = viewportLimitRect.copy().apply {
                left = currentBoxDisplayRectF.left
                right = currentBoxDisplayRectF.right
            }
            val centerBoundingRect = boundingRect.copy().apply {
                left = currentBoxDisplayRectF.left
                right = currentBoxDisplayRectF.right
            }
            viewport.box.limitAndCenterHorizontalIf(centerViewportLimitRect, centerBoundingRect)
        }
    }

    /**
     * Does nothing when no current row exists; otherwise clamps the viewport into the row.
     */
    private fun limitAndCenterCurrentDisplayRectF() {
        val currentDisplayRectF = getCurrentRowDisplayRectF() ?: return
        viewport.box.limitAndCenterIf(currentDisplayRectF, currentDisplayRectF)
    }

    private fun updateCurrentBoxId() {
        // Called only for its side effects on currentBoxId and the scales; the list is discarded.
        visibleBoxes()
    }

    private fun reboundViewportEnsureSingleDisplayContainerAfterScroll(currentDisplayRectF: RectF) {
        // Applied only when more than one row container is in view after the scroll, pulling the
        // viewport into the given row.
        if (visibleContainerBoxes().size > 1) {
            viewport.box.limitAndCenterIf(currentDisplayRectF, currentDisplayRectF)
            updateFirstVisiblePage()
        }
    }


    private fun getRowDisplayRectF(currentBoxInfo: BoxInfo, anotherBoxInfo: BoxInfo?): RectF {
        // Union of the row's boxes in document coordinates; the right box is optional.
        var displayRectF = currentBoxInfo.box.copy()
        if (anotherBoxInfo != null) {
            displayRectF = displayRectF.unionOrCopy(anotherBoxInfo.box)
        }
        return displayRectF
    }

    private fun getRowVisibleRectF(boxInfo: BoxInfo, anotherBoxInfo: BoxInfo?): RectF {
        // Same union over visibleRect, so the result is in viewport coordinates.
        var visibleRectF = boxInfo.visibleRect.copy()
        if (anotherBoxInfo != null) {
            visibleRectF = visibleRectF.unionOrCopy(anotherBoxInfo.visibleRect)
        }
        return visibleRectF
    }


    private fun addIntersectBoxInfo(documentRectF: RectF, boxInfo: BoxInfo, resultList: MutableList<BoxInfo>): Boolean {
        // Adds a copy with visibleRect set and reports whether the box crossed the rect, which
        // lets the caller stop at the first pair with no hit.
        return if (RectF.intersects(documentRectF, boxInfo.box)) {
            boxInfo.copy().let {
                updateToVisibleBox(it)
                resultList.add(it)
            }
            true
        } else {
            false
        }
    }



}
