/*
 * Lays a list of boxes out in one horizontal row, moves a viewport along that row, and turns
 * scroll, fling and pinch input into viewport moves and scroller arguments. boxIdIndexedList holds
 * the boxes, and containerIdIndexedList holds one container per box at the same index.
 * onScaleChanged rebuilds the containers each time initScale runs, and search, visibleBoxes and
 * the fling builders all depend on that shared index. New data must go through setData, then a
 * currentMinScale refresh, then initScale. After that, scrollTo, scrollBy and applyMatrix move the
 * viewport and call updateFirstVisiblePage to clamp it and recompute firstVisibleIndex.
 * visibleBoxes also picks currentBoxId and sets currentMinScale and viewport.actualScale from the
 * chosen box.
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
import com.vallezo.android.sdk.rx.RxScrollerArgs
import com.vallezo.android.sdk.utils.MathUtils

import kotlin.math.max
import kotlin.math.min

import org.apache.commons.lang3.Range

/**
 * manage and layout multiple boxes horizontally
 */
open class HBoxManager : BoxManager() {
    /**
     * all display container boxes
     */
    private val containerIdIndexedList = StringIndexedArrayList<BoxInfo>({ it.id })
    
    /**
     * current display scale, relative to the current min scale
     */
    private var currentDisplayScale = minDisplayScale()

    /**
     * Always reads false, and the setter discards whatever value it is given.
     */
    override var enableFreeMovePaper: Boolean
        get() = false
        set(value) {}

    /**
     * Lower bound for currentDisplayScale. initScale never lets scale / currentMinScale drop below
     * it, so at 1 the viewport's actualScale never goes under currentMinScale.
     */
    fun minDisplayScale(): Float {
        return 1F
    }

    /**
     * Gap handed to horCheck. At 0, horCheck gets no extra margin, and onScaleChanged places
     * containers back to back anyway.
     */
    private fun gapWithScale(): Float {
        return 0F
    }

    /**
     * Only replaces the boxes; containers, scale and firstVisibleIndex are left as they were. Use
     * updateDataAndApplyScale when the row must be laid out again.
     */
    override fun setData(boxList: List<BoxInfo>) {
        this.boxIdIndexedList.clear()
        this.boxIdIndexedList.addAll(boxList)
    }

    /**
     * Order matters here. currentMinScale must come from the new boxes before initScale divides by
     * it, and updateFirstVisiblePage needs the containers that initScale rebuilds through
     * onScaleChanged.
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
     * With calculate false, the viewport is resized and clamped again but the layout keeps its
     * scale. Otherwise the first visible box's id, actualScale and negated visible-rect offset are
     * captured before resizing. The row is then rebuilt at that scale, and scrollTo puts the same
     * box back at the same offset. If no box is visible, currentBoxId and viewport.actualScale are
     * used with a zero offset.
     */
    override fun updateViewportSize(size: Size, calculate: Boolean) {
        if (!calculate) {
            viewport.box.resize(size)
            updateLimitRect()
            updateFirstVisiblePage()
            return
        }
        var currentViewportId = currentBoxId
        var currentBoxActualScale = viewport.actualScale
        var offsetX = 0F
        var offsetY = 0F
        visibleBoxes().firstOrNull()?.let {
            currentViewportId = it.id
            currentBoxActualScale = it.actualScale
            offsetX = -it.visibleRect.left
            offsetY = -it.visibleRect.top
        }
        // Resize only after the capture above, because visibleBoxes measured against the old
        // viewport size.
        viewport.box.resize(size)
        initScale(currentBoxActualScale)
        scrollTo(currentViewportId, offsetX, offsetY)
    }

    /**
     * scroll to first visible screen
     */
    override fun scrollTo(boxId: String, offsetX: Float, offsetY: Float): Boolean {
        // Returns false without moving when the id is not found. The target rect spans the
        // viewport horizontally and the box vertically. A box no wider than the viewport is
        // centred in it. A wider box either shows its left edge, when both offsets are zero, or is
        // entered at the given offsets; if that leaves two containers visible, the viewport is
        // pulled back inside the box.
        val args = boxIdIndexedList.getIndexElementPairWithId(boxId) ?: return false
        firstVisibleIndex = args.first
        viewport.id = boxId
        val firstVisibleBoxInfo = args.second
        var currentDisplayRectF = firstVisibleBoxInfo.box.copy()
        var targetDisplayRectF = getTargetDisplayRectF(currentDisplayRectF)
        if (currentDisplayRectF.width() <= viewport.width()) {
            // page width is less than viewport width , align center
            targetDisplayRectF.alignCenterHorizontal(currentDisplayRectF)
            viewport.box.alignOrigin(targetDisplayRectF)
            // offsetX is dropped because a centred box has no horizontal room left to scroll.
            scrollBy(0F, offsetY)
        } else {
            if (offsetX == 0F && offsetY == 0F) {
                targetDisplayRectF.leftAlign(currentDisplayRectF)
                viewport.box.alignOrigin(targetDisplayRectF)
                updateFirstVisiblePage()
            } else {
                // The offsets are relative to the box origin. Callers pass the negated left and
                // top of a visibleRect.
                viewport.box.alignOrigin(currentDisplayRectF)
                scrollBy(offsetX, offsetY)
                /**
                 * scrolled to the next box, 1. ensure single display in viewport. 2.limit current viewport inside
                 * currently display box.
                 * */
                reboundViewportEnsureSingleDisplayContainerAfterScroll(currentDisplayRectF)
            }
        }
        return true
    }

    /**
     * Absolute move. updateFirstVisiblePage may then pull the viewport back vertically and, past
     * either end of the row, snap it horizontally.
     */
    override  fun scrollTo(newX: Float, newY: Float): BoxManager {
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
     * limit the viewport vertically, then set firstVisibleIndex
     */
    private fun updateFirstVisiblePage() {
        /**
         * keep the viewport vertically inside the current display box
         * */
        limitAndCenterVertical()
        // Runs after the vertical clamp so that horCheck tests the viewport's final position.
        search()
    }

    /**
     * firstVisibleIndex is reset to -1 first. It stays -1 when there are no containers, or when no
     * container passes horCheck and the viewport is not past either end of the row. viewport.id is
     * read from boxIdIndexedList at the matching index, which works because onScaleChanged adds
     * exactly one container per box, in box order.
     */
    private fun search() {
        firstVisibleIndex = -1
        if (containerIdIndexedList.size <= 0) {
            return
        }
        /**
         * first visible page index range [0, containerIdIndexedList.size)
         * */
        val gap = gapWithScale()
        for (index in 0 until containerIdIndexedList.size) {
            val pageInfo = containerIdIndexedList[index]
            val check = pageInfo.horCheck(viewport, gap)
            if (check == 0) {
                firstVisibleIndex = index
                viewport.id = boxIdIndexedList[index].id
                return
            }
        }
        // No container matched. A viewport lying wholly left of the first container is aligned to
        // it and index 0 is used. A viewport whose right edge passes the last container is moved
        // to that container's end and the last index is used.
        var pageInfo = containerIdIndexedList.first()
        if (viewport.right() < pageInfo.left()) {
            firstVisibleIndex = 0
            viewport.id = boxIdIndexedList.first().id
            viewport.box.leftAlign(pageInfo.box)
            return
        }
        pageInfo = containerIdIndexedList.last()
        if (viewport.right() > pageInfo.right()) {
            firstVisibleIndex = containerIdIndexedList.size - 1
            viewport.id = boxIdIndexedList.last().id
            viewport.box.moveToEnd(pageInfo.box, false)
            return
        }
    }

    /**
     * Walks containers from firstVisibleIndex and stops at the first one whose horCheck is
     * nonzero, skipping those that fail isVisibleIntersectWidth. For each remaining container it
     * returns a copy of the box at the same index, with visibleRect set against the viewport. This
     * is not read-only: currentBoxId, currentMinScale and viewport.actualScale change as a side
     * effect, and updateCurrentBoxId depends on that.
     */
    override fun visibleBoxes(): MutableList<BoxInfo> {
        // returns a empty list when firstVisibleIndex < 0
        val results = ArrayList<BoxInfo>()
        if (firstVisibleIndex < 0) {
            return results
        }
        val gap = gapWithScale()
        // Holds the widest visible strip so far. Because it starts empty, the first box whose
        // visible rect meets the viewport is accepted.
        val lastVisibleRegion = RectF()
        // from index firstVisibleIndex, re-calculate the visible page width
        for (index in firstVisibleIndex until containerIdIndexedList.size) {
            val pageInfo = containerIdIndexedList[index]
            if (pageInfo.horCheck(viewport, gap) != 0) {
                break // no longer try to find any visible boxes
            }
            if (!pageInfo.isVisibleIntersectWidth(viewport)) {
                log("not visible width")
                continue
            }
            val boxInfo = boxIdIndexedList[index].copy()
            boxInfo.updateVisibleRect(viewport.box)
            results.add(boxInfo)
            updateCurrentBoxInfo(boxInfo, lastVisibleRegion) { current, last -> current.width() > last.width() }
        }
        // if at the end of document, currentBoxId, currentMinScale is empty, use first box instead
        updateCurrentMinScale(currentBoxId)
        // viewport.actualScale follows the current box, or the first box when none is current, and
        // stays unchanged when the list is empty.
        updateViewportActualScale()
        if (DEBUG_LOG) {
            log("visibleBoxInfo size = " + results.size)
        }
        return results
    }

    /**
     * collect visible box list (viewArgs), without changing current BoxManager params
     */
    override fun collectVisibleBoxList(viewArgs: BoxManagerViewArgs): List<BoxInfo> {
        // Saves the viewport, firstVisibleIndex, currentBoxId and currentMinScale, moves and
        // rescales the viewport to viewArgs, and collects with visibleBoxes. The finally block
        // restores all four even if collection throws. For example, a cached actualScale of 2 and
        // a viewArgs.scale of 4 pass 0.5 to scaleRect.
        val cacheViewport = viewport.copy()
        val cacheFirstVisibleIndex = firstVisibleIndex
        val cacheCurrentBoxId = currentBoxId
        val cacheCurrentMinScale = this.currentMinScale
        val results = mutableListOf<BoxInfo>()
        try {
            val deltaActualScale = cacheViewport.actualScale / viewArgs.scale
            viewport.box.offsetTo(viewArgs.viewportLeft, viewArgs.viewportTop)
            viewport.box.scaleRect(deltaActualScale)
            updateFirstVisiblePage()
            results.addAll(visibleBoxes())
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            viewport = cacheViewport
            firstVisibleIndex = cacheFirstVisibleIndex
            currentMinScale = cacheCurrentMinScale
            currentBoxId = cacheCurrentBoxId
        }

        // This runs after the finally block, so each copy's visibleRect is recomputed against the
        // restored viewport.
        return convertToVisibleBoxList(results)
    }

    override fun convertToVisibleBoxList(list: List<BoxInfo>) : List<BoxInfo> {
        list.forEach { updateToVisibleBox(it) }
        return list
    }

    override fun updateToVisibleBox(box: BoxInfo) {
        box.updateVisibleRect(viewport.box)
    }

    /**
     * Takes boxes from the first one that intersects documentRectF and stops at the first later
     * box that does not, giving one contiguous run in index order. Returns copies with visible
     * rects, or an empty list when nothing intersects. The local firstVisibleIndex hides the field
     * and leaves it unchanged.
     */
    override fun collectIntersectsVisibleBoxList(documentRectF: RectF): MutableList<BoxInfo> {
        val results = mutableListOf<BoxInfo>()
        val firstVisibleIndex = boxIdIndexedList.indexOfFirst {
            RectF.intersects(documentRectF, it.box)
        }
        if (firstVisibleIndex < 0) {
            return results
        }
        for (index in firstVisibleIndex until boxIdIndexedList.size) {
            val boxInfo = boxIdIndexedList[index]
            if (!RectF.intersects(documentRectF, boxInfo.box)) {
                break
            }
            val copyBoxInfo = boxInfo.copy()
            updateToVisibleBox(copyBoxInfo)
            results.add(copyBoxInfo)
        }
        return results
    }

    /**
     * For multi-screen display, get the screen list
     */
    private fun visibleContainerBoxes(): MutableList<BoxInfo> {
        // returns a empty list when firstVisibleIndex < 0
        val results = ArrayList<BoxInfo>()
        // Same walk as visibleBoxes, but it returns the stored containers themselves and touches
        // no current-box state. Callers use the count to tell whether the viewport spans more than
        // one container.
        if (firstVisibleIndex < 0) {
            return results
        }
        val gap = gapWithScale()
        // from index firstVisibleIndex, re-calculate the visible page width
        for (index in firstVisibleIndex until containerIdIndexedList.size) {
            val pageInfo = containerIdIndexedList[index]
            if (pageInfo.horCheck(viewport, gap) != 0) {
                break // no longer try to find any visible boxes
            }
            if (!pageInfo.isVisibleIntersectWidth(viewport)) {
                log("not visible width")
                continue
            }
            results.add(pageInfo)
        }
        return results
    }

    /**
     * Keeps the previous actualScale when there is no box at all.
     */
    private fun updateViewportActualScale() {
        getCurrentOrFirstBoxInfo()?.let {
            viewport.actualScale = it.actualScale
        }
    }

    /**
     * The viewport rect shifted one viewport width to the right; the previous-viewport variant
     * below shifts it left by the same amount.
     */
    override fun collectNextViewportVisibleBoxList(): List<BoxInfo> {
        val nextViewportRect = this.viewport.box.copy().apply {
            offset(width(), 0F)
        }
        return collectIntersectsVisibleBoxList(nextViewportRect)
    }

    override fun collectPrevViewportVisibleBoxList(): List<BoxInfo> {
        val prevViewportRect = this.viewport.box.copy().apply {
            offset(-width(), 0F)
        }
        return collectIntersectsVisibleBoxList(prevViewportRect)
    }

    override fun pageCount(): Int {
        return this.boxIdIndexedList.size
    }

    override fun setScale(scale: Float) {
        initScale(scale)
    }

    /**
     * Example: with currentMinScale 0.5, a scale of 0.4 gives 0.8, which is below 1. The display
     * scale becomes 1 and actualScale becomes 0.5. A scale of 1.0 gives a display scale of 2 and
     * an actualScale of 1.0.
     */
    override fun initScale(scale: Float) {
        updateCurrentMinScale(currentBoxId)
        currentDisplayScale = when {
            scale / currentMinScale < minDisplayScale() -> {
                currentDisplayScale = minDisplayScale()
                val actualScale = currentMinScale * minDisplayScale()
                viewport.actualScale = actualScale
                currentDisplayScale
            }
            else -> {
                viewport.actualScale = scale
                scale / currentMinScale
            }
        }
        // onScaleChanged lays out from currentDisplayScale, which has just been set; the argument
        // passed here is not read by it.
        onScaleChanged(scale)
    }

    override fun currentDisplayScale(): Float {
        return currentDisplayScale
    }

    /**
     * Maps the current or first box to its container through the shared index. Returns null when
     * there is no box or no container at that index.
     */
    private fun getCurrentOrFirstContainer(): BoxInfo? {
        val current = getCurrentOrFirstBoxInfo() ?: return null
        val index = boxIdIndexedList.indexOfId(current.id)
        return containerIdIndexedList.getOrNull(index)
    }

    /**
     * copy of the current or first box rect, its width may exceed the viewport width
     */
    private fun getCurrentDisplayRectF(): RectF? {
        return getCurrentOrFirstBoxInfo()?.box?.copy()
    }

    /**
     * Rebuilds every container and moves every stored box into place. Example: with a viewport
     * 1080 wide, display scale 1 and box lefts of 0, a box 1080 wide fills container [0,1080]. A
     * next box 1500 wide widens its container, and both span [1080,2580]. The running sum ends at
     * 2580.
     */
    private fun onScaleChanged(scale: Float) {
        containerIdIndexedList.clear()
        var currentSumWidth = 0.0
        var containerWidth: Double
        val displayScale = currentDisplayScale()
        // Each container starts as a copy of the viewport at zero origin, scaled by the display
        // scale.
        val zeroOriginViewportRect = this.viewport.toZeroOriginRoundRectF()
        zeroOriginViewportRect.scaleRect(displayScale)
        boxIdIndexedList.forEachIndexed { index, currentBox ->
            val containerBox = BoxInfo(index.toString(), zeroOriginViewportRect.copy())
            containerBox.actualScale = displayScale
            containerWidth = containerBox.box.width().toDouble()
            currentBox.scaleToViewportWithAspectScaleCheck(containerBox.box, false)
            val currentWidth = currentBox.width().toDouble()
            // box wider than the container: widen the container to fit it
            if (Math.rint(currentWidth) > Math.rint(containerWidth)) {
                containerWidth = currentWidth
                containerBox.box.right = currentWidth.toFloat()
            }
            // The box keeps its offset inside the container and is shifted right by the width of
            // every earlier container. The container then takes the box's top and bottom.
            val left = currentSumWidth + currentBox.box.left
            val right = currentSumWidth + currentBox.box.left + currentWidth
            currentBox.box.left = left.toFloat()
            currentBox.box.right = right.toFloat()
            // Child rects are refreshed only after the box's final horizontal position is set.
            currentBox.updateChildrenDisplayRectF()
            containerBox.box.left = currentSumWidth.toFloat()
            containerBox.box.top = currentBox.box.top
            containerBox.box.right = (currentSumWidth + containerWidth).toFloat()
            containerBox.box.bottom = currentBox.box.bottom
            containerIdIndexedList.add(containerBox)
            currentSumWidth += containerWidth
        }
        updatePagesBoundingRect()
    }

    /**
     * The bounding rect is the union of all containers. The limit rect is then copied from it.
     */
    override fun updatePagesBoundingRect() {
        boundingRect.setEmpty()
        containerIdIndexedList.forEachIndexed { _, boxInfo ->
            if (boundingRect.isEmpty) {
                boundingRect.set(boxInfo.box)
            } else {
                boundingRect.union(boxInfo.box)
            }
        }
        updateLimitRect()
    }

    /**
     * fling args that scroll freely along the dominant fling axis inside the viewport limit rect
     */
    private fun createContinuousFlingScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        // The axis with the larger absolute velocity gets friction 1 and the other gets
        // Float.MAX_VALUE. The other axis starts from the scroll-begin coordinate when
        // isRestoreScrollBegin is set, and from the viewport otherwise.
        val scrollArgs = RxScrollerArgs()
        scrollArgs.velocityX = args.velocityX
        scrollArgs.velocityY = args.velocityY
        scrollArgs.limitRect = viewportLimitRect.copy()
        if (Math.abs(args.velocityX) > Math.abs(args.velocityY)) {
            scrollArgs.startX = viewport.box.left
            scrollArgs.startY = if (args.isRestoreScrollBegin) args.scrollBeginY else viewport.box.top
            scrollArgs.frictionX = 1F
            scrollArgs.frictionY = Float.MAX_VALUE
        } else {
            scrollArgs.startX = if (args.isRestoreScrollBegin) args.scrollBeginX else viewport.box.left
            scrollArgs.startY = viewport.box.top
            scrollArgs.frictionX = Float.MAX_VALUE
            scrollArgs.frictionY = 1F
        }
        return scrollArgs
    }

    /**
     * multi-screen display , fling
     */
    override fun createRxScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        // A fling stays inside the current box when needed. Otherwise it turns the page forward or
        // back, or rebounds. Any builder that yields null falls back to a continuous fling in the
        // current box.
        val currentVisibleContainerBoxes = visibleContainerBoxes()
        val currentDisplayRectF = getCurrentDisplayRectF() ?: return createContinuousScrollCurrentScrollerArgs(args)
        var scrollerArgs: RxScrollerArgs?
        /**
         * only one container BoxInfo displayed, fling in same container BoxInfo.
         */
        if (currentVisibleContainerBoxes.size <= 1 && currentDisplayRectF.width() > viewport.width() && viewport.right() <= currentDisplayRectF.right && viewport.left() >= currentDisplayRectF.left) {
            log("continuous fling in current display rect")
            return createContinuousScrollCurrentScrollerArgs(args)
        }
        val userVelocity = args.velocityX
        val minVelocity = minFlingVelocity
        val horizontalDistance = Math.abs(viewport.left() - args.scrollBeginX)
        val verticalDistance = Math.abs(viewport.top() - args.scrollBeginY)
        // Turning a page needs horizontal dominance in both velocity and distance travelled since
        // the scroll began, plus a speed of at least minFlingVelocity.
        val isEnabledFlingPage = Math.abs(args.velocityY) < Math.abs(args.velocityX)
                && verticalDistance < horizontalDistance
        val isEnabledFlingPageByVelocity = Math.abs(userVelocity) >= minVelocity
        scrollerArgs = when {
            // A positive velocityX leads to the next box and a negative one to the previous box.
            isEnabledFlingPage && isEnabledFlingPageByVelocity && userVelocity > 0F -> {
                log("next screen")
                createNextScreenScrollerArgs(args)
            }
            isEnabledFlingPage && isEnabledFlingPageByVelocity && userVelocity < 0F -> {
                log("prev screen")
                createPrevScreenScrollerArgs(args)
            }
            else -> {
                log("rebound screen")
                createReboundCurrentScreenScrollerArgs()
            }
        }
        // Page and rebound animations are marked so that they cannot be aborted.
        scrollerArgs?.let {
            it.isEnabledAbortFlingAnimation = false
        }
        if (DEBUG_LOG && scrollerArgs != null) {
            log("userVelocity = " + userVelocity + ", minFlingVelocity = " + minFlingVelocity + ", scrollArgs = " + scrollerArgs.debugString)
        }
        // Reached when there is no neighbouring box or no current box to rebound into.
        if (scrollerArgs == null) {
            scrollerArgs = createContinuousScrollCurrentScrollerArgs(args)
        }
        return scrollerArgs!!
    }

    /**
     * The limit is the current box shrunk by the viewport's width and height, so it bounds the
     * viewport's left and top and keeps the viewport inside the box. Example: a box from 0 to 2000
     * with a viewport 1080 wide allows left positions from 0 to 920. Without a current box, the
     * limit from createContinuousFlingScrollerArgs is kept.
     */
    private fun createContinuousScrollCurrentScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        log("create continuous fling in current display rect")
        val scrollArgs = createContinuousFlingScrollerArgs(args)
        getCurrentDisplayRectF()?.let {
            val displayRect = it.copy()
            displayRect.bottom -= viewport.height()
            displayRect.right -= viewport.width()
            scrollArgs.limitRect = displayRect
            scrollArgs.flingActionType = RxScrollerArgs.FlingActionType.CONTINUOUS_SCROLL_IN_CURRENT_SCREEN
        }
        return scrollArgs
    }

    /**
     * create fling from current display box to next display box.
     * @param args current fling args.
     * @return fling controller args, "null" when there is no next box.
     */
    private fun createNextScreenScrollerArgs(
        args: BoxFlingArgs,
    ): RxScrollerArgs? {
        // Returns null when the scroll-begin box is the last one; the caller then falls back to a
        // continuous fling.
        val scrollBeginIndex = boxIdIndexedList.indexOfId(args.scrollBeginBoxId)
        val nextDisplayBox = boxIdIndexedList.getOrNull(scrollBeginIndex + 1) ?: return null
        var currentDisplayRectF = nextDisplayBox.box.copy()
        var targetDisplayRectF = getTargetDisplayRectF(currentDisplayRectF)

        if (currentDisplayRectF.width() <= viewport.width()) {
            targetDisplayRectF.alignCenterHorizontal(currentDisplayRectF)
        } else {
            targetDisplayRectF.leftAlign(currentDisplayRectF)
        }
        val scrollArgs = RxScrollerArgs()
        scrollArgs.startX = viewport.box.left
        scrollArgs.startY = viewport.box.top
        scrollArgs.velocityY = 0F
        // Shifting by one viewport width makes right equal the left edge the viewport should
        // reach. Example: a target from 1080 to 2160 becomes 0 to 1080. With startX at 500, left
        // stays at 0 and the distance is 1080 - 500 = 580.
        targetDisplayRectF.offset(-viewport.width(), 0F)
        targetDisplayRectF.left = min(scrollArgs.startX, targetDisplayRectF.left)
        scrollArgs.limitRect = targetDisplayRectF
        // A slow fling is raised to at least the auto-scroll velocity for the remaining distance,
        // so the move always completes.
        scrollArgs.velocityX = max(
            args.velocityX,
            getAutoScrollToNewBoxVelocityValue(scrollArgs.limitRect.right - viewport.box.left)
        )
        scrollArgs.frictionX = autoScrollToNewBoxFriction
        scrollArgs.flingActionType = RxScrollerArgs.FlingActionType.NEXT_SCREEN
        return scrollArgs
    }

    private fun createPrevScreenScrollerArgs(
        args: BoxFlingArgs
    ): RxScrollerArgs? {
        val scrollBeginIndex = boxIdIndexedList.indexOfId(args.scrollBeginBoxId)
        // Returns null when the scroll-begin box is the first one.
        val prevBoxInfo = boxIdIndexedList.getOrNull(scrollBeginIndex - 1) ?: return null
        var currentDisplayRectF = prevBoxInfo.box.copy()
        var targetDisplayRectF = getTargetDisplayRectF(currentDisplayRectF)
        if (currentDisplayRectF.width() <= viewport.width()) {
            targetDisplayRectF.alignCenterHorizontal(currentDisplayRectF)
        } else {
            targetDisplayRectF.rightAlign(currentDisplayRectF)
        }
        val scrollArgs = RxScrollerArgs()
        scrollArgs.startX = viewport.box.left
        scrollArgs.startY = viewport.box.top
        scrollArgs.velocityY = 0F
        // The limit is widened rightward to startX. Its left edge is the position the viewport
        // should reach.
        targetDisplayRectF.right = max(scrollArgs.startX, targetDisplayRectF.right)
        scrollArgs.limitRect = targetDisplayRectF
        // The velocity is negative for a leftward move, with magnitude at least the auto-scroll
        // velocity for the distance from the viewport's left to the limit's left.
        scrollArgs.velocityX = -max(
            Math.abs(args.velocityX),
            getAutoScrollToNewBoxVelocityValue(viewport.box.left - scrollArgs.limitRect.left)
        )
        scrollArgs.frictionX = autoScrollToNewBoxFriction
        scrollArgs.flingActionType = RxScrollerArgs.FlingActionType.PREV_SCREEN
        return scrollArgs
    }

    /**
     * Returns null without a current box. A viewport overshooting the target's right edge rebounds
     * leftward; every other case uses the left rebound builder.
     */
    private fun createReboundCurrentScreenScrollerArgs(): RxScrollerArgs? {
        val targetRectF = getCurrentReboundDisplayRectF() ?: return null
        val scrollArgs = when {
            viewport.box.right > targetRectF.right -> {
                log("rebound right, targetRectF = " + targetRectF + ", viewportRect = " + viewport.box)
                createReboundRightScrollArgs(targetRectF)
            }
            viewport.box.left < targetRectF.left -> {
                log("rebound left, targetRectF = " + targetRectF + ", viewportRect = " + viewport.box)
                createReboundLeftScrollArgs(targetRectF)
            }
            else -> {
                log("else, rebound left, targetRectF = " + targetRectF + ", viewportRect = " + viewport.box)
                createReboundLeftScrollArgs(targetRectF)
            }
        }
        scrollArgs.flingActionType = RxScrollerArgs.FlingActionType.REBOUND_CURRENT_SCREEN
        return scrollArgs
    }

    /**
     * viewport-sized target rect aligned inside the current display box
     */
    private fun getCurrentReboundDisplayRectF(): RectF? {
        // A box no wider than the viewport is centred. Otherwise the target aligns to whichever
        // side the viewport overshoots, and defaults to the box's left edge when the viewport is
        // inside.
        val currentDisplayRectF = getCurrentDisplayRectF() ?: return null
        val targetRectF = getTargetDisplayRectF(currentDisplayRectF)
        if (currentDisplayRectF.width() <= viewport.width()) {
            log("alignCenterHorizontal")
            targetRectF.alignCenterHorizontal(currentDisplayRectF)
        } else if (viewport.box.right > currentDisplayRectF.right) {
            log("rightAlign")
            targetRectF.rightAlign(currentDisplayRectF)
        } else if (viewport.box.left < currentDisplayRectF.left) {
            log("leftAlign")
            targetRectF.leftAlign(currentDisplayRectF)
        } else {
            log("default align, leftAlign")
            targetRectF.leftAlign(currentDisplayRectF)
        }
        return targetRectF
    }

    /**
     * Uses the viewport's horizontal span and the box's vertical span. Callers then align it
     * horizontally to the box.
     */
    private fun getTargetDisplayRectF(currentDisplayRectF: RectF): RectF {
        return RectF(viewport.left(), currentDisplayRectF.top, viewport.right(), currentDisplayRectF.bottom)
    }

    /**
     * limit.left becomes the left position that puts the viewport's right edge on the target's
     * right edge. Example: a target right of 2160 and a viewport width of 1080 give 1080. With the
     * viewport at 1300 the distance is 220, so velocityX is negative.
     */
    private fun createReboundRightScrollArgs(targetRectF: RectF): RxScrollerArgs {
        val scrollArgs = RxScrollerArgs()
        scrollArgs.startX = viewport.box.left
        scrollArgs.startY = viewport.box.top
        scrollArgs.velocityY = 0F
        scrollArgs.limitRect = targetRectF
        scrollArgs.limitRect.left = scrollArgs.limitRect.right - viewport.width()
        scrollArgs.velocityX = -getAutoScrollToNewBoxVelocityValue(scrollArgs.startX - scrollArgs.limitRect.left)
        scrollArgs.frictionX = reboundToCurrentBoxInfoFriction
        return scrollArgs
    }

    /**
     * Shifting the limit left by its own width makes its right edge equal the target's original
     * left, which is the position measured against startX.
     */
    private fun createReboundLeftScrollArgs(targetRectF: RectF): RxScrollerArgs {
        val scrollArgs = RxScrollerArgs()
        scrollArgs.startX = viewport.box.left
        scrollArgs.startY = viewport.box.top
        scrollArgs.velocityY = 0F
        scrollArgs.limitRect = targetRectF
        scrollArgs.limitRect.offset(-scrollArgs.limitRect.width(), 0F)
        scrollArgs.velocityX = getAutoScrollToNewBoxVelocityValue(scrollArgs.startX - scrollArgs.limitRect.right)
        scrollArgs.frictionX = reboundToCurrentBoxInfoFriction
        return scrollArgs
    }

    /**
     * Maps the viewport origin through the gesture: left = viewport.left * scale - transX. For
     * example, 100 * 2 - 50 gives 150. The current box, scaled the same way, is used as both the
     * limit and the bounds. The returned copy of the matrix is post-translated by whatever
     * correction the clamp applied, and the input matrix is not changed.
     */
    override fun loadReboundMatrix(matrix: Matrix): Matrix {
        val currentDisplayRectF = getCurrentDisplayRectF() ?: return matrix
        val viewportLimitRectF = currentDisplayRectF.copy()
        val viewportRectF = viewport.box.copy()
        val boundingRectF = currentDisplayRectF.copy()
        val values = FloatArray(9)
        matrix.getValues(values)
        val deltaScale = values[Matrix.MSCALE_X]
        val dx = -values[Matrix.MTRANS_X]
        val dy = -values[Matrix.MTRANS_Y]
        val left = viewportRectF.left * deltaScale + dx
        val top = viewportRectF.top * deltaScale + dy
        viewportRectF.offsetTo(left, top)
        viewportLimitRectF.scaleRect(deltaScale)
        boundingRectF.scaleRect(deltaScale)
        viewportRectF.limitAndCenterIf(viewportLimitRectF, boundingRectF)
        val newMatrix = Matrix(matrix)
        newMatrix.postTranslate(-(viewportRectF.left - left), -(viewportRectF.top - top))
        return newMatrix
    }

    /**
     * horizontal display, matrix to BoxManagerViewArgs
     */
    override fun toBoxManagerViewArgs(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>): BoxManagerViewArgs {
        // Scale and negated translation are rebuilt into a fresh matrix. The display scale is
        // clamped to the range, and the mapping is pre-scaled by the clamp ratio. Example: a
        // display scale of 2, a delta of 3 and a maximum of 4 give a new display scale of 4 and a
        // ratio of 4/6. newScale is 4 times currentMinScale.
        val values = gestureDeltaMatrix.getMatrixValue()
        val dx = -values.getMatrixTransX()
        val dy = -values.getMatrixTransY()
        val gestureMatrix = Matrix()
        gestureMatrix.setScale(values.getMatrixScaleX(), values.getMatrixScaleY())
        gestureMatrix.postTranslate(dx, dy)
        val deltaScale = gestureMatrix.getScaleX()
        val newDisplayScale = MathUtils.clamp(currentDisplayScale() * deltaScale, displayScaleRange.minimum, displayScaleRange.maximum)
        val newScale = newDisplayScale * currentMinScale
        // The origin is mapped at the clamped scale, the one the boxes get.
        val clampRatio = newDisplayScale / (currentDisplayScale() * deltaScale)
        gestureMatrix.preScale(clampRatio, clampRatio)
        val viewportRectF = this.viewport.box.copy()
        val mappedPointF = PointF(viewportRectF.left, viewportRectF.top)
        gestureMatrix.mapSelfPoint(mappedPointF)
        return BoxManagerViewArgs(newScale, mappedPointF.x, mappedPointF.y)
    }

    /**
     * general rebound and page turning limit rect
     */
    private fun updateLimitRect() {
        // The limit is a plain copy of the bounding rect. limitAndCenterVertical narrows it per
        // box.
        viewportLimitRect = RectF(boundingRect)
    }

    override fun isEnabledContinuousScroll(): Boolean {
        return false
    }

    /**
     * Only vertical centring applies; horizontal placement is left to search and the fling
     * builders.
     */
    override fun alignCenter() {
        limitAndCenterVertical()
    }

    /**
     * The box with the widest visible strip inside the viewport becomes current. The comparison is
     * strict, so a tie keeps the earlier box. Example: strips 300 and 780 wide make the second box
     * current. currentMinScale comes from scaling a copy of the box into the zero-origin viewport.
     */
    private fun updateCurrentBoxInfo(
        boxInfo: BoxInfo,
        lastVisibleRegion: RectF,
        accept: (RectF, RectF) -> Boolean
    ) {
        val visibleRect = boxInfo.visibleRect.copy()
        // This local zero-origin viewport hides the field within this method.
        val viewport = this.viewport.toZeroOriginRoundRectF()
        if (!visibleRect.intersect(viewport)) {
            // not visible
            return
        }
        if (accept(visibleRect, lastVisibleRegion)) {
            currentBoxId = boxInfo.id
            val currentPageInfo = boxInfo.copy()
            currentPageInfo.scaleToViewportWithAspectScaleCheck(viewport)
            currentMinScale = currentPageInfo.actualScale
            lastVisibleRegion.set(visibleRect)
        }
    }

    override fun copyBoxList(): MutableList<BoxInfo> {
        return boxIdIndexedList.map { it.copy() }.toMutableList()
    }

    /**
     * The first visible box is captured, and its visibleRect mapped through the gesture, before
     * setScale rebuilds the layout. That lets scrollTo return to the same box at the mapped
     * offset. Without a visible box, the viewport moves to the absolute position instead. The
     * current box is then recomputed, and the viewport is kept inside that box.
     */
    override fun applyMatrix(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>) {
        val currentVisibleBox = getFirstVisibleBoxInfoWithMatrix(gestureDeltaMatrix)
        val viewportArgs = toBoxManagerViewArgs(gestureDeltaMatrix, displayScaleRange)
        setScale(viewportArgs.scale)
        if (currentVisibleBox == null) {
            scrollTo(viewportArgs.viewportLeft, viewportArgs.viewportTop)
        } else {
            scrollTo(currentVisibleBox.id, -currentVisibleBox.visibleRect.left, -currentVisibleBox.visibleRect.top)
        }
        updateCurrentBoxId()
        limitAndCenterCurrentDisplayRectF()
        updateFirstVisiblePage()
    }

    /**
     * Maps the visibleRect of the returned copy in place.
     */
    private fun getFirstVisibleBoxInfoWithMatrix(matrix: Matrix): BoxInfo? {
        val boxInfo = visibleBoxes().firstOrNull() ?: return null
        val currentRect = boxInfo.visibleRect
        matrix.mapRect(currentRect)
        return boxInfo
    }

    /**
     * Falls back to the first box when the id is unknown. With no boxes at all, it returns without
     * changing anything.
     */
    override fun updateCurrentMinScale(pageId: String) {
        val pageInfo = boxIdIndexedList.getWithId(pageId) ?: boxIdIndexedList.firstOrNull() ?: return
        val currentPageInfo = pageInfo.copy()
        val viewport = this.viewport.toZeroOriginRoundRectF()
        currentPageInfo.scaleToViewportWithAspectScaleCheck(viewport)
        currentMinScale = currentPageInfo.actualScale
        currentBoxId = currentPageInfo.id
    }

    /**
     * Without a current box, the global limit and bounds are used. Otherwise both keep their
     * horizontal span but take the current box's top and bottom.
     */
    private fun limitAndCenterVertical() {
        val currentContainerRectF = getCurrentDisplayRectF()
        if (currentContainerRectF == null) {
            viewport.box.limitAndCenterVerticalIf(viewportLimitRect, boundingRect)
            return
        }
        val viewportLimitRectF = viewportLimitRect.copy().apply {
            top = currentContainerRectF.top
            bottom = currentContainerRectF.bottom
        }
        val boundingRectF = boundingRect.copy().apply {
            top = currentContainerRectF.top
            bottom = currentContainerRectF.bottom
        }
        viewport.box.limitAndCenterVerticalIf(viewportLimitRectF, boundingRectF)
    }

    /**
     * Limits and centres the viewport using the current box as both the limit and the bounds.
     */
    private fun limitAndCenterCurrentDisplayRectF() {
        val currentDisplayRectF = getCurrentDisplayRectF() ?: return
        viewport.box.limitAndCenterIf(currentDisplayRectF, currentDisplayRectF)
    }

    /**
     * Called only for its side effect: visibleBoxes sets currentBoxId and currentMinScale.
     */
    private fun updateCurrentBoxId() {
        visibleBoxes()
    }

    /**
     * Acts only when more than one container is visible, then pulls the viewport inside the given
     * box and refreshes the visible index.
     */
    private fun reboundViewportEnsureSingleDisplayContainerAfterScroll(currentDisplayRectF: RectF) {
        if (visibleContainerBoxes().size > 1) {
            viewport.box.limitAndCenterIf(currentDisplayRectF, currentDisplayRectF)
            updateFirstVisiblePage()
        }
    }

}
