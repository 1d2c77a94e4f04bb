/*
 * Lays out a list of boxes as one vertical column, moves a viewport over it, tracks which box is
 * current, and builds fling parameters for a scroller. initScale sets the display scale relative
 * to the current box's fit-to-viewport scale. onScaleChanged then rescales every box in place and
 * stacks one container per box, top to bottom with no gap, so containers and boxes share indexes.
 * Each scroll ends in updateFirstVisiblePage, which first clamps the viewport horizontally to the
 * current box and then searches the containers for the first visible index. visibleBoxes reads
 * that index and, as a side effect, picks the current box, its minimum scale and the viewport's
 * actual scale, so geometry changes are followed by one of these calls.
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
import com.vallezo.android.sdk.geometry.extension.alignCenterVertical
import com.vallezo.android.sdk.geometry.extension.alignOrigin
import com.vallezo.android.sdk.geometry.extension.bottomAlign
import com.vallezo.android.sdk.geometry.extension.copy
import com.vallezo.android.sdk.geometry.extension.limitAndCenterHorizontalIf
import com.vallezo.android.sdk.geometry.extension.limitAndCenterIf
import com.vallezo.android.sdk.geometry.extension.resize
import com.vallezo.android.sdk.geometry.extension.scaleRect
import com.vallezo.android.sdk.geometry.extension.topAlign
import com.vallezo.android.sdk.rx.RxScrollerArgs
import com.vallezo.android.sdk.utils.MathUtils

import org.apache.commons.lang3.Range

import kotlin.math.abs
import kotlin.math.max

/**
 * Vertical continuous layout implementation.
 *
 */
open class VBoxManager : BoxManager() {

    // box list is mapped to containerList
    // index of containerList is box index.
    private val containerIdIndexedList = StringIndexedArrayList<BoxInfo>({ it.id })
    /**
     * Ratio of the viewport's actual scale to currentMinScale. initScale keeps it at or above
     * minDisplayScale(), and onScaleChanged sizes each container as the zero-origin viewport
     * scaled by it.
     */
    private var currentDisplayScale = DEFAULT_SCALE

    /**
     * Free move of a page is not supported in this layout.
     */
    override var enableFreeMovePaper: Boolean
        get() = false
        /**
         * Assignments are discarded, so reads stay false whatever is written.
         */
        set (value) {}

    // minDisplaySale means the minimum threshold of currentDisplayScale, while the
    // actual scale does not change any more, such as currentDisplayScale is 0.9 and
    // minDisplayScale is 1.0, that means actual is disabled from scaling again.
    fun minDisplayScale(): Float =  DEFAULT_SCALE

    /**
     * Replaces the boxes only. Containers, scales and the visible index keep their old values
     * until initScale or a scroll rebuilds them.
     */
    override fun setData(boxList: List<BoxInfo>) {
        boxIdIndexedList.clear()
        boxIdIndexedList.addAll(boxList)
    }

    /**
     * Order matters: the minimum scale must come from the new boxes before initScale divides by it
     * and relays out the column, and the visible-index search must run on the new layout.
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
     * Sets only the rect; no layout or visible-index search runs here.
     */
    override fun setViewport(viewport: RectF): BoxManager {
        this.viewport.box.set(viewport)
        return this
    }

    /**
     * Without calculate, the viewport is resized in place and only the limits and visible index
     * are refreshed; the layout keeps its old scale.
     */
    override fun updateViewportSize(size: Size, calculate: Boolean) {
        if (!calculate) {
            viewport.box.resize(size)
            updateLimitRect()
            updateFirstVisiblePage()
            return
        }
        // calculate new
        var newBoxId = currentBoxId
        var newScale = viewport.actualScale
        var newFixOffsetX = 0f
        var newFixOffsetY = 0f

        // Anchors on the first visible box. Its negated visible-rect origin becomes the offset
        // passed to scrollTo, so the same part of that box stays in view after the relayout.
        visibleBoxes().firstOrNull()?.run {
            // update vars
            newBoxId = id
            newScale = actualScale
            newFixOffsetX = -visibleRect.left
            newFixOffsetY = -visibleRect.top
        }

        // The resize must come before initScale, because both the minimum scale and the container
        // heights are derived from the viewport's zero-origin rect.
        viewport.box.resize(size)
        initScale(newScale)
        scrollTo(newBoxId, newFixOffsetX, newFixOffsetY)

    }

    /**
     * Returns false and leaves all state unchanged when the id is unknown.
     */
    override fun scrollTo(boxId: String, offsetX: Float, offsetY: Float): Boolean {
        val boxPair = boxIdIndexedList.getIndexElementPairWithId(boxId) ?: return false
        firstVisibleIndex = boxPair.first
        viewport.id = boxId

        val box = boxPair.second
        val displayRect = box.box.copy()
        // originalRect spans the box horizontally and the viewport vertically, so it has exactly
        // the viewport's height and serves as the target viewport position on that box.
        val originalRect = getTargetDisplayRectF(displayRect)

        // A box that fits is centered. With a 1920-tall viewport and a 1500-tall box, the target
        // top lands 210 above the box top.
        if (displayRect.height() <= viewport.height()) {
            // box height is lower than or equal to view port height.
            originalRect.alignCenterVertical(displayRect)
            viewport.box.alignOrigin(originalRect)
            // when page height < viewport height, only fix X offset.
            scrollBy(offsetX, 0f)
        } else {

            // A taller box with zero offsets is shown from its top. Any other offset is applied
            // from the box origin.
            val fixRegionOffsetZero = offsetX == 0f && offsetY == 0f

            if (fixRegionOffsetZero) {
                originalRect.topAlign(displayRect)
                viewport.box.alignOrigin(originalRect)
                updateFirstVisiblePage()
            } else {
                viewport.box.alignOrigin(displayRect)
                scrollBy(offsetX, offsetY)
                // when 'box height > viewport height', and the offset bring the drawing
                // area outside the current box region, we rebound the drawing area to
                // the current box region to ensure only one box visible.
                reboundViewportEnsureSingleDisplayContainerAfterScroll(displayRect)
            }
        }
        return true
    }

    /**
     * Like every move here, it ends with the horizontal clamp and a new visible-index search.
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
     * The horizontal clamp runs first, so the search sees the final viewport position.
     */
    private fun updateFirstVisiblePage() {
        this.limitAndCenterHorizontal()
        this.search()
    }

    /**
     * Sets firstVisibleIndex to the first container that verCheck reports as 0, and the viewport
     * id to the box at that index. The index stays -1 when there are no containers, or when
     * nothing matches and the viewport is neither above the first container nor below the last
     * one.
     */
    private fun search()  {
        firstVisibleIndex = -1
        if (containerIdIndexedList.size <= 0) {
            return
        }

        val gap = gapWithScale()

        containerIdIndexedList.forEachIndexed { i, elementBox ->
            val position = elementBox.verCheck(viewport, gap)

            if (position == 0) {
                firstVisibleIndex = i
                viewport.id = boxIdIndexedList[i].id
                return
            }
        }

        // if no match index found, select first or last.
        // that means called out of range element.
        var elementBound = containerIdIndexedList.first()

        // The viewport lies wholly above the column, so it snaps to the top of the first
        // container.
        if (viewport.bottom() < elementBound.top()) {
            firstVisibleIndex = 0
            viewport.id = boxIdIndexedList.first().id
            viewport.box.topAlign(elementBound.box)
            return
        }

        elementBound = containerIdIndexedList.last()
        // The viewport ran past the end of the column, so its bottom is pinned to the last
        // container's bottom.
        if (viewport.bottom() > elementBound.bottom()) {
            firstVisibleIndex = containerIdIndexedList.size - 1
            viewport.id = boxIdIndexedList.last().id
            viewport.moveToBottom(elementBound.bottom())
            return
        }
    }

    /**
     * Returns copies of the boxes whose containers are visible in a row from firstVisibleIndex,
     * each with visibleRect set against the viewport; the list is empty while the index is -1. It
     * also picks the current box, recomputes currentMinScale for it and copies that box's
     * actualScale into the viewport, so it changes state even when the result is ignored.
     */
    override fun visibleBoxes() : List<BoxInfo> {
        val boxes = mutableListOf<BoxInfo>()
        if (firstVisibleIndex < 0) {
            return boxes
        }

        val gap = gapWithScale()

        // Tallest visible region seen so far. It starts empty, so the first box with any visible
        // height is accepted.
        var lastVisibleRegion = RectF()

        for (i in firstVisibleIndex until containerIdIndexedList.size) {
            val elementBox = containerIdIndexedList[i]
            val position = elementBox.verCheck(viewport, gap)

            // Containers are stacked in order, so once one falls outside the viewport, no later
            // one can be inside.
            if (position != 0) {
                // element is out of visible range.
                break
            }

            if (!elementBox.isVisibleIntersectHeight(viewport)) {
                log("not visible height")
                continue
            }

            val box = boxIdIndexedList[i]
            val resultBox = box.copy()

            // current page is visible
            resultBox.updateVisibleRect(viewport.box)
            boxes.add(resultBox)

            // The strict greater-than keeps the earlier box on ties. For example, visible heights
            // of 300 and then 1620 make the second box current.
            updateCurrentBoxInfo(resultBox, lastVisibleRegion) { currentRegion, lastRegion ->
                currentRegion.height() > lastRegion.height()
            }
        }

        // Recomputes the minimum scale from the chosen id and replaces the value set inside
        // updateCurrentBoxInfo.
        updateCurrentMinScale(currentBoxId)
        updateViewportActualScale()

        if (DEBUG_LOG) log("visibleBoxInfo size = ${boxes.size}")

        return boxes
    }

    /**
     * Works out what would be visible at viewArgs' position and scale without keeping that
     * position. Viewport, visible index, current box and minimum scale are saved and restored in
     * finally. Any Throwable is printed, and the boxes gathered so far are still returned. The
     * layout is not rebuilt; the scale change is simulated by scaling the viewport rect.
     */
    override fun collectVisibleBoxList(viewArgs: BoxManagerViewArgs): List<BoxInfo> {
        val tempViewport = viewport.copy()
        val tempFirstVisibleIndex = firstVisibleIndex
        val tempCurrentBoxId = currentBoxId
        val tempCurrentMinScale = currentMinScale
        val visibleBoxList: MutableList<BoxInfo> = mutableListOf()
        try {
            // For example, actual scale 2 and requested scale 1 give a factor of 2 for scaleRect
            // on the viewport.
            val fixDisplayScale = tempViewport.actualScale / viewArgs.scale
            viewport.box.offsetTo(viewArgs.viewportLeft, viewArgs.viewportTop)
            viewport.box.scaleRect(fixDisplayScale)
            updateFirstVisiblePage()
            visibleBoxList.addAll(visibleBoxes())
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            // The saved copy replaces the viewport, which also undoes the actualScale change made
            // inside visibleBoxes.
            viewport = tempViewport
            firstVisibleIndex = tempFirstVisibleIndex
            currentMinScale = tempCurrentMinScale
            currentBoxId = tempCurrentBoxId
        }
        // This runs after the restore, so the returned visible rects are measured against the real
        // viewport, not the simulated one.
        return convertToVisibleBoxList(visibleBoxList)
    }

    /**
     * Mutates the given boxes in place and returns the same list.
     */
    override fun convertToVisibleBoxList(list : List<BoxInfo>) : List<BoxInfo> {
        list.forEach { updateToVisibleBox(it) }
        return list
    }

    override fun updateToVisibleBox(box: BoxInfo) {
        box.updateVisibleRect(viewport.box)
    }

    /**
     * Finds the first box that intersects the rect, then keeps taking the following boxes until
     * one stops intersecting. This relies on the boxes being stacked in index order, which makes
     * the intersecting ones contiguous. The result holds copies with visibleRect set against the
     * current viewport.
     */
    override fun collectIntersectsVisibleBoxList(documentRectF: RectF): MutableList<BoxInfo> {
        val boxes = mutableListOf<BoxInfo>()
        val indexBegin = boxIdIndexedList.indexOfFirst { RectF.intersects(documentRectF, it.box) }

        if (indexBegin < 0) {
            return boxes
        }

        var index = indexBegin
        while (index < boxIdIndexedList.size) {
            val box = boxIdIndexedList[index]
            index++
            if (!RectF.intersects(documentRectF, box.box)) {
                break
            }
            box.copy().also { boxInfo ->
                // has intersection, create visible info.
                updateToVisibleBox(boxInfo)
                boxes.add(boxInfo)
            }
        }
        return boxes
    }

    /**
     * Same walk as visibleBoxes, but it returns the stored container objects and leaves
     * current-box state alone. The fling and rebound code use it only to count visible containers.
     */
    private fun visibleContainerBoxes() : MutableList<BoxInfo> {
        val boxes = mutableListOf<BoxInfo>()
        if (firstVisibleIndex < 0) {
            return boxes
        }

        val gap = gapWithScale()

        for (i in firstVisibleIndex until containerIdIndexedList.size) {

            val elementBox = containerIdIndexedList[i]

            val position = elementBox.verCheck(viewport, gap)

            if (position != 0) {
                // element is out of visible range.
                break
            }

            if (!elementBox.isVisibleIntersectHeight(viewport)) {
                log("not visible height")
                continue
            }

            // current page is visible
            boxes.add(elementBox)
        }

        return boxes
    }

    /**
     * Leaves the viewport scale unchanged when there is no current or first box.
     */
    private fun updateViewportActualScale() {
        viewport.actualScale = getCurrentOrFirstBoxInfo()?.actualScale ?: return
    }

    override fun collectNextViewportVisibleBoxList(): MutableList<BoxInfo> {
        val viewportRect = viewport.box.copy()
        // The shift is exactly one viewport height. A viewport at 1000 with height 1920 queries
        // 2920 to 4840.
        viewportRect.offset(0f, viewportRect.height())
        return collectIntersectsVisibleBoxList(viewportRect)
    }

    override fun collectPrevViewportVisibleBoxList(): MutableList<BoxInfo> {
        val viewportRect = viewport.box.copy()
        // The mirror of the next-screen query, with the rect shifted up by one viewport height.
        viewportRect.offset(0f, -viewportRect.height())
        return collectIntersectsVisibleBoxList(viewportRect)
    }

    override fun pageCount(): Int {
        return boxIdIndexedList.size
    }

    override fun setScale(scale: Float) {
        initScale(scale)
    }

    /**
     * The minimum scale is refreshed first, because both the display scale and the layout depend
     * on it.
     */
    override fun initScale(scale: Float) {
        updateCurrentMinScale(currentBoxId)

        // set currentDisplayScale first!!! ensure onScaleChanged
        currentDisplayScale = scale / currentMinScale

        val minDisplayScale = minDisplayScale()

        // Example: with currentMinScale 0.5, scale 0.4 gives display scale 0.8, which is clamped
        // to 1.0 with actual scale 0.5. Scale 1.0 gives display scale 2.0 and actual scale 1.0.
        if (currentDisplayScale < minDisplayScale) {
            currentDisplayScale = minDisplayScale
            viewport.actualScale = minDisplayScale * currentMinScale
        } else {
            viewport.actualScale = scale
        }
        onScaleChanged(scale)
    }

    override fun currentDisplayScale(): Float {
        return currentDisplayScale
    }

    /**
     * gap between each box, currently none.
     */
    private fun gapWithScale(): Float {
        // Zero, so verCheck tests containers edge to edge.
        return 0F
    }

    private fun getCurrentOrFirstContainer() : BoxInfo? {
        val targetBoxInfo = getCurrentOrFirstBoxInfo() ?: return null
        // Looks up the container at the current or first box's index; the result is null when
        // there is no box or that index has no container.
        return containerIdIndexedList.getOrNull(boxIdIndexedList.indexOfId(targetBoxInfo.id))
    }

    private fun getCurrentDisplayRectF() : RectF? {
        // Returns a copy, so callers can align or offset it without moving the stored box.
        return getCurrentOrFirstBoxInfo()?.box?.copy()
    }

    private fun onScaleChanged(scale: Float) {
        // Rebuilds every container from scratch and rewrites each box's rect in place. Example
        // with a 1080x1920 zero-origin viewport and display scale 1: box 0 scaled to 2400 tall
        // grows container 0 to 0..2400; box 1 scaled to 1500 tall keeps a 1920-tall container at
        // 2400..4320, and its top is shifted down by 2400.
        containerIdIndexedList.clear()

        var containerTop = 0.0
        val currentDisplayScale = currentDisplayScale()

        val containerViewport = this.viewport.toZeroOriginRoundRectF()
        containerViewport.scaleRect(currentDisplayScale)

        boxIdIndexedList.forEachIndexed { i, boxInfo ->
            val containerBoxInfo = BoxInfo(i.toString(), containerViewport.copy())
            containerBoxInfo.actualScale = currentDisplayScale
            var containerHeight = containerBoxInfo.box.height().toDouble()
            boxInfo.scaleToViewportWithAspectScaleCheck(containerBoxInfo.box, false)
            val boxHeight = boxInfo.height().toDouble()

            // Heights are compared after rounding, so a fraction of a pixel above the container
            // height does not grow it.
            if (Math.rint(boxHeight) > Math.rint(containerHeight)) {
                containerHeight = boxHeight
                containerBoxInfo.box.bottom = boxHeight.toFloat()
            }

            // move the box down by the height of the containers above it.
            val boxTop = boxInfo.box.top + containerTop
            // The box keeps the top it got inside its fitted container, plus the height of all
            // containers above it.
            val boxBottom = boxTop + boxHeight
            boxInfo.box.top = boxTop.toFloat()
            boxInfo.box.bottom = boxBottom.toFloat()

            // update children
            boxInfo.updateChildrenDisplayRectF()

            // Each container takes its box's horizontal span and its own stacked vertical span.
            containerBoxInfo.box.also {
                it.left = boxInfo.box.left
                it.top = containerTop.toFloat()
                it.right = boxInfo.box.right
                it.bottom = (containerTop + containerHeight).toFloat()
            }

            containerIdIndexedList.add(containerBoxInfo)
            containerTop += containerHeight
        }
        // The bounding and limit rects must follow the new container positions before any scroll
        // clamps against them.
        updatePagesBoundingRect()
    }

    /**
     * Union of all containers; it stays empty when there are none. The viewport limit is then
     * copied from it.
     */
    override fun updatePagesBoundingRect() {
        boundingRect.setEmpty()
        containerIdIndexedList.forEachIndexed { _, container ->
            if (boundingRect.isEmpty) {
                boundingRect.set(container.box)
            } else {
                boundingRect.union(container.box)
            }
        }
        updateLimitRect()
    }

    private fun createContinuousFlingScrollerArgs(args: BoxFlingArgs) : RxScrollerArgs {
        val scrollArgs = RxScrollerArgs()

        scrollArgs.velocityX = args.velocityX
        scrollArgs.velocityY = args.velocityY
        scrollArgs.limitRect = viewportLimitRect.copy()

        // The axis with the larger speed gets friction 1 and the other gets Float.MAX_VALUE. The
        // other axis's start may be reset to the scroll-begin value when isRestoreScrollBegin is
        // set. For example, |vx| 300 and |vy| 1200 choose the vertical branch.
        if (abs(args.velocityX) > abs(args.velocityY)) {
            scrollArgs.startX = this.viewport.box.left
            scrollArgs.startY = if (args.isRestoreScrollBegin) args.scrollBeginY else viewport.box.top
            // continuous scroll in horizontal direction.
            scrollArgs.frictionX = 1f
            scrollArgs.frictionY = Float.MAX_VALUE
        } else {
            scrollArgs.startX = if (args.isRestoreScrollBegin) args.scrollBeginX else viewport.box.left
            scrollArgs.startY = this.viewport.box.top
            // continuous scroll in vertical direction.
            scrollArgs.frictionX = Float.MAX_VALUE
            scrollArgs.frictionY = 1f
        }
        return scrollArgs
    }

    override fun createRxScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        // visible container
        val containers = this.visibleContainerBoxes()
        // Current visible displayRectF
        val displayRect = getCurrentDisplayRectF()
                ?: return createContinuousScrollCurrentScrollerArgs(args)

        // continuous fling inside the current displayRectF when:
        // 1. only one container is visible;
        // 2. displayRectF is taller than the viewport;
        // 3. the viewport is still inside the current displayRectF.
        val continuesScrollInCurrentDisplayRect = containers.size <= 1 &&
                displayRect.height() > viewport.height()  &&
                viewport.bottom() <= displayRect.bottom && viewport.top() >= displayRect.top

        if (continuesScrollInCurrentDisplayRect) {
            log("continuous fling in current display rect")
            return createContinuousScrollCurrentScrollerArgs(args)
        }

        // before enter create ... method, check the fling args,
        // to check to create scroller parameters.
        val flingVelocity = args.velocityY
        // Paging needs a mainly vertical fling, more vertical than horizontal travel since the
        // scroll began, and |vy| of at least minFlingVelocity. Example: vy -3000, vx 200, 400 px
        // vertical and 30 px horizontal travel, and a minimum of 1000 select the previous screen.
        val enableFlingPageVelocity= minFlingVelocity
        val xDistanceBegin = abs(this.viewport.left() - args.scrollBeginX)
        val yDistanceBegin = abs(this.viewport.top() - args.scrollBeginY)
        val isEnabledFlingPageByOrientation = (abs(args.velocityY) > abs(args.velocityX)) && (yDistanceBegin > xDistanceBegin)
        val velocityAvailable = abs(flingVelocity) >= enableFlingPageVelocity
        val enableFlingPage = isEnabledFlingPageByOrientation && velocityAvailable

        val scrollArgs = when {
            enableFlingPage && flingVelocity > 0 -> {
                log("next screen")
                createNextScreenScrollerArgs(args)
            }

            enableFlingPage && flingVelocity < 0 -> {
                log("prev screen")
                createPrevScreenScrollerArgs(args)
            }

            else -> {
                log("rebound screen")
                createReboundCurrentScreenScrollerArgs()
            }
        }
        // isEnabledAbortFlingAnimation is cleared on each non-null paging or rebound result.
        scrollArgs?.let {
            scrollArgs.isEnabledAbortFlingAnimation = false
            if (DEBUG_LOG) {
                log("userVelocity = $flingVelocity, minFlingVelocity = $minFlingVelocity" +
                        ", scrollArgs = ${scrollArgs.debugString}")
            }
        }

        // A null from the next or previous builder, meaning there is no neighbouring box, falls
        // back to continuous scrolling in the current box.
        return scrollArgs ?: createContinuousScrollCurrentScrollerArgs(args)
    }

    /**
     * the current page is too large to show, just continuous scroll in current page.
     */
    private fun createContinuousScrollCurrentScrollerArgs(args: BoxFlingArgs) : RxScrollerArgs {
        log("create continuous fling in current display rect")
        // Without a current box, the result keeps viewportLimitRect and its default action type.
        val scrollArgs = createContinuousFlingScrollerArgs(args)

        getCurrentDisplayRectF()?.also {
            // The limit is shrunk by the viewport size, so it bounds the viewport's top-left
            // corner. A box spanning 0..3000 with a 1920-tall viewport lets the top range over
            // 0..1080.
            scrollArgs.limitRect = it.copy().also { limitRect ->
                limitRect.bottom -= viewport.height()
                limitRect.right -= viewport.width()
            }
            scrollArgs.flingActionType = RxScrollerArgs.FlingActionType.CONTINUOUS_SCROLL_IN_CURRENT_SCREEN
        }
        return scrollArgs
    }

    /**
     * create scroller data to next page
     */
    private fun createNextScreenScrollerArgs(args: BoxFlingArgs) : RxScrollerArgs? {
        // The neighbour is taken from the box where the scroll began, not from the current box;
        // the method returns null when there is no next box.
        val boxIndex = boxIdIndexedList.indexOfId(args.scrollBeginBoxId)
        val nextBoxInfo = boxIdIndexedList.getOrNull(boxIndex + 1) ?: return null
        val nextRectF = nextBoxInfo.box.copy()
        val nextDisplayRectF = getTargetDisplayRectF(nextRectF)
        // The target viewport is centered on a box that fits and top-aligned on a taller one.
        if (nextRectF.height() <= viewport.height()) {
            nextDisplayRectF.alignCenterVertical(nextRectF)
        } else {
            nextDisplayRectF.topAlign(nextRectF)
        }
        val nextScrollArgs = RxScrollerArgs()

        nextScrollArgs.startX = this.viewport.box.left
        nextScrollArgs.startY = this.viewport.box.top
        nextScrollArgs.velocityX = 0f
        // Offsetting up by the viewport height makes the limit's bottom equal the target viewport
        // top, where the scroll ends. Its top is lowered to startY so the start lies inside. For a
        // next box at 2400 that is taller than a 1920 viewport, the target 2400..4320 becomes a
        // limit of 480..2400.
        nextScrollArgs.limitRect = nextDisplayRectF.apply {
            offset(0f, -viewport.height())
            top = kotlin.math.min(nextScrollArgs.startY, top)
        }
        // The velocity is at least what auto-scroll needs to cover the distance to the target top.
        nextScrollArgs.velocityY = max(args.velocityY,
                getAutoScrollToNewBoxVelocityValue(nextScrollArgs.limitRect.bottom - this.viewport.box.top))
        nextScrollArgs.frictionY = autoScrollToNewBoxFriction
        nextScrollArgs.flingActionType = RxScrollerArgs.FlingActionType.NEXT_SCREEN

        return nextScrollArgs
    }

    /**
     * create scroller data to prev page
     */
    private fun createPrevScreenScrollerArgs(args: BoxFlingArgs) : RxScrollerArgs? {
        val boxIndex = boxIdIndexedList.indexOfId(args.scrollBeginBoxId)
        val prevBoxInfo = boxIdIndexedList.getOrNull(boxIndex - 1) ?: return null
        val prevRectF = prevBoxInfo.box.copy()
        val prevDisplayRectF = getTargetDisplayRectF(prevRectF)

        // A taller previous box is bottom-aligned, so its end comes into view first.
        if (prevRectF.height() <= viewport.height()) {
            prevDisplayRectF.alignCenterVertical(prevRectF)
        } else {
            prevDisplayRectF.bottomAlign(prevRectF)
        }

        val prevScrollArgs = RxScrollerArgs()

        prevScrollArgs.startX = this.viewport.box.left
        prevScrollArgs.startY = this.viewport.box.top
        prevScrollArgs.velocityX = 0f
        // The limit's top is the target viewport top, where the upward scroll stops. Its bottom is
        // raised to startY so the start lies inside.
        prevScrollArgs.limitRect = prevDisplayRectF.apply {
            bottom = max(prevScrollArgs.startY, bottom)
        }
        val velocityValue = max(abs(args.velocityY),
                getAutoScrollToNewBoxVelocityValue(this.viewport.box.top - prevScrollArgs.limitRect.top))
        // The sign is negative because the viewport moves upward.
        prevScrollArgs.velocityY = -velocityValue
        prevScrollArgs.frictionY = autoScrollToNewBoxFriction
        prevScrollArgs.flingActionType = RxScrollerArgs.FlingActionType.PREV_SCREEN

        return prevScrollArgs
    }


    /**
     * Returns null when there is no current box. A viewport below the target's bottom rebounds
     * upward; every other case goes through the top rebound.
     */
    private fun createReboundCurrentScreenScrollerArgs() : RxScrollerArgs? {
        val rectF = getCurrentReboundDisplayRectF() ?: return null
        val args = if (this.viewport.box.bottom > rectF.bottom) {
            log("rebound bottom, targetRectF = $rectF, viewportRect = ${this.viewport.box}")
            createReboundBottomScrollArgs(rectF)
        } else if (this.viewport.box.top < rectF.top) {
            log("rebound top, targetRectF = $rectF, viewportRect = ${this.viewport.box}")
            createReboundTopScrollArgs(rectF)
        } else {
            log("else, rebound top, targetRectF = $rectF, viewportRect = ${this.viewport.box}")
            createReboundTopScrollArgs(rectF)
        }
        args.flingActionType = RxScrollerArgs.FlingActionType.REBOUND_CURRENT_SCREEN
        return args
    }

    /**
     * Aligns the target as the viewport should end up: centered if the box fits, bottom-aligned if
     * the viewport overran the bottom, and top-aligned otherwise.
     */
    private fun getCurrentReboundDisplayRectF() : RectF? {
        val rectF = getCurrentDisplayRectF() ?: return null
        val displayRectF = getTargetDisplayRectF(rectF)
        if (rectF.height() <= viewport.height()) {
            log("alignCenterVertical")
            displayRectF.alignCenterVertical(rectF)
        } else {
            if (this.viewport.box.bottom > rectF.bottom) {
                log("bottomAlign")
                displayRectF.bottomAlign(rectF)
            } else if (this.viewport.box.top < rectF.top) {
                log("topAlign")
                displayRectF.topAlign(rectF)
            } else {
                log("default align, topAlign")
                displayRectF.topAlign(rectF)
            }
        }
        return displayRectF
    }

    private fun getTargetDisplayRectF(displayRectF: RectF): RectF{
        // A new rect with the viewport's height, placed at the viewport's vertical position.
        return RectF(displayRectF.left, viewport.top(), displayRectF.right, viewport.bottom())
    }

    /**
     * Uses targetRectF itself as the limit and mutates it. Because the target has the viewport's
     * height, its top stays in place. With startY 2600 and target top 2400, the distance is 200
     * and the velocity is negative, so the viewport moves up.
     */
    private fun createReboundBottomScrollArgs(targetRectF: RectF) : RxScrollerArgs {
        val scrollArgs = RxScrollerArgs()

        scrollArgs.startX = this.viewport.box.left
        scrollArgs.startY = this.viewport.box.top
        scrollArgs.velocityX = 0f
        scrollArgs.limitRect = targetRectF
        scrollArgs.limitRect.top = scrollArgs.limitRect.bottom - viewport.height()
        val distance = scrollArgs.startY - scrollArgs.limitRect.top
        val velocityValue = getAutoScrollToNewBoxVelocityValue(distance)
        scrollArgs.velocityY = -velocityValue
        scrollArgs.frictionY = reboundToCurrentBoxInfoFriction
        return scrollArgs
    }

    private fun createReboundTopScrollArgs(targetRectF: RectF) : RxScrollerArgs {
        val scrollArgs = RxScrollerArgs()

        scrollArgs.startX = this.viewport.box.left
        scrollArgs.startY = this.viewport.box.top
        scrollArgs.velocityX = 0f
        scrollArgs.limitRect = targetRectF
        // Offsetting by its own height makes the limit's bottom equal the target's top, so the
        // distance is startY minus that top.
        scrollArgs.limitRect.offset(0f, -scrollArgs.limitRect.height())
        val distance = scrollArgs.startY - scrollArgs.limitRect.bottom
        val velocityValue = getAutoScrollToNewBoxVelocityValue(distance)
        scrollArgs.velocityY = velocityValue
        scrollArgs.frictionY = reboundToCurrentBoxInfoFriction
        return scrollArgs
    }

    /**
     * Maps the viewport into the matrix's scaled space, clamps it against the scaled current box
     * rect, and returns a copy of the matrix translated by the inverse of that correction.
     * Example: scale 2, viewport left 100 and MTRANS_X -50 give realLeft 250; clamped to 200,
     * deltaX is -50, so the copy is translated by +50. The input matrix is returned unchanged when
     * there is no current box.
     */
    override fun loadReboundMatrix(matrix: Matrix): Matrix {
        val displayRectF = getCurrentDisplayRectF() ?: return matrix
        val viewportLimitRect = displayRectF.copy()
        val viewportRectF = viewport.box.copy()
        val boundingRect = displayRectF.copy()
        val matrixValues = FloatArray(9)
        matrix.getValues(matrixValues)
        val matrixScale = matrixValues[Matrix.MSCALE_X]

        val transX = -matrixValues[Matrix.MTRANS_X]
        val transY = -matrixValues[Matrix.MTRANS_Y]

        val realLeft = viewportRectF.left * matrixScale + transX
        val realTop = viewportRectF.top * matrixScale + transY

        viewportRectF.offsetTo(realLeft, realTop)

        viewportLimitRect.scaleRect(matrixScale)
        boundingRect.scaleRect(matrixScale)

        viewportRectF.limitAndCenterIf(viewportLimitRect, boundingRect)

        val fixMatrix = Matrix(matrix)

        val resultLeft = viewportRectF.left
        val resultTop = viewportRectF.top

        val deltaX = resultLeft - realLeft
        val deltaY = resultTop - realTop

        fixMatrix.postTranslate(-deltaX, -deltaY)
        return fixMatrix
    }

    /**
     * Turns a gesture matrix into a target scale and viewport origin.
     */
    override fun toBoxManagerViewArgs(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>): BoxManagerViewArgs {
        val matrixValue = gestureDeltaMatrix.getMatrixValue()
        val tx = -matrixValue.getMatrixTransX()
        val ty = -matrixValue.getMatrixTransY()
        val matrix = Matrix()
        matrix.setScale(matrixValue.getMatrixScaleX(), matrixValue.getMatrixScaleY())
        matrix.postTranslate(tx, ty)
        val deltaDisplayScale = matrix.getScaleX()
        val currentDisplayScale: Float = currentDisplayScale()
        val minimumDisplayScale = displayScaleRange.minimum
        val maximumDisplayScale = displayScaleRange.maximum

        val newDisplayScale = MathUtils.clamp(currentDisplayScale * deltaDisplayScale, minimumDisplayScale, maximumDisplayScale)
        val newScale = newDisplayScale * currentMinScale
        // The origin is mapped at the clamped scale, the one the boxes get.
        val clampRatio = newDisplayScale / (currentDisplayScale * deltaDisplayScale)
        matrix.preScale(clampRatio, clampRatio)

        val viewRect = viewport.box.copy()
        val transformedPointF = PointF(viewRect.left, viewRect.top)
        matrix.mapSelfPoint(transformedPointF)

        return BoxManagerViewArgs(newScale, transformedPointF.x, transformedPointF.y)
    }

    private fun updateLimitRect() {
        // The copy keeps later edits to one rect from changing the other.
        viewportLimitRect = RectF(boundingRect)
    }

    override fun isEnabledContinuousScroll(): Boolean {
        return false
    }

    override fun alignCenter() {
        limitAndCenterHorizontal()
    }

    private fun updateCurrentBoxInfo(
            resultBox: BoxInfo,
            lastVisibleRegion: RectF,
            accept: (currentRegion: RectF, lastRegion: RectF) -> Boolean) {
        // Accepts resultBox as current when accept prefers its visible region, clipped to the
        // zero-origin viewport, over the best one so far. It then stores the id and the
        // fit-to-viewport scale, and records the region.
        val visibleRegion = resultBox.visibleRect.copy()
        // the drawing visible region on view port.
        val displayRegion = viewport.toZeroOriginRoundRectF()
        // the visible rect of the visible box, with zero origin.
        if (!visibleRegion.intersect(displayRegion)) {
            // Boxes whose visible rect misses the viewport cannot become current.
            return
        }
        // true : accept the new BoxInfo.
        if (accept(visibleRegion, lastVisibleRegion)) {
            // the value relies on the order that the boxes are iterated.
            currentBoxId = resultBox.id
            // The scale comes from fitting a copy, so the returned visible box keeps its own
            // scale.
            resultBox.copy().also { boxInfo ->
                // calculate currentMinScale.
                boxInfo.scaleToViewportWithAspectScaleCheck(displayRegion)
                currentMinScale = boxInfo.actualScale
            }
            lastVisibleRegion.set(visibleRegion)
        }
    }

    override fun copyBoxList(): MutableList<BoxInfo> {
        return boxIdIndexedList.map {
            it.copy()
        }.toMutableList()
    }

    /**
     * 1. deltaMatrix indicates finger offset;
     * 2. displayScale is clamped to displayScaleRange.
     */
    override fun applyMatrix(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>) {
        // This must be read before setScale, which relays out the column and rewrites the box
        // rects. The result is a copy whose visibleRect was mapped through the gesture matrix.
        val targetVisibleBoxInfo: BoxInfo? = getFirstVisibleBoxInfoWithMatrix(gestureDeltaMatrix)

        val viewArgs = toBoxManagerViewArgs(gestureDeltaMatrix, displayScaleRange)

        // setScale runs initScale, which rebuilds the whole layout at the new scale.
        setScale(viewArgs.scale)

        if (targetVisibleBoxInfo == null) {
            // With no visible box, the viewport is simply moved to the mapped origin.
            scrollTo(viewArgs.viewportLeft, viewArgs.viewportTop)
        } else {
            // the visible rect mapped by the gesture matrix gives the offset in the target box.
            val targetVisibleRect = targetVisibleBoxInfo.visibleRect

            val fixOffsetX = -targetVisibleRect.left
            val fixOffsetY = -targetVisibleRect.top
            scrollTo(targetVisibleBoxInfo.id, fixOffsetX, fixOffsetY)
        }

        // Reruns visibleBoxes to pick the current box at the new position before centering on it.
        updateCurrentBoxId()

        limitAndCenterCurrentDisplayRectF()

        updateFirstVisiblePage()
    }

    private fun getFirstVisibleBoxInfoWithMatrix(gestureDeltaMatrix: Matrix): BoxInfo? {
        // first do search
        val currentBoxInfo = this.visibleBoxes().firstOrNull() ?: return null
        // second modify
        val visibleRectF = currentBoxInfo.visibleRect
        // visibleBoxes returns copies, so mapping this rect leaves the stored boxes untouched.
        gestureDeltaMatrix.mapRect(visibleRectF)
        return currentBoxInfo
    }

    override fun updateCurrentMinScale(pageId: String) {
        // Falls back to the first box when the id is missing, and then currentBoxId becomes that
        // box's id. Nothing changes when there are no boxes.
        val targetBoxInfo: BoxInfo? = boxIdIndexedList.getWithId(pageId) ?: boxIdIndexedList.firstOrNull()

        if (targetBoxInfo == null) {
            return
        }

        targetBoxInfo.copy().also { copyBoxInfo ->
            val boundRegion = viewport.toZeroOriginRoundRectF()
            copyBoxInfo.scaleToViewportWithAspectScaleCheck(boundRegion)
            this.currentMinScale = copyBoxInfo.actualScale
            this.currentBoxId = copyBoxInfo.id
        }
    }

    private fun limitAndCenterHorizontal() {
        // Keeps the vertical extents of the limit and bounding rects but narrows their horizontal
        // span to the current box, so horizontal clamping uses only that box.
        val displayRectF = getCurrentDisplayRectF()
        if (displayRectF == null) {
            this.viewport.box.limitAndCenterHorizontalIf(this.viewportLimitRect, this.boundingRect)
            return
        }
        this.viewport.box.limitAndCenterHorizontalIf(this.viewportLimitRect.copy().also { rect ->
            rect.left = displayRectF.left
            rect.right = displayRectF.right
        }, this.boundingRect.copy().also { rect ->
            rect.left = displayRectF.left
            rect.right = displayRectF.right
        })
    }

    private fun limitAndCenterCurrentDisplayRectF() {
        val displayRectF = getCurrentDisplayRectF() ?: return
        // The same rect serves as both the limit and the bound.
        this.viewport.box.limitAndCenterIf(displayRectF, displayRectF)
    }

    private fun updateCurrentBoxId() {
        // Called only for the side effects of visibleBoxes on the current box and scales.
        visibleBoxes()
    }

    private fun reboundViewportEnsureSingleDisplayContainerAfterScroll(displayRectF: RectF) {
        val visibleContainers: MutableList<BoxInfo> = visibleContainerBoxes()
        // Acts only when the scroll left more than one container visible; the viewport is then
        // pulled back inside the box it scrolled to.
        if (visibleContainers.size > 1) {
            // more than one container visible, rebound into the current display rect
            this.viewport.box.limitAndCenterIf(displayRectF, displayRectF)
            updateFirstVisiblePage()
        }
    }

    companion object {
        private const val DEFAULT_SCALE = 1.0f
    }
}
