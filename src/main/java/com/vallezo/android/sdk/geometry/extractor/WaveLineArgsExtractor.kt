/*
 * Fits a wave line to a stroke using its minimum bounding rectangle. The outline is rotated into
 * that rectangle's frame and split by groupByDirection. The groups' average width, doubled, gives
 * the cycle, and half the rectangle height gives the peak. Start and end are the midpoints of the
 * rectangle's two ends along its width. applyExtraArguments then anchors position and rotation at
 * the start.
 */
package com.vallezo.android.sdk.geometry.extractor

import com.vallezo.android.sdk.data.note.TouchPoint
import com.vallezo.android.sdk.geometry.algorithm.MinimumBoundingRectAlgorithm
import com.vallezo.android.sdk.geometry.data.GeometryArgs
import com.vallezo.android.sdk.geometry.data.TouchPointPair
import com.vallezo.android.sdk.geometry.utils.GeometryUtils
import com.vallezo.android.sdk.geometry.utils.WaveLineFeatureValidator

object WaveLineArgsExtractor : IGeometryArgsExtractor {

    override fun extractArgs(outline: List<TouchPoint>): GeometryArgs {
        val boundRect = MinimumBoundingRectAlgorithm.findMinimumBoundingRect(outline)
            .swapWidthAndHeightIfNeeded()
        val rotatedPoints = GeometryUtils.rotationTransform(
            outline, boundRect.center, -boundRect.rotationInRad
        )
        val groupedPoints = WaveLineFeatureValidator.groupByDirection(rotatedPoints, boundRect)
        // Each group's first point is rotated back into page coordinates, and these points become
        // extras.
        val centerPoints = GeometryUtils.rotationTransform(
            groupedPoints.map { it.first() },
            boundRect.center,
            boundRect.rotationInRad
        )
        // For example, groups 20 and 30 wide average 25, which gives a cycle of 50.
        val cycle = groupedPoints.map { GeometryUtils.boundRect(it).width() }.average().toFloat() * 2f
        val peak = boundRect.height / 2f
        val start = GeometryUtils.findPointByDistance(
            boundRect.center, -boundRect.width / 2f, boundRect.rotationInRad
        )
        val end = GeometryUtils.findPointByDistance(
            boundRect.center, boundRect.width / 2f, boundRect.rotationInRad
        )
        // Sorting by distance to the first touch point makes the end nearest where the stroke
        // began the start, so the wave follows the drawing direction.
        val points = listOf(start, end).sortedBy {
            GeometryUtils.distanceTo(it, outline.first())
        }
        val arguments = GeometryArgs()

        with(arguments) {
            width = boundRect.width
            height = boundRect.height
            this.cycle = cycle
            this.peak = peak
            this.points = points
            extras = centerPoints
        }

        applyExtraArguments(arguments)
        return arguments
    }

    private fun applyExtraArguments(arguments: GeometryArgs) {
        val start = arguments.points.first()
        val end = arguments.points.last()
        val pair = TouchPointPair(start, end)

        with(arguments) {
            // left/top and the pivot all sit at start, and the rotation follows the direction from
            // start to end.
            left = start.x
            top = start.y
            rotateX = start.x
            rotateY = start.y
            rotation = pair.direction()
        }
    }
}
