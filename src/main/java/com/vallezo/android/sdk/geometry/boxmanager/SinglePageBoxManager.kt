/*
 * Keeps a viewer on one page at a time out of an ordered list of page boxes, so the viewport is
 * clamped and centered against the current page only. Data goes in through setData or
 * updateDataAndApplyScale, which set the fit scale (currentMinScale) and the display scale before
 * placing the viewport. Every scroll or scale change goes through updateFirstVisiblePage, which
 * clamps the viewport and then rebuilds boundingRect and viewportLimitRect from the current page.
 * visibleBoxes is read for its side effects as well as its result: it refreshes currentBoxId,
 * currentMinScale and the page's visible rect, which later steps rely on.
 */
package com.vallezo.android.sdk.geometry.boxmanager

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

import com.vallezo.android.sdk.data.Size
import com.vallezo.android.sdk.extension.mapSelfPoint
import com.vallezo.android.sdk.extension.getMatrixScaleX
import com.vallezo.android.sdk.extension.getMatrixScaleY
import com.vallezo.android.sdk.extension.getMatrixTransX
import com.vallezo.android.sdk.extension.getMatrixTransY
import com.vallezo.android.sdk.extension.getMatrixValue
import com.vallezo.android.sdk.extension.getScaleX
import com.vallezo.android.sdk.geometry.data.BoxFlingArgs
import com.vallezo.android.sdk.geometry.data.BoxInfo
import com.vallezo.android.sdk.geometry.data.BoxManagerViewArgs
import com.vallezo.android.sdk.geometry.extension.alignOrigin
import com.vallezo.android.sdk.geometry.extension.copy
import com.vallezo.android.sdk.geometry.extension.limitAndCenterIf
import com.vallezo.android.sdk.geometry.extension.resize
import com.vallezo.android.sdk.geometry.extension.scaleRect
import com.vallezo.android.sdk.geometry.extension.unionOrCopy
import com.vallezo.android.sdk.rx.RxScrollerArgs
import com.vallezo.android.sdk.utils.CollectionUtils
import com.vallezo.android.sdk.utils.MathUtils

import kotlin.math.abs

import org.apache.commons.lang3.Range

open class SinglePageBoxManager : BoxManager() {

    /**
     * Zoom relative to the fit scale: actual scale divided by currentMinScale, so 1 means the page
     * exactly fits the viewport; initScale never lets it go below minDisplayScale.
     */
    private var currentDisplayScale = 1f

    fun minDisplayScale(): Float = 1f

    override fun setData(boxList: List<BoxInfo>) {
        boxIdIndexedList.clear()
        boxIdIndexedList.addAll(boxList)
    }

    /**
     * The order matters: the fit scale needs the new boxes, initScale divides by that fit scale,
     * and the viewport can only be clamped once the pages have their new scale.
     */
    override fun updateDataAndApplyScale(boxList: List<BoxInfo>) {
        setData(boxList)

        updateCurrentMinScale()
        initScale(viewport.actualScale)

        updateFirstVisiblePage()
    }

    override fun indexOf(id: String): Int = boxIdIndexedList.indexOfId(id)

    override fun setViewport(viewport: RectF): BoxManager {
        this.viewport.box.set(viewport)
        return this
    }

    override fun updateViewportSize(size: Size, calculate: Boolean) {
        viewport.box.resize(size)
        updateLimitRect()
        updateFirstVisiblePage()
    }

    /**
     * Returns false without moving anything if the id is unknown; the offsets are measured from
     * the page's origin, because the viewport is first aligned to that origin.
     */
    override fun scrollTo(boxId: String, offsetX: Float, offsetY: Float): Boolean {
        val onPage = findBoxInfoByPageId(boxId) ?: return false
        firstVisibleIndex = indexOf(boxId)
        viewport.id = boxId
        viewport.box.alignOrigin(onPage.box)
        currentBoxId = boxId
        scrollBy(offsetX, offsetY)
        return true
    }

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
     * Clamping comes first so that the bounding and limit rects are rebuilt from the viewport's
     * final position.
     */
    private fun updateFirstVisiblePage() {
        limitAndCenter()
        updatePagesBoundingRect()
    }

    /**
     * Returns at most one box, the page at firstVisibleIndex, and an empty list when there is no
     * data or the index is out of range. Along the way it sets currentBoxId and currentMinScale
     * (the scale at which a copy of the page fits the viewport), and it updates the real page's
     * visible rect.
     */
    override fun visibleBoxes(): MutableList<BoxInfo> {
        val result = mutableListOf<BoxInfo>()
        if (CollectionUtils.isNullOrEmpty(boxIdIndexedList) || firstVisibleIndex < 0) {
            return result
        }
        val firstVisible = boxIdIndexedList.getOrNull(firstVisibleIndex) ?: return result
        result.add(firstVisible)
        currentBoxId = firstVisible.id

        val copy = firstVisible.copy()
        copy.scaleToViewport(viewport.box.copy())
        currentMinScale = copy.actualScale
        firstVisible.updateVisibleRect(viewport.box)
        return result
    }

    /**
     * Works out the visible pages for another viewport position and scale without changing this
     * manager's state. The viewport is moved and rescaled, the usual update runs, and the finally
     * block puts back the viewport, index, box id and fit scale even when something throws.
     */
    override fun collectVisibleBoxList(viewArgs: BoxManagerViewArgs): List<BoxInfo> {
        val backupViewport = viewport.copy()
        val backupFirstVisibleIndex = firstVisibleIndex
        val backupCurrentBoxId = currentBoxId
        val backupCurrentMinScale = currentMinScale

        val tempVisibleBox = mutableListOf<BoxInfo>()

        try {
            // The ratio of the current scale to the requested one; a current scale of 2 and a
            // requested scale of 1 scale the viewport rect by 2.
            val relativeScale = backupViewport.actualScale / viewArgs.scale
            viewport.box.offsetTo(viewArgs.viewportLeft, viewArgs.viewportTop)
            viewport.box.scaleRect(relativeScale)
            updateFirstVisiblePage()
            tempVisibleBox.addAll(visibleBoxes())
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            viewport = backupViewport
            this.firstVisibleIndex = backupFirstVisibleIndex
            this.currentMinScale = backupCurrentMinScale
            this.currentBoxId = backupCurrentBoxId
        }

        return convertToVisibleBoxList(tempVisibleBox)
    }

    override fun convertToVisibleBoxList(list: List<BoxInfo>): List<BoxInfo> {
        list.forEach { boxInfo -> updateToVisibleBox(boxInfo) }
        return list
    }

    override fun updateToVisibleBox(box: BoxInfo) {
        box.updateVisibleRect(viewport.box)
    }

    /**
     * Tests the document rect against the current page only, and returns a copy so that the stored
     * page's visible rect stays as it is.
     */
    override fun collectIntersectsVisibleBoxList(documentRectF: RectF): MutableList<BoxInfo> {
        val result = mutableListOf<BoxInfo>()
        val firstVisible = boxIdIndexedList.getOrNull(firstVisibleIndex) ?: return result
        if (RectF.intersects(documentRectF, firstVisible.box)) {
            val copy = firstVisible.copy()
            updateToVisibleBox(copy)
            result.add(copy)
        }
        return result
    }

    override fun collectNextViewportVisibleBoxList(): MutableList<BoxInfo> {
        val nextBox = boxIdIndexedList.getOrNull(firstVisibleIndex + 1) ?: return mutableListOf()
        val copy = nextBox.copy()
        updateToVisibleBox(copy)
        return mutableListOf(copy)
    }

    override fun collectPrevViewportVisibleBoxList(): MutableList<BoxInfo> {
        val prevBox = boxIdIndexedList.getOrNull(firstVisibleIndex - 1) ?: return mutableListOf()
        val copy = prevBox.copy()
        updateToVisibleBox(copy)
        return mutableListOf(copy)
    }

    override fun pageCount(): Int = boxIdIndexedList.size

    override fun alignCenter() {
        limitAndCenter()
    }

    /**
     * Builds the snap-back matrix that returns an image transformed by a gesture to a legal
     * position on the current page.
     */
    override fun loadReboundMatrix(matrix: Matrix): Matrix {
        val displayRect = getCurrentDisplayRectF() ?: return matrix
        val documentRectF = displayRect.copy()

        val pageViewportRect = viewport.box.copy()
        val limitRectF = documentRectF.copy()
        val values = FloatArray(9)
        matrix.getValues(values)

        val imageScale = values[Matrix.MSCALE_X]
        val imageBeginX = -values[Matrix.MTRANS_X]
        val imageBeginY = -values[Matrix.MTRANS_Y]

        // The viewport's origin mapped into image space, left * scale + (-transX); with left 100,
        // scale 2 and transX -50 that gives 250.
        val transformedPageCoordinates = PointF(
                pageViewportRect.left * imageScale + imageBeginX,
                pageViewportRect.top * imageScale + imageBeginY
        )
        pageViewportRect.offsetTo(transformedPageCoordinates.x, transformedPageCoordinates.y)

        limitRectF.scaleRect(imageScale)
        documentRectF.scaleRect(imageScale)

        // If clamping moves the viewport, for example 20 px to the right, the post-translate below
        // shifts the image by -20 so that its content follows.
        pageViewportRect.limitAndCenterIf(limitRectF, documentRectF)
        val transformMatrix = Matrix(matrix)
        transformMatrix.postTranslate(-(pageViewportRect.left - transformedPageCoordinates.x),
                -(pageViewportRect.top - transformedPageCoordinates.y))
        return transformMatrix
    }

    /**
     * Turns a gesture delta matrix into a target scale and viewport origin. With a display scale
     * of 2, a gesture scale of 1.5 and a range of [1, 4], preScale is 3, so newScale is 3 *
     * currentMinScale. The origin is the current viewport corner mapped through the clamped scale
     * and the negated translation.
     */
    override fun toBoxManagerViewArgs(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>): BoxManagerViewArgs {
        val matrixValue = gestureDeltaMatrix.getMatrixValue()
        val gestureScrollX = -matrixValue.getMatrixTransX()
        val gestureScrollY = -matrixValue.getMatrixTransY()
        //the delta matrix.
        val tempMatrix = Matrix()
        tempMatrix.setScale(matrixValue.getMatrixScaleX(), matrixValue.getMatrixScaleY())
        tempMatrix.postTranslate(gestureScrollX, gestureScrollY)

        val preScale = currentDisplayScale() * tempMatrix.getScaleX()
        val newDisplayScale = MathUtils.clamp(preScale, displayScaleRange.minimum, displayScaleRange.maximum)
        val newScale = newDisplayScale * currentMinScale
        // The origin is mapped at the clamped scale, the one the pages get.
        val clampRatio = newDisplayScale / preScale
        tempMatrix.preScale(clampRatio, clampRatio)

        val actualOffset = viewport.box.copy().let {
            val point = PointF(it.left, it.top)
            tempMatrix.mapSelfPoint(point)
            point
        }
        return BoxManagerViewArgs(newScale, actualOffset.x, actualOffset.y)
    }

    override fun setScale(scale: Float) {
        initScale(scale)
    }

    /**
     * The fit scale is recomputed for currentBoxId first because the display scale divides by it.
     * With currentMinScale 0.5, a scale of 0.4 gives a display scale of 0.8, which is raised to 1
     * with actualScale 0.5; a scale of 1.0 gives a display scale of 2.
     */
    override fun initScale(scale: Float) {
        this.updateCurrentMinScale(currentBoxId)
        currentDisplayScale = scale / currentMinScale
        currentDisplayScale.let {
            if (it < minDisplayScale()) {
                currentDisplayScale = minDisplayScale()
                viewport.actualScale = minDisplayScale() * currentMinScale
            } else {
                viewport.actualScale = scale
            }
        }
        onScaleChanged(viewport.actualScale)
    }

    /**
     * The page under the gesture is captured before the scale changes. When there is one, the
     * viewport is re-anchored to that page with its visible rect already mapped by the gesture, so
     * the content under the fingers stays put.
     */
    override fun applyMatrix(gestureDeltaMatrix: Matrix, displayScaleRange: Range<Float>) {
        val targetBoxInfo: BoxInfo? = getFirstVisibleBoxInfoWithMatrix(gestureDeltaMatrix)
        val args = toBoxManagerViewArgs(gestureDeltaMatrix, displayScaleRange)
        setScale(args.scale)

        if (targetBoxInfo == null) {
            scrollTo(args.viewportLeft, args.viewportTop)
        } else {
            scrollTo(targetBoxInfo.id, -targetBoxInfo.visibleRect.left, -targetBoxInfo.visibleRect.top)
        }

        updateCurrentBoxId()
        limitAndCenterCurrentDisplayRectF()
        updateFirstVisiblePage()
    }

    /**
     * Uses visibleBoxes only for its side effects on currentBoxId and currentMinScale; the
     * returned list is dropped.
     */
    private fun updateCurrentBoxId() {
        visibleBoxes()
    }

    private fun limitAndCenterCurrentDisplayRectF() {
        val currentDisplayRectF = getCurrentDisplayRectF() ?: return
        viewport.box.limitAndCenterIf(currentDisplayRectF, currentDisplayRectF)
    }

    /**
     * Maps the visibleRect of a copy of the page with the gesture matrix, so the rect that
     * applyMatrix reads outlives the visibleBoxes run of setScale.
     */
    private fun getFirstVisibleBoxInfoWithMatrix(matrix: Matrix): BoxInfo? {
        val targetBoxInfo = visibleBoxes().firstOrNull()?.copy() ?: return null
        val visibleRectF = targetBoxInfo.visibleRect
        matrix.mapRect(visibleRectF)
        return targetBoxInfo
    }

    override fun updateCurrentMinScale(pageId: String) {
        // Falls back to the first page when the id is not found, and does nothing when the list is
        // empty; it also makes the page it used the current one.
        val onPage = boxIdIndexedList.getWithId(pageId) ?: boxIdIndexedList.firstOrNull() ?: return
        val copy = onPage.copy()
        copy.scaleToViewportWithAspectScaleCheck(viewport.toZeroOriginRoundRectF())
        currentMinScale = copy.actualScale
        currentBoxId = copy.id
    }

    override fun currentDisplayScale(): Float = currentDisplayScale

    private fun getCurrentDisplayRectF(): RectF? {
        return getCurrentOrFirstBoxInfo()?.box?.copy()
    }

    /**
     * The limit and bounding rects take their horizontal edges from the current page, so the
     * viewport cannot slide sideways onto another page; the vertical edges stay as they are. With
     * no current page the unmodified rects are used.
     */
    private fun limitAndCenter() {
        val displayRectF = getCurrentDisplayRectF()
        if (displayRectF == null) {
            viewport.box.limitAndCenterIf(viewportLimitRect, boundingRect)
            return
        }
        val newLimitRect = viewportLimitRect.copy()
        newLimitRect.left = displayRectF.left
        newLimitRect.right = displayRectF.right

        val newBoundingRect = boundingRect.copy()
        newBoundingRect.left = displayRectF.left
        newBoundingRect.right = displayRectF.right

        viewport.box.limitAndCenterIf(newLimitRect, newBoundingRect)
    }

    /**
     * Gives every page the new scale, not only the visible one, so that a later page switch finds
     * its size already up to date.
     */
    private fun onScaleChanged(newScale: Float) {
        for (box in boxIdIndexedList) {
            box.scale = newScale
        }
        updatePagesBoundingRect()
    }

    /**
     * Since visibleBoxes returns at most one page, the bounding rect ends up as that page's box,
     * or stays empty when there is none.
     */
    override fun updatePagesBoundingRect() {
        boundingRect.setEmpty()
        visibleBoxes().forEach {
            boundingRect = boundingRect.unionOrCopy(it.box)
        }
        updateLimitRect()
    }

    override fun copyBoxList(): MutableList<BoxInfo> {
        return boxIdIndexedList.map { it.copy() }.toMutableList()
    }

    override fun createRxScrollerArgs(args: BoxFlingArgs): RxScrollerArgs {
        return createContinuousScrollCurrentScrollerArgs(args)
    }

    /**
     * Limits the fling to the current page. Subtracting the viewport size turns the page rect into
     * the range of viewport origins: a page from 0 to 1000 wide with a 400 wide viewport allows
     * left positions from 0 to 600.
     */
    private fun createContinuousScrollCurrentScrollerArgs(boxFlingArgs: BoxFlingArgs): RxScrollerArgs {
        log("create continuous fling in current display rect")
        val scrollerArgs = createContinuousFlingScrollerArgs(boxFlingArgs)
        val currentDocRectF = getCurrentDisplayRectF() ?: return scrollerArgs
        val limitRect = currentDocRectF.copy().apply {
            bottom -= viewport.height()
            right -= viewport.width()
        }
        scrollerArgs.limitRect = limitRect
        scrollerArgs.flingActionType = RxScrollerArgs.FlingActionType.CONTINUOUS_SCROLL_IN_CURRENT_SCREEN
        return scrollerArgs
    }

    private fun createContinuousFlingScrollerArgs(boxFlingArgs: BoxFlingArgs): RxScrollerArgs {
        val scrollerArgs = RxScrollerArgs()
        scrollerArgs.velocityX = boxFlingArgs.velocityX
        scrollerArgs.velocityY = boxFlingArgs.velocityY
        scrollerArgs.limitRect = viewportLimitRect.copy()
        // The axis with the larger speed wins. Float.MAX_VALUE friction on the other axis stops it
        // at once, so a fling with vx -800 and vy 300 moves only horizontally. On the locked axis
        // the start can be restored to the scroll-begin value.
        if (abs(boxFlingArgs.velocityX) > abs(boxFlingArgs.velocityY)) {
            scrollerArgs.startX = viewport.box.left
            scrollerArgs.startY = if (boxFlingArgs.isRestoreScrollBegin) boxFlingArgs.scrollBeginY else viewport.box.top
            scrollerArgs.frictionX = 1f
            scrollerArgs.frictionY = Float.MAX_VALUE
        } else {
            scrollerArgs.startX = if (boxFlingArgs.isRestoreScrollBegin) boxFlingArgs.scrollBeginX else viewport.box.left
            scrollerArgs.startY = viewport.box.top
            scrollerArgs.frictionX = Float.MAX_VALUE
            scrollerArgs.frictionY = 1f
        }
        return scrollerArgs
    }

    override fun isEnabledContinuousScroll(): Boolean = false

    /**
     * The limit rect becomes the current page's box; with no data or an invalid index it is left
     * unchanged.
     */
    private fun updateLimitRect() {
        if (CollectionUtils.isNullOrEmpty(boxIdIndexedList)) {
            return
        }
        val currentDisplayBox = boxIdIndexedList.getOrNull(firstVisibleIndex) ?: return
        viewportLimitRect = currentDisplayBox.box.copy()
    }
}
