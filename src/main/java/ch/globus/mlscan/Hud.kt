/*
 * Draws a fixed white viewfinder frame over whatever it is layered on: four rounded corner
 * brackets around a centered rectangle. The Hud object supplies the ratios that size the frame,
 * and the Hud composable reads them on every draw, so the bracket positions follow the canvas size
 * whenever it changes. A preview at the end renders the frame with no modifier.
 */
package ch.globus.mlscan

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

/**
 * Sizing ratios read on each draw: widthSpanRatio and heightSpanRatio are the fractions of canvas
 * width and height the frame covers, and lineRatio is the fraction of frame width each corner arm
 * takes on both axes. In landscape the vertical arms can cross: at 2000 by 1000 px, segment is 360
 * but the frame is only 350 tall.
 */
object Hud {
    val widthSpanRatio = 0.9f
    val heightSpanRatio = 0.35f
    val lineRatio = 0.2f
}

/**
 * Draws four white corner brackets framing the centered scan area.
 */
@Composable
fun Hud(modifier: Modifier = Modifier) {
    // Fills the area the modifier leaves, so the frame is centered on that canvas. For example, at
    // 1000 by 2000 px: xStart 50, yStart 650, segment 180, xEnd 950, yEnd 1350.
    Canvas(
        modifier = modifier.fillMaxSize(),
        onDraw = {
            val width = this.size.width
            val height = this.size.height
            val xStart = width * (1 - Hud.widthSpanRatio) / 2
            val yStart = height * (1 - Hud.heightSpanRatio) / 2
            // Corner line length, taken from the frame width and used for both axes
            val segment = (width - xStart * 2) * Hud.lineRatio
            val xEnd = xStart + (width - xStart * 2)
            val yEnd = (height - 2 * yStart) + yStart
            val center = size / 2.0f

            val cornerPathEffect: PathEffect = PathEffect.cornerPathEffect(20.dp.toPx())

            val borderStroke: Stroke =
                Stroke(
                    width = 10f,
                    cap = StrokeCap.Round,
                    pathEffect = cornerPathEffect,
                )
            val borderColor: Color = Color.White

            // Top left
            val topLeftCornerPath: Path =
                Path().apply {
                    // Each corner is one open path that bends at the corner point, so the corner
                    // path effect rounds the bend while the round cap finishes both free ends.
                    moveTo(xStart, yStart + segment)
                    lineTo(xStart, yStart)
                    lineTo(xStart + segment, yStart)
                }

            drawPath(
                path = topLeftCornerPath,
                color = borderColor,
                style = borderStroke,
            )

            // Bottom left
            val bottomLeftCornerPath: Path =
                Path().apply {
                    reset()
                    // Starts on the bottom edge and runs left to the corner, then up by the same
                    // segment used horizontally.
                    moveTo(xStart + segment, yEnd)
                    lineTo(xStart, yEnd)
                    lineTo(xStart, yEnd - segment)
                }

            drawPath(
                path = bottomLeftCornerPath,
                color = borderColor,
                style = borderStroke,
            )

            // Top right
            val topRightCornerPath: Path =
                Path().apply {
                    reset()
                    // Runs along the top edge into the corner at xEnd, then down the right edge.
                    moveTo(xEnd - segment, yStart)
                    lineTo(xEnd, yStart)
                    lineTo(xEnd, yStart + segment)
                }

            drawPath(
                path = topRightCornerPath,
                color = borderColor,
                style = borderStroke,
            )

            // Bottom right
            val bottomRightCornerPath: Path =
                Path().apply {
                    reset()
                    // Mirrors the top-left bracket: up the right edge from the corner, then left
                    // along the bottom edge.
                    moveTo(xEnd, yEnd - segment)
                    lineTo(xEnd, yEnd)
                    lineTo(xEnd - segment, yEnd)
                }

            drawPath(
                path = bottomRightCornerPath,
                color = borderColor,
                style = borderStroke,
            )
        },
    )
}

/**
 * Lets the IDE render the frame on its default canvas without a device.
 */
@Preview
@Composable
private fun DefaultPreview() {
    Hud()
}
