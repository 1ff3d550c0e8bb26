package uk.co.norviria.pcitsabridge.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/**
 * Draws a row of small dots along the bottom edge of the draw scope.
 *
 * @param dotColor The color of the dots.
 * @param drawScope The DrawScope in which to draw the dots.
 */
private fun drawSourceValueDots(dotColor: Color, drawScope: DrawScope) {
    // Radius is in raw pixels, not dp, so the dots stay the same pixel size on every screen while
    // their spacing scales with density.
    val dotRadius = 1f // radius of the dots
    val dotSpacing = with(drawScope) { 6.dp.toPx() } // gap between dots
    val y = drawScope.size.height - with(drawScope) { 3.dp.toPx() } // near the bottom
    var x = dotSpacing
    // The first dot sits one spacing in, and a dot is drawn only if it lies more than one spacing
    // from the right edge. At density 2 (12px spacing) and width 50, dots land at 12, 24 and 36. A
    // width of two spacings or less draws none.
    while (x < drawScope.size.width - dotSpacing) {
        drawScope.drawCircle(
            color = dotColor,
            radius = dotRadius,
            center = Offset(x, y)
        )
        x += dotSpacing
    }
}

/**
 * Draws a row of small dots along the bottom edge of the draw scope.
 *
 * @param dotColor The color of the dots.
 * @param drawScope The DrawScope in which to draw the dots.
 */
private fun drawSourceComparisonDotsA(dotColor: Color, drawScope: DrawScope) {
    val dotRadius = 1f // radius of the dots
    val dotSpacing = with(drawScope) { 6.dp.toPx() } // gap between dots
    val y = drawScope.size.height - with(drawScope) { 3.dp.toPx() } // near the bottom
    var x = dotSpacing
    while (x < drawScope.size.width - dotSpacing) {
        drawScope.drawCircle(
            color = dotColor,
            radius = dotRadius,
            center = Offset(x, y)
        )
        x += dotSpacing
    }
}

/**
 * Draws a row of small dots along the bottom edge of the draw scope.
 *
 * @param dotColor The color of the dots.
 * @param drawScope The DrawScope in which to draw the dots.
 */
private fun drawSourceComparisonDotsB(dotColor: Color, drawScope: DrawScope) {
    val dotRadius = 1f // radius of the dots
    val dotSpacing = with(drawScope) { 6.dp.toPx() } // gap between dots
    val y = drawScope.size.height - with(drawScope) { 3.dp.toPx() } // near the bottom
    var x = dotSpacing
    while (x < drawScope.size.width - dotSpacing) {
        drawScope.drawCircle(
            color = dotColor,
            radius = dotRadius,
            center = Offset(x, y)
        )
        x += dotSpacing
    }
}
