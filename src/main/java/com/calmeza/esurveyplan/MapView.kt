/*
 * Draws the visible layers' JTS geometries and free texts on a white canvas, mapping world
 * coordinates to pixels through a scale and the world point at the top-left corner, and turns taps
 * back into world coordinates. ZoomToExtents sets scale and origin from the combined envelope of
 * the visible features. When the view has no size yet, it records a pending zoom that
 * onSizeChanged runs later. onDraw walks the layers in list order, with labels beside each feature
 * and the texts drawn last. One Paint is reset and reused for every fill, stroke and text.
 */
package com.calmeza.esurveyplan

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.geom.Polygon
import kotlin.math.hypot
import kotlin.math.min

/**
 * Canvas control that draws the [MapDrawing] layers and [MapText]s in world coordinates
 * (x = Easting to the right, y = Northing up).
 */
class MapView(context: Context) : View(context) {

    /**
     * Drawn in list order, so a later layer paints over an earlier one.
     */
    val layers = ArrayList<MapDrawing>()

    /** Drawn as they are at each draw, so a list filled after it was handed over shows too. */
    var texts: List<MapText> = emptyList()

    /**
     * Renamed on the JVM because the texts property's own setter already has the signature
     * setTexts(List).
     */
    @JvmName("bindTexts")
    fun setTexts(list: List<MapText>) { texts = list }

    /** Screen pixels per world unit, and the world point at the view's top-left corner. */
    private var scale = 1.0
    private var originX = 0.0
    private var originY = 0.0
    /**
     * Set when ZoomToExtents runs before layout, so the zoom is repeated once onSizeChanged gives
     * the view a size.
     */
    private var zoomPending = false

    /**
     * For example, a scale of 2 pixels per unit gives 0.5 world units per pixel; the tests use it
     * to turn world points into touch positions.
     */
    val worldPerPixel: Double get() = 1.0 / scale

    private var onTap: ((Double, Double) -> Unit)? = null
    private var downX = 0f
    private var downY = 0f

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setOnTap(listener: (Double, Double) -> Unit) { onTap = listener }

    /** Fits the features of all visible layers in the view; waits for a size when there is none. */
    fun ZoomToExtents() {
        if (width == 0 || height == 0) { zoomPending = true; return }
        zoomPending = false
        val env = Envelope()
        for (layer in layers) if (layer.visible) for (f in layer.featureDataTable) env.expandToInclude(f.geometry.envelopeInternal)
        // With nothing visible to fit, scale and origin stay as they were.
        if (env.isNull) return
        // A lone point or line still gets a finite scale.
        val w = maxOf(env.width, 1.0)
        val h = maxOf(env.height, 1.0)
        // Fits the tighter axis and leaves a 10% margin; for example, a 100 x 50 envelope in a
        // 1000 x 1000 view gives min(10, 20) * 0.9 = 9 pixels per unit.
        scale = min(width / w, height / h) * 0.9
        // The origin sits half a view from the envelope's centre, which puts the centre in the
        // middle of the view; y adds because Northing grows upward while screen y grows downward.
        originX = env.centre().x - width / 2.0 / scale
        originY = env.centre().y + height / 2.0 / scale
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (zoomPending) ZoomToExtents()
    }

    private fun sx(x: Double) = ((x - originX) * scale).toFloat()
    /**
     * The sign is flipped because screen y increases downward.
     */
    private fun sy(y: Double) = ((originY - y) * scale).toFloat()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y }
            MotionEvent.ACTION_UP -> {
                // A drag is not a tap.
                if (hypot(event.x - downX, event.y - downY) <= ViewConfiguration.get(context).scaledTouchSlop) {
                    // The inverse of sx and sy, turning the touch pixel into Easting and Northing.
                    onTap?.invoke(originX + event.x / scale, originY - event.y / scale)
                }
            }
        }
        // Returns true for every event so the view keeps receiving the gesture through to
        // ACTION_UP.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(0xFFFFFFFF.toInt())
        for (layer in layers) {
            if (!layer.visible) continue
            for (f in layer.featureDataTable) {
                drawGeometry(canvas, layer, f.geometry)
                if (layer.showLabels && f.lotNumber.isNotEmpty()) {
                    // A stored label position, with either coordinate non-zero, is used as is.
                    // Otherwise the label goes to the geometry's interior point, and an empty
                    // geometry gets no label, so (0, 0) counts as no position.
                    val at = if (f.labelPosX != 0.0 || f.labelPosY != 0.0) null
                        else if (f.geometry.isEmpty) continue else f.geometry.interiorPoint
                    drawText(canvas, f.lotNumber, at?.x ?: f.labelPosX, at?.y ?: f.labelPosY, layer.labelColor)
                }
            }
        }
        for (t in texts.toList()) drawText(canvas, t.text, t.x, t.y, 0xFF000000.toInt())
    }

    private fun drawGeometry(canvas: Canvas, layer: MapDrawing, g: Geometry) {
        when (g) {
            is Polygon -> {
                // Even-odd filling leaves the interior rings as holes.
                val path = Path().apply { fillType = Path.FillType.EVEN_ODD }
                addRing(path, g.exteriorRing)
                for (i in 0 until g.numInteriorRing) addRing(path, g.getInteriorRingN(i))
                // A colour of 0 turns off the fill or the outline for that layer.
                if (layer.fillColor != 0) canvas.drawPath(path, fill(layer.fillColor))
                if (layer.outlineColor != 0) canvas.drawPath(path, stroke(layer, layer.outlineColor))
            }
            is LineString -> {
                val path = Path()
                addLine(path, g)
                canvas.drawPath(path, stroke(layer, layer.lineColor))
            }
            is Point -> canvas.drawCircle(sx(g.x), sy(g.y), layer.pointRadius * density, fill(layer.pointColor))
            // multipolygons, multilines and the collections that overlap checks give
            else -> for (i in 0 until g.numGeometries) if (g.getGeometryN(i) !== g) drawGeometry(canvas, layer, g.getGeometryN(i))
        }
    }

    private fun addLine(path: Path, line: LineString) {
        for (i in 0 until line.numPoints) {
            val c = line.getCoordinateN(i)
            // The first coordinate starts a new subpath, and each later one draws a segment to it.
            if (i == 0) path.moveTo(sx(c.x), sy(c.y)) else path.lineTo(sx(c.x), sy(c.y))
        }
    }

    private fun addRing(path: Path, ring: LineString) {
        // An empty ring adds nothing; close() joins the last point back to the first.
        if (ring.isEmpty) return
        addLine(path, ring)
        path.close()
    }

    /**
     * fill and stroke both return the same shared Paint, so each result must be used before the
     * next call reconfigures it.
     */
    private fun fill(color: Int) = paint.apply {
        reset(); isAntiAlias = true; style = Paint.Style.FILL; this.color = color
    }

    private fun stroke(layer: MapDrawing, color: Int) = paint.apply {
        reset(); isAntiAlias = true; style = Paint.Style.STROKE; this.color = color
        strokeWidth = layer.strokeWidth * density
        // Dashes are 6 dp on and 4 dp off, scaled by density.
        pathEffect = if (layer.dashed) DashPathEffect(floatArrayOf(6 * density, 4 * density), 0f) else null
    }

    private fun drawText(canvas: Canvas, text: String, x: Double, y: Double, color: Int) {
        // Text is 11 dp high, with its baseline starting at the world point.
        fill(color).textSize = 11 * density
        canvas.drawText(text, sx(x), sy(y), paint)
    }
}
