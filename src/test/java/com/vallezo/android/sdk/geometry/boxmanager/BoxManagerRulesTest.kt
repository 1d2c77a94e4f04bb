package com.vallezo.android.sdk.geometry.boxmanager

import android.graphics.Matrix
import com.vallezo.android.sdk.data.Size
import com.vallezo.android.sdk.rx.RxScrollerArgs.FlingActionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The rules the managers rest on: edges, rebound, limits, scale floors and the velocity floor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BoxManagerRulesTest {

    @Test
    fun tallPagesScrollWithinThemselvesAndReboundAtTheirEdges() {
        // A page three viewports long fills the viewport's width and stretches its container.
        val m = VBoxManager().load(pages(2, 1000f, 3000f), 1000f, 1000f)
        assertEquals(3000f, m.findBoxInfoByPageId("p1")!!.box.top)
        assertTrue(m.isFirstPosition())
        assertFalse(m.isLastPosition())

        val inside = m.createRxScrollerArgs(fling(0f, 3000f, "p0"))
        assertEquals(FlingActionType.CONTINUOUS_SCROLL_IN_CURRENT_SCREEN, inside.flingActionType)
        assertRect(rect(0f, 0f, 0f, 2000f), inside.limitRect)

        // Half on each page and too slow to turn: back up so p0's bottom meets the view's.
        m.scrollTo(0f, 2500f)
        assertEquals(listOf("p0", "p1"), m.visibleBoxes().ids())
        val rebound = m.createRxScrollerArgs(fling(0f, 100f, "p0", beginY = 2500f))
        assertEquals(FlingActionType.REBOUND_CURRENT_SCREEN, rebound.flingActionType)
        assertRect(rect(0f, 2000f, 1000f, 3000f), rebound.limitRect)
        assertEquals(-2000f, rebound.velocityY)
        assertEquals(BoxManager.reboundToCurrentBoxInfoFriction, rebound.frictionY)

        // A drag of the content 300 px down at the top is taken back by the rebound matrix.
        m.scrollTo(0f, 0f)
        val values = FloatArray(9)
        m.loadReboundMatrix(pinch(1f, 0f, 300f)).getValues(values)
        assertEquals(0f, values[Matrix.MTRANS_Y], 0.01f)

        m.scrollTo(0f, 99999f)
        assertEquals(6000f, m.viewport.box.bottom)
        assertTrue(m.isLastPosition())
    }

    @Test
    fun aPageThatOnlyTouchesTheViewportIsNotVisible() {
        // Shown alone, p1 is the viewport's page, not p0 that ends where the viewport begins.
        val v = VBoxManager().load(pages(3, 500f, 1000f), 1000f, 1000f)
        v.scrollTo("p1", 0f, 0f)
        assertEquals("p1", v.viewport.id)
        assertEquals(1, v.firstVisibleIndex)
        val h = HBoxManager().load(pages(3, 500f, 1000f), 1000f, 1000f)
        h.scrollTo("p1", 0f, 0f)
        assertEquals("p1", h.viewport.id)
    }

    @Test
    fun freeMoveWidensTheLimitByAViewportLessThreeHundred() {
        val free = HBoxContinuousManager().apply { enableFreeMovePaper = true }.load(pages(2, 1000f, 1000f), 1000f, 1000f)
        assertRect(rect(-700f, -700f, 2700f, 1700f), free.viewportLimitRect)
        free.scrollTo(-5000f, 0f)
        assertEquals(-700f, free.viewport.box.left)
        assertEquals(listOf("p0"), free.visibleBoxes().ids())

        val fixed = HBoxContinuousManager().load(pages(2, 1000f, 1000f), 1000f, 1000f)
        fixed.scrollTo(-5000f, 0f)
        assertEquals(0f, fixed.viewport.box.left)
    }

    @Test
    fun scaleStaysAtOrAboveTheFitScale() {
        // The fit scale of a 2000 px page in 1000 px is 0.5: 0.4 is raised to it.
        val paged = VBoxManager().load(pages(2, 2000f, 2000f), 1000f, 1000f)
        paged.setScale(0.4f)
        assertEquals(0.5f, paged.viewport.actualScale)
        assertEquals(1f, paged.currentDisplayScale())
        assertEquals(1000f, paged.findBoxInfoByPageId("p1")!!.box.top)

        // Range 1..4 with a fit scale of 0.5: 0.3 is display scale 0.6, which clamps to 1.
        val continuous = VBoxContinuousManager().load(pages(2, 200f, 200f), 100f, 100f)
        continuous.initScaleWithinRange(0.3f, displayRange)
        assertEquals(0.5f, continuous.viewport.actualScale)
        assertEquals(100f, continuous.findBoxInfoByPageId("p0")!!.box.width())
    }

    @Test
    fun aNewViewportSizeKeepsTheSamePageInView() {
        val m = HBoxManager().load(pages(3, 500f, 1000f), 1000f, 1000f)
        m.scrollTo("p1", 0f, 0f)
        m.updateViewportSize(Size(500, 1000))
        assertRect(rect(500f, 0f, 1000f, 1000f), m.viewport.box)
        assertRect(rect(0f, 0f, 500f, 1000f), m.visibleBoxes().single { it.id == "p1" }.visibleRect)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun velocitiesScaleWithDensity() {
        // Density 2: -200 px gives 600 px/s, raised to 4000; a page turn needs 800.
        assertEquals(4000f, BoxManager.getAutoScrollToNewBoxVelocityValue(-200f))
        assertEquals(800f, BoxManager.minFlingVelocity)
    }
}
