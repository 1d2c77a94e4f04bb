package com.vallezo.android.sdk.geometry.boxmanager

import android.graphics.RectF
import com.vallezo.android.sdk.geometry.data.BoxInfo
import com.vallezo.android.sdk.geometry.data.BoxManagerViewArgs
import com.vallezo.android.sdk.rx.RxScrollerArgs.FlingActionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * One pass per manager: data and viewport, scroll, scale, visible boxes and fling args, with the
 * positions the managers' comments work out. Density is 1, so page turns need 400 px/s and run at
 * 2000 px/s or more.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BoxManagersTest {

    @Test
    fun singlePageShowsOnePageAtATime() {
        val m = SinglePageBoxManager().load(pages(3, 500f, 1000f), 1000f, 1000f)
        // The 500x1000 page fits the viewport at scale 1 and the viewport is centred on it.
        assertRect(rect(-250f, 0f, 750f, 1000f), m.viewport.box)
        assertEquals(listOf("p0"), m.visibleBoxes().ids())
        // Below the fit scale the pages keep the fit scale that the viewport is raised to.
        m.setScale(0.5f)
        assertRect(rect(0f, 0f, 500f, 1000f), m.findBoxInfoByPageId("p1")!!.box)

        m.scrollTo("p1", 0f, 0f)
        assertEquals(listOf("p1"), m.visibleBoxes().ids())
        assertEquals(listOf("p2"), m.collectNextViewportVisibleBoxList().ids())

        // Pinching 2x about the view origin keeps the page's top-left corner in place; the page is
        // now as wide as the viewport.
        m.applyMatrix(pinch(2f), displayRange)
        assertEquals(2f, m.currentDisplayScale(), 0.001f)
        assertRect(rect(0f, 0f, 1000f, 1000f), m.viewport.box)
        assertRect(rect(0f, 0f, 1000f, 2000f), m.visibleBoxes().single().visibleRect)

        // A fling stays on the page: origins 0..0 x 0..1000, locked to the vertical axis.
        val args = m.createRxScrollerArgs(fling(0f, 1500f, "p1"))
        assertEquals(FlingActionType.CONTINUOUS_SCROLL_IN_CURRENT_SCREEN, args.flingActionType)
        assertRect(rect(0f, 0f, 0f, 1000f), args.limitRect)
        assertEquals(Float.MAX_VALUE, args.frictionX)
        assertEquals(1f, args.frictionY)

        // Another pinch keeps the content under the view's top edge: 500 px down the page is
        // 1000 px at twice the size.
        m.scrollBy(0f, 500f)
        m.applyMatrix(pinch(2f), displayRange)
        assertRect(rect(0f, 1000f, 1000f, 2000f), m.viewport.box)
    }

    @Test
    fun verticalPagesStackAndFlingToTheNextPage() {
        val m = VBoxManager().load(pages(3, 500f, 1000f), 1000f, 1000f)
        // One viewport-sized container per page, the page centred in it.
        assertRect(rect(250f, 1000f, 750f, 2000f), m.findBoxInfoByPageId("p1")!!.box)
        assertEquals(listOf("p0"), m.visibleBoxes().ids())

        m.scrollBy(0f, 500f)
        val visible = m.visibleBoxes()
        assertEquals(listOf("p0", "p1"), visible.ids())
        assertRect(rect(250f, 500f, 750f, 1500f), visible[1].visibleRect)

        // The limit's bottom is the viewport top that shows p1; 500 px to go needs 1500 px/s,
        // raised to 2000.
        val next = m.createRxScrollerArgs(fling(0f, 1000f, "p0"))
        assertEquals(FlingActionType.NEXT_SCREEN, next.flingActionType)
        assertRect(rect(250f, 0f, 750f, 1000f), next.limitRect)
        assertEquals(500f, next.startY)
        assertEquals(2000f, next.velocityY)
        assertEquals(BoxManager.autoScrollToNewBoxFriction, next.frictionY)
        assertFalse(next.isEnabledAbortFlingAnimation)

        m.scrollTo("p1", 0f, 0f)
        assertEquals(listOf("p1"), m.visibleBoxes().ids())
        // At twice the size p1 is 1000x2000 at 500..1500 x 2000..4000; the pinch keeps its top.
        m.applyMatrix(pinch(2f), displayRange)
        assertEquals(2f, m.currentDisplayScale(), 0.001f)
        assertRect(rect(500f, 2000f, 1500f, 3000f), m.viewport.box)
        assertRect(rect(0f, 0f, 1000f, 2000f), m.visibleBoxes().single().visibleRect)
    }

    @Test
    fun horizontalPagesChainAndFlingBothWays() {
        val m = HBoxManager().load(pages(3, 500f, 1000f), 1000f, 1000f)
        assertRect(rect(1250f, 0f, 1750f, 1000f), m.findBoxInfoByPageId("p1")!!.box)

        m.scrollBy(500f, 0f)
        val visible = m.visibleBoxes()
        assertEquals(listOf("p0", "p1"), visible.ids())
        assertRect(rect(-250f, 0f, 250f, 1000f), visible[0].visibleRect)
        assertRect(rect(750f, 0f, 1250f, 1000f), visible[1].visibleRect)

        // The limit's right is the viewport left that centres p1.
        val next = m.createRxScrollerArgs(fling(1000f, 0f, "p0"))
        assertEquals(FlingActionType.NEXT_SCREEN, next.flingActionType)
        assertRect(rect(0f, 0f, 1000f, 1000f), next.limitRect)
        assertEquals(2000f, next.velocityX)
        // Back from p1: the limit's left is the viewport left that centres p0.
        val prev = m.createRxScrollerArgs(fling(-1000f, 0f, "p1", beginX = 1000f))
        assertEquals(FlingActionType.PREV_SCREEN, prev.flingActionType)
        assertEquals(0f, prev.limitRect.left)
        assertEquals(-2000f, prev.velocityX)

        m.scrollTo("p0", 0f, 0f)
        m.applyMatrix(pinch(2f), displayRange)
        assertEquals(2f, m.currentDisplayScale(), 0.001f)
        assertRect(rect(500f, 0f, 1500f, 1000f), m.viewport.box)
        assertRect(rect(0f, 0f, 1000f, 2000f), m.visibleBoxes().single().visibleRect)
    }

    @Test
    fun horizontalDualRowsWidenWithTheDisplayScale() {
        val m = HDualBoxManager().load(pages(5, 500f, 1000f), 1000f, 1000f)
        // At display scale 1.5 the rows are 1500 wide at 0, 1500 and 3000; a lone last page is
        // fitted to the whole row and centred.
        m.setScale(1.5f)
        assertRect(rect(0f, 0f, 750f, 1500f), m.findBoxInfoByPageId("p0")!!.box)
        assertRect(rect(2250f, 0f, 3000f, 1500f), m.findBoxInfoByPageId("p3")!!.box)
        assertRect(rect(3375f, 0f, 4125f, 1500f), m.findBoxInfoByPageId("p4")!!.box)

        m.scrollTo(1300f, 0f)
        assertEquals(listOf("p0", "p1", "p2", "p3"), m.visibleBoxes().ids())
        assertEquals("p2", m.currentBoxId)

        // A viewport at 1300 with the wide next row at 1500: limit 500..1500, 200 px to go.
        val next = m.createRxScrollerArgs(fling(1000f, 0f, "p0"))
        assertEquals(FlingActionType.NEXT_SCREEN, next.flingActionType)
        assertEquals(500f, next.limitRect.left)
        assertEquals(1500f, next.limitRect.right)
        assertEquals(2000f, next.velocityX)
    }

    @Test
    fun horizontalDualRowsOfWidePagesFollowEachOther() {
        // Strips fill the height (4000 wide): beside a 400 px page at 100..500 one reaches 4500,
        // and a strip in a left half is moved right so that its row starts where the last ends.
        val strip = { id: String -> page(id, 2000f, 500f) }
        val m = HDualBoxManager().load(listOf(page("p0", 400f, 1000f), strip("s0"), strip("s1"), strip("s2")), 1000f, 1000f)
        assertRect(rect(500f, 0f, 4500f, 1000f), m.findBoxInfoByPageId("s0")!!.box)
        assertRect(rect(4500f, 0f, 8500f, 1000f), m.findBoxInfoByPageId("s1")!!.box)
    }

    @Test
    fun verticalDualRowsPairPagesAtTheCentre() {
        val m = VDualBoxManager().load(pages(4, 400f, 800f), 1000f, 800f)
        // The left page meets the right one at the middle of the viewport.
        assertRect(rect(100f, 0f, 500f, 800f), m.findBoxInfoByPageId("p0")!!.box)
        assertRect(rect(500f, 800f, 900f, 1600f), m.findBoxInfoByPageId("p3")!!.box)

        m.scrollBy(0f, 400f)
        assertEquals(listOf("p0", "p1", "p2", "p3"), m.visibleBoxes().ids())
        val next = m.createRxScrollerArgs(fling(0f, 1000f, "p0"))
        assertEquals(FlingActionType.NEXT_SCREEN, next.flingActionType)
        assertRect(rect(100f, 0f, 900f, 800f), next.limitRect)
        assertEquals(2000f, next.velocityY)

        m.setScale(1.5f)
        assertRect(rect(150f, 1200f, 750f, 2400f), m.findBoxInfoByPageId("p2")!!.box)
        m.scrollTo("p2", 0f, 0f)
        assertEquals(listOf("p2", "p3"), m.visibleBoxes().ids())
        assertEquals(1200f, m.viewport.box.top)
    }

    @Test
    fun verticalContinuousStacksWithAScaledGap() {
        val m = VBoxContinuousManager().load(listOf(page("p0", 50f, 50f), page("p1", 60f, 75f)), 100f, 100f, gap = 10f)
        // Gap 10 at scale 2 is 20: boxes 100 and 150 high land at 0..100 and 120..270, the
        // narrower one centred.
        m.initScale(2f)
        assertRect(rect(10f, 0f, 110f, 100f), m.findBoxInfoByPageId("p0")!!.box)
        assertRect(rect(0f, 120f, 120f, 270f), m.findBoxInfoByPageId("p1")!!.box)

        m.scrollTo(0f, 150f)
        val visible = m.visibleBoxes()
        assertEquals(listOf("p1"), visible.ids())
        assertRect(rect(0f, -30f, 120f, 120f), visible[0].visibleRect)
        // p1 fits 100x100 at 4/3, so scale 2 is display scale 1.5.
        assertEquals(1.5f, m.currentDisplayScale(), 0.001f)

        // Seen at scale 1 the viewport covers both boxes; the manager's own state is left alone.
        assertEquals(listOf("p0", "p1"), m.collectVisibleBoxList(BoxManagerViewArgs(1f, 0f, 0f)).ids())
        assertEquals(150f, m.viewport.box.top)
        assertEquals("p1", m.currentBoxId)

        val args = m.createRxScrollerArgs(fling(0f, -3000f, "p1", beginX = 5f, restore = true))
        assertRect(rect(0f, 0f, 120f, 270f), args.limitRect)
        assertEquals(5f, args.startX)
        assertEquals(150f, args.startY)
        assertEquals(Float.MAX_VALUE, args.frictionX)

        // Pinching 2x goes to display scale 3 (scale 4) and keeps the content under the view's
        // top edge: 30 px into p1 at scale 2 is 60 px at scale 4.
        m.applyMatrix(pinch(2f), displayRange)
        assertEquals(3f, m.currentDisplayScale(), 0.001f)
        assertEquals(300f, m.viewport.box.top)
        assertEquals(240f, m.findBoxInfoByPageId("p1")!!.box.top)
    }

    @Test
    fun horizontalContinuousChainsWithAScaledGap() {
        val m = HBoxContinuousManager().load(listOf(page("p0", 50f, 50f), page("p1", 60f, 75f)), 100f, 100f, gap = 10f)
        // Widths 100 and 120 with a scaled gap of 20 span 0..100 and 120..240, centred vertically.
        m.initScale(2f)
        assertRect(rect(0f, 25f, 100f, 125f), m.findBoxInfoByPageId("p0")!!.box)
        assertRect(rect(120f, 0f, 240f, 150f), m.findBoxInfoByPageId("p1")!!.box)

        // Scrolling past the end stops at the content's right edge.
        m.scrollTo(150f, 0f)
        assertRect(rect(140f, 0f, 240f, 100f), m.viewport.box)
        assertEquals(listOf("p1"), m.visibleBoxes().ids())

        val args = m.createRxScrollerArgs(fling(-3000f, 10f, "p1"))
        assertEquals(140f, args.startX)
        assertEquals(Float.MAX_VALUE, args.frictionY)
        assertRect(rect(0f, 0f, 240f, 150f), args.limitRect)

        // Pinching 4x from display scale 1.5 stops at 4 (scale 16/3): the content under the view's
        // left edge, 20 px into p1 at scale 2, stays there with p1 at 320.
        m.applyMatrix(pinch(4f), displayRange)
        assertEquals(4f, m.currentDisplayScale(), 0.001f)
        assertEquals(320f + 160f / 3, m.viewport.box.left, 0.01f)
    }

    @Test
    fun verticalDualContinuousSplitsRowsAroundTheGap() {
        val m = VDualBoxContinuousManager().load(pages(4, 150f, 60f), 700f, 100f, gap = 10f)
        // Gap 10 at scale 2: rows 120 tall at 0 and 140; halves [0, 300] and [320, 620].
        m.initScale(2f)
        assertRect(rect(0f, 0f, 300f, 120f), m.findBoxInfoByPageId("p0")!!.box)
        assertRect(rect(320f, 140f, 620f, 260f), m.findBoxInfoByPageId("p3")!!.box)

        m.scrollTo(0f, 130f)
        assertEquals(-40f, m.viewport.box.left)
        assertEquals(listOf("p2", "p3"), m.visibleBoxes().ids())
        val args = m.createRxScrollerArgs(fling(0f, 900f, "p2"))
        assertEquals(130f, args.startY)
        assertEquals(900f, args.velocityY)
        assertEquals(Float.MAX_VALUE, args.frictionX)
    }

    @Test
    fun draftShowsTheCellsItHas() {
        val m = DraftBoxManager { cell(it.rowIndex, it.columnIndex) }.load(listOf(cell(0, 0), cell(0, 1)), 800f, 800f)
        // Two 500 px cells are 500 high: the taller viewport is centred on them.
        assertRect(rect(0f, -150f, 800f, 650f), m.viewport.box)

        // The viewport spans rows -1..1 and columns 0..1; only the cells made so far are shown.
        val visible = m.visibleBoxes()
        assertEquals(listOf("0_0", "0_1"), visible.ids())
        assertRect(rect(0f, 0f, 1000f, 500f), m.boundingRect)
        assertEquals("0_0", m.currentBoxId)
        // Visible rects are chained row by row without gaps.
        assertRect(rect(500f, 150f, 1000f, 650f), visible[1].visibleRect)

        val args = m.createRxScrollerArgs(fling(300f, -1000f, "0_0", beginX = 50f, restore = true))
        assertEquals(50f, args.startX)
        assertEquals(-150f, args.startY)
        assertEquals(-Int.MAX_VALUE.toFloat(), args.limitRect.left)

        // The fit scale of a 500 px cell in 800 px is 1.6, so scale 1 is display scale 0.625 and
        // a 2x pinch gives scale 2: cells of 1000 px.
        m.applyMatrix(pinch(2f), displayRange)
        assertEquals(2f, m.viewport.actualScale, 0.001f)
        assertRect(rect(1000f, 0f, 2000f, 1000f), m.findBoxInfoByPageId("0_1")!!.box)
    }

    @Test
    fun draftMovesIntoNewGround() {
        val m = DraftBoxManager { cell(it.rowIndex, it.columnIndex) }
                .load((0..2).flatMap { row -> (0..2).map { cell(row, it) } }, 1000f, 1000f)
        // The cell under the moved viewport's corner is made first, so the limit to the cells'
        // bounds keeps the viewport on it.
        m.scrollBy(5000f, 5000f)
        assertEquals("10_10", m.viewport.id)
        assertRect(rect(4500f, 4500f, 5500f, 5500f), m.viewport.box)
        // A probe at another scale restores what it moves, and makes no cells on the way.
        m.collectVisibleBoxList(BoxManagerViewArgs(0.25f, 0f, 0f))
        assertEquals(10, m.table.size)
    }

    private fun page(id: String, width: Float, height: Float) = BoxInfo(id, RectF(0f, 0f, width, height))

    private fun cell(row: Int, column: Int) = BoxInfo("${row}_$column", RectF(0f, 0f, 500f, 500f)).apply {
        setCellInfo(com.vallezo.android.sdk.geometry.data.BoxCellInfo(row, column))
    }
}
