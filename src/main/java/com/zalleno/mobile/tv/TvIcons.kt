/*
 * Defines a set of 24×24 dp white line icons as lazily built Compose vector images. Each icon
 * property passes a name and a drawing block to build, which sets up an ImageVector.Builder and
 * applies the block. Inside the block, the stroke and fill helpers each add one path, and paths
 * are painted in the order they are added. The lazy delegate means each vector is built on first
 * access and then reused on later reads.
 */
package com.zalleno.mobile.tv

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

object TvIcons {

    /**
     * House outline whose lower corners are rounded by quadTo curves with a 1.2-unit corner
     * offset. The second subpath is a door that is left open, so its bottom ends sit on the base
     * line and show round caps.
     */
    val home: ImageVector by lazy {
        build("Home") {
            stroke {
                moveTo(3.8f, 10.6f); lineTo(12f, 3.6f); lineTo(20.2f, 10.6f); lineTo(20.2f, 19.4f)
                quadTo(20.2f, 20.6f, 19f, 20.6f); lineTo(5f, 20.6f); quadTo(3.8f, 20.6f, 3.8f, 19.4f); close()
                moveTo(9.4f, 20.6f); lineTo(9.4f, 14.4f); lineTo(14.6f, 14.4f); lineTo(14.6f, 20.6f)
            }
        }
    }

    /**
     * Clapperboard drawn as a closed body, a tilted closed bar above it, and two short open
     * strokes that mark the stripes on that bar.
     */
    val clapper: ImageVector by lazy {
        build("Clapper") {
            stroke {
                moveTo(3.6f, 9f); lineTo(20.4f, 9f); lineTo(20.4f, 18.8f); quadTo(20.4f, 20f, 19.2f, 20f)
                lineTo(4.8f, 20f); quadTo(3.6f, 20f, 3.6f, 18.8f); close()
                moveTo(4.2f, 7.8f); lineTo(20.4f, 4.4f); lineTo(21f, 6.2f); lineTo(4.8f, 9.6f); close()
                moveTo(9.2f, 6.9f); lineTo(10.5f, 4.6f)
                moveTo(14.4f, 5.8f); lineTo(15.7f, 3.5f)
            }
        }
    }

    /**
     * Rounded screen rectangle with corner offsets of 1.4, plus a stand made of a horizontal base
     * and a neck. The neck runs from the screen's bottom edge at y 17.6 down to the base at y
     * 20.6.
     */
    val tv: ImageVector by lazy {
        build("Tv") {
            stroke {
                moveTo(3f, 5.6f); quadTo(3f, 4.2f, 4.4f, 4.2f); lineTo(19.6f, 4.2f); quadTo(21f, 4.2f, 21f, 5.6f)
                lineTo(21f, 16.2f); quadTo(21f, 17.6f, 19.6f, 17.6f); lineTo(4.4f, 17.6f); quadTo(3f, 17.6f, 3f, 16.2f); close()
                moveTo(9f, 20.6f); lineTo(15f, 20.6f)
                moveTo(12f, 17.6f); lineTo(12f, 20.6f)
            }
        }
    }

    /**
     * Fill only, no stroke. Each of the three four-pointed stars is four quadTo curves whose
     * control points lie near the star's centre, which pulls the sides inward. The large star
     * spans x 5.6 to 18.4 and y 2.6 to 15.4.
     */
    val sparkle: ImageVector by lazy {
        build("Sparkle") {
            fill {
                moveTo(12f, 2.6f)
                quadTo(12.9f, 8.1f, 18.4f, 9f); quadTo(12.9f, 9.9f, 12f, 15.4f); quadTo(11.1f, 9.9f, 5.6f, 9f)
                quadTo(11.1f, 8.1f, 12f, 2.6f); close()
                moveTo(18.2f, 14.4f)
                quadTo(18.6f, 17f, 21.2f, 17.4f); quadTo(18.6f, 17.8f, 18.2f, 20.4f)
                quadTo(17.8f, 17.8f, 15.2f, 17.4f); quadTo(17.8f, 17f, 18.2f, 14.4f); close()
                moveTo(6.2f, 15.2f)
                quadTo(6.5f, 17f, 8.3f, 17.3f); quadTo(6.5f, 17.6f, 6.2f, 19.4f)
                quadTo(5.9f, 17.6f, 4.1f, 17.3f); quadTo(5.9f, 17f, 6.2f, 15.2f); close()
            }
        }
    }

    val book: ImageVector by lazy {
        build("Book") {
            stroke {
                moveTo(12f, 6.4f)
                quadTo(9.6f, 4.6f, 5.8f, 4.8f); quadTo(4.6f, 4.9f, 3.4f, 5.4f); lineTo(3.4f, 18.3f)
                quadTo(5.2f, 17.6f, 7.4f, 17.7f); quadTo(9.7f, 17.8f, 12f, 19.3f)
                quadTo(14.3f, 17.8f, 16.6f, 17.7f); quadTo(18.8f, 17.6f, 20.6f, 18.3f); lineTo(20.6f, 5.4f)
                quadTo(19.4f, 4.9f, 18.2f, 4.8f); quadTo(14.4f, 4.6f, 12f, 6.4f); close()
                moveTo(12f, 6.4f); lineTo(12f, 19.3f)
            }
        }
    }

    /**
     * A filled dot is drawn first: four quadTo curves give a rough circle of radius 1.4 around
     * (12, 12). Then two open pairs of arcs are stroked on each side of it, inner and outer.
     */
    val broadcast: ImageVector by lazy {
        build("Broadcast") {
            fill {
                moveTo(12f, 10.6f); quadTo(13.4f, 10.6f, 13.4f, 12f); quadTo(13.4f, 13.4f, 12f, 13.4f); quadTo(10.6f, 13.4f, 10.6f, 12f); quadTo(10.6f, 10.6f, 12f, 10.6f); close()
            }
            stroke {
                moveTo(8.2f, 7.8f); quadTo(6.3f, 9.9f, 6.3f, 12f); quadTo(6.3f, 14.1f, 8.2f, 16.2f)
                moveTo(15.8f, 7.8f); quadTo(17.7f, 9.9f, 17.7f, 12f); quadTo(17.7f, 14.1f, 15.8f, 16.2f)
                moveTo(5.2f, 4.9f); quadTo(2.8f, 7.9f, 2.8f, 12f); quadTo(2.8f, 16.1f, 5.2f, 19.1f)
                moveTo(18.8f, 4.9f); quadTo(21.2f, 7.9f, 21.2f, 12f); quadTo(21.2f, 16.1f, 18.8f, 19.1f)
            }
        }
    }

    val bookmark: ImageVector by lazy {
        build("Bookmark") {
            stroke {
                moveTo(6.2f, 3.6f); lineTo(17.8f, 3.6f); quadTo(19f, 3.6f, 19f, 4.8f); lineTo(19f, 20.4f)
                lineTo(12f, 15.6f); lineTo(5f, 20.4f); lineTo(5f, 4.8f); quadTo(5f, 3.6f, 6.2f, 3.6f); close()
            }
        }
    }

    /**
     * Lens circle of radius 6 centred at (10.6, 10.6), drawn as two large-arc halves. A single arc
     * whose start and end points are equal would be dropped under SVG arc rules. The handle starts
     * at (15, 15), about 6.2 units from the centre, just outside the ring.
     */
    val search: ImageVector by lazy {
        build("Search") {
            stroke {
                moveTo(4.6f, 10.6f); arcTo(6f, 6f, 0f, true, true, 16.6f, 10.6f); arcTo(6f, 6f, 0f, true, true, 4.6f, 10.6f); close()
                moveTo(15f, 15f); lineTo(19.4f, 19.4f)
            }
        }
    }

    /**
     * Four open corner brackets, each 5 units per leg. No subpath is closed, so all eight ends get
     * round caps.
     */
    val expand: ImageVector by lazy {
        build("Expand") {
            stroke {
                moveTo(9f, 4f); lineTo(4f, 4f); lineTo(4f, 9f)
                moveTo(15f, 4f); lineTo(20f, 4f); lineTo(20f, 9f)
                moveTo(9f, 20f); lineTo(4f, 20f); lineTo(4f, 15f)
                moveTo(15f, 20f); lineTo(20f, 20f); lineTo(20f, 15f)
            }
        }
    }

    /**
     * Stroked ring made of eight quadTo segments, with a vertical stem from y 10.4 to 16.2. A
     * separate fill then adds a 2×2 square dot above the stem.
     */
    val info: ImageVector by lazy {
        build("Info") {
            stroke {
                moveTo(21f, 12f); quadTo(21f, 16.9f, 16.9f, 21f); quadTo(12f, 21f, 7.1f, 21f); quadTo(3f, 16.9f, 3f, 12f)
                quadTo(3f, 7.1f, 7.1f, 3f); quadTo(12f, 3f, 16.9f, 3f); quadTo(21f, 7.1f, 21f, 12f); close()
                moveTo(12f, 10.4f); lineTo(12f, 16.2f)
            }
            fill {
                moveTo(11f, 7.1f); lineTo(13f, 7.1f); lineTo(13f, 9.1f); lineTo(11f, 9.1f); close()
            }
        }
    }

    /**
     * The viewport equals the default size, so at the default 24 dp one path unit maps to 1 dp,
     * and other sizes scale proportionally.
     */
    private fun build(name: String, block: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(name = name, defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
            .apply(block)
            .build()

    /**
     * Only a stroke brush is passed, so just the outline is painted. The line width of 1.85 is in
     * viewport units and scales with the icon's size.
     */
    private fun ImageVector.Builder.stroke(path: PathBuilder.() -> Unit) {
        addPath(
            pathData = PathBuilder().apply(path).nodes,
            pathFillType = PathFillType.NonZero,
            stroke = SolidColor(Color.White),
            strokeLineWidth = 1.85f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }

    /**
     * Only a fill brush is passed, so the closed subpaths are painted solid, with no outline.
     */
    private fun ImageVector.Builder.fill(path: PathBuilder.() -> Unit) {
        addPath(
            pathData = PathBuilder().apply(path).nodes,
            fill = SolidColor(Color.White),
        )
    }
}
