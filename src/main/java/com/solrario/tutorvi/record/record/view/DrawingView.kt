/*
 * Provides a touch drawing surface with freehand, line, shape, angle-measuring and eraser tools,
 * plus two-finger zoom and pan. onTouchEvent maps each touch into content coordinates and passes
 * it to touchStart, touchMove and touchUp, which build the shared drawPath. touchUp appends that
 * path and a copy of mPaint to two parallel history lists, then starts a fresh Path. onDraw
 * applies scaleMatrix, draws the label bitmap, replays every history path with its own paint, and
 * draws the live path. setType, setColor, erase and setStroke reconfigure the single mPaint, so
 * they only affect strokes drawn afterwards.
 */
package com.solrario.tutorvi.record.record.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.record.record.data.DrawData
import com.solrario.tutorvi.util.Utils

import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Every constructor ends in the three-argument one, which builds all paints; the offscreen bitmap
 * and drawCanvas are only created later, in onSizeChanged or setDrawPathPaint.
 */
class DrawingView : View {
    private lateinit var mContext: Context

    // drawing path
    private var drawPath: Path

    // drawing paint
    private var mPaint: Paint

    /**
     * Paint for degree labels, coloured from the colorTransparent resource; drawDegreeText always
     * draws text with this paint, and every caller also passes it in for measuring.
     */
    private val mTextPaint: Paint
    /**
     * Fill paint for the rounded box drawDegreeText puts behind each label.
     */
    private val mTextBackGroundPaint: Paint

    // canvas
    private lateinit var drawCanvas: Canvas

    // canvas bitmap
    private var mBitmap: Bitmap? = null

    //current
    private var currentType = DrawType.LINE
    /**
     * Holds a colour resource id, not a colour int; setType and setColor turn it into mPaint's
     * colour with ContextCompat.getColor.
     */
    private var currentColor = R.color.colore65d14d4

    private var rotate = 0f

    /**
     * One DrawData per committed stroke, appended in touchUp; undo pops its last entry, and
     * touchUp walks the whole list to repaint degree labels into the bitmap.
     */
    private val drawDataList = ArrayList<DrawData>()

    //start point
    private var mX = 0f
    private var mY = 0f

    private var prevX = 0f
    private var prevY = 0f

    /**
     * Vertex-side and far-side points of the angle gesture in content coordinates; touchUp copies
     * them into prevStartPoint and prevEndPoint.
     */
    private val touchStartPoint = PointF(0f, 0f)
    private val touchEndPoint = PointF(0f, 0f)

    /**
     * Endpoints of the last committed ANGLE gesture. touchStart treats prevStartPoint.x > 0 as "a
     * previous angle exists", so a point at x <= 0 counts as none; clear() zeroes both.
     */
    private val prevStartPoint = PointF(0f, 0f)
    private val prevEndPoint = PointF(0f, 0f)

    /**
     * Snap squares of side 2 * TOUCH_MAGNET_RADIUS around the previous endpoints; e.g. an end at
     * (300, 400) gives (250, 350, 350, 450), and a touch inside joins the new angle to that point.
     */
    private val prevStartRect = RectF(0f, 0f, 0f, 0f)
    private val prevEndRect = RectF(0f, 0f, 0f, 0f)

    /**
     * True from ACTION_UP until the next gesture starts; onDraw only draws the live path and its
     * label while this is false.
     */
    private var isTouchUp: Boolean = false

    /**
     * Stroke width in dp, passed through Utils.dp2pxFloat whenever mPaint's width is set; clear()
     * sets it back to 5 without touching mPaint.
     */
    private var stroke = 5f

    //Save for undo
    private var drawPathHistory: MutableList<Path> = mutableListOf()
    /**
     * Parallel to drawPathHistory: entry i of each list is one stroke, so adds and removes must
     * happen on both, as touchUp and undo do; onDraw reads paints by the path list's indices.
     */
    private var drawPaintHistory: MutableList<Paint> = mutableListOf()

    /**
     * Hold strokes removed by undo; emptied on every ACTION_DOWN and in setDrawPathPaint.
     */
    private val undonePaths: MutableList<Path> = mutableListOf()
    private val undonePaints: MutableList<Paint> = mutableListOf()

    var selectItemList: ArrayList<selectItem> = ArrayList()

    //init
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Kotlin needs the non-lateinit fields drawPath, mPaint, both text paints, bitmapPaint and
     * scaleListener to be assigned here before the view is used.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mContext = context

        //init vars
        drawPath = Path()

        // Round caps and joins round off stroke ends and corners; STROKE style means SQUARE,
        // CIRCLE and ELLIPSE come out as outlines, not fills.
        mPaint = Paint().apply {
            isAntiAlias = true
            isDither = true
            color = ContextCompat.getColor(context, currentColor)
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            strokeWidth = Utils.dp2pxFloat(context, stroke)
        }

        mTextPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.colorTransparent)
            textSize = Utils.dp2pxFloat(context, 12f)
        }

        mTextBackGroundPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.colorTransparent)
        }

        bitmapPaint = Paint(Paint.DITHER_FLAG)

        scaleListener = ScaleListener(this)
    }

    /**
     * Called on each pinch step and by setScaleInit with the live scaleMatrix instance and the
     * accumulated pan dx, dy.
     */
    interface ScaleMoveListener {
        fun onScaleMove(matrix: Matrix, dx: Float, dy: Float)
    }

    /**
     * Keeps the caller's lists by reference, so later strokes, undo and clear() mutate them; both
     * must have equal length because onDraw pairs them by index. A null bit keeps the current
     * bitmap and canvas. drawDataList is emptied, so restored strokes get no label repaint on
     * later commits, and the tool ends up as NONE.
     */
    fun setDrawPathPaint(paths: MutableList<Path>, paints: MutableList<Paint>, bit: Bitmap?) {
        drawPathHistory = paths
        drawPaintHistory = paints
        mBitmap = bit ?: mBitmap
        bit?.let { drawCanvas = Canvas(it) }
        undonePaths.clear()
        drawDataList.clear()
        undonePaints.clear()

        invalidate()

        setType(DrawType.NONE)
    }

    /**
     * Returns the live history list, not a copy; read it together with getDrawPaint, whose entries
     * pair with it by index.
     */
    fun getDrawPath(): List<Path> {
        return drawPathHistory
    }

    fun getDrawPaint(): List<Paint> {
        return drawPaintHistory
    }

    /**
     * Needs a bitmap from onSizeChanged or setDrawPathPaint; before either, the !! throws.
     */
    fun getDrawBitMap(): Bitmap {
        return mBitmap!!
    }

    //Listener
    private lateinit var scaleMoveListenr: ScaleMoveListener

    /**
     * Must be set before any pinch gesture or setScaleInit, because both call the lateinit
     * listener and would throw UninitializedPropertyAccessException otherwise.
     */
    fun setScaleMoveListener(scaleMoveListenr: ScaleMoveListener) {
        this.scaleMoveListenr = scaleMoveListenr
    }

    /**
     * Takes a colour resource id. Besides the colour, it restores the software layer, the OVERLAY
     * xfermode and the dp width from stroke, undoing erase()'s paint changes. currentType stays as
     * it was.
     */
    fun setColor(color: Int) {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.OVERLAY)
        mPaint.strokeWidth = Utils.dp2pxFloat(context, stroke)
        mPaint.color = ContextCompat.getColor(context, color)
        currentColor = color
    }


//    setter
    fun setType(type: DrawType) {
        // Applies the same paint reset as setColor and re-resolves currentColor, so switching from
        // erase() to a drawing type restores the colour, OVERLAY mode and stroke width.
        currentType = type
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.OVERLAY)
        mPaint.strokeWidth = Utils.dp2pxFloat(context, stroke)
        mPaint.color = ContextCompat.getColor(context, currentColor)

    }

    /**
     * Takes effect on mPaint at once; committed strokes keep their own Paint copies and do not
     * change.
     */
    fun setStroke(dp: Float) {
        stroke = dp
        mPaint.strokeWidth = Utils.dp2pxFloat(context, stroke)
    }

    /**
     * Uses a fixed 8 dp width that ignores stroke. The CLEAR paint is copied into history like any
     * other, so onDraw replays the eraser stroke in list order among the other paths.
     */
    fun erase() {
        setLayerType(LAYER_TYPE_HARDWARE, null)
        mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        mPaint.strokeWidth = Utils.dp2pxFloat(context, 8f)
        currentType = DrawType.ERASER
        invalidate()
    }

    /**
     * Resets angle state, snap points, label bitmap and both histories. mPaint's width, colour and
     * currentType, and the undone lists, are left as they are.
     */
    fun clear() {
        textX = 0f
        textY = 0f
        currentAngle = 0f
        touchDirection = 0
        prevAngle = 0f
        drawDataList.clear()
        mBitmap?.eraseColor(Color.TRANSPARENT)
        prevStartPoint.set(0f, 0f)
        prevEndPoint.set(0f, 0f)

        prevStartRect.set(0f, 0f, 0f, 0f)
        prevEndRect.set(0f, 0f, 0f, 0f)
        drawCanvas.drawColor(Color.TRANSPARENT)
        // These may be the same list objects a caller passed to setDrawPathPaint, which are
        // emptied too.
        drawPaintHistory.clear()
        drawPathHistory.clear()
        stroke = 5f
        invalidate()
    }

    //    Undo
    fun undo() {
        // Path and paint move to the undone stacks together so the histories stay index-aligned.
        // drawDataList is popped only when non-empty, because setDrawPathPaint can empty it while
        // history still holds restored strokes.
        if (drawPathHistory.size > 0) {
            undonePaths.add(drawPathHistory.removeAt(drawPathHistory.size - 1))
            undonePaints.add(drawPaintHistory.removeAt(drawPaintHistory.size - 1))
            if (drawDataList.isNotEmpty()) drawDataList.removeAt(drawDataList.size - 1)
            invalidate()
        }

        if (drawPathHistory.isEmpty()) {
        }
    }

    /**
     * True while at least one committed stroke remains in either history list.
     */
    fun isDraw(): Boolean {
        return !(drawPaintHistory.isEmpty() && drawPathHistory.isEmpty())
    }

    /**
     * Methods
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Each size change replaces the bitmap, including one set through setDrawPathPaint, so
        // previously painted labels are dropped; drawCanvas is rebuilt to draw into the new
        // bitmap.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawCanvas = Canvas(mBitmap!!)
    }

    /**
     * ANGLE
     */
    private var isAnchored = 0
    /**
     * Direction in degrees (0 along +x, growing clockwise on screen because y points down) of the
     * existing leg the arc starts from; used as Path.addArc's startAngle.
     */
    private var startAngle = 0f
    /**
     * Angle shown in the label, truncated to Int when drawn and stored in DrawData.
     */
    private var currentAngle = 0f
    /**
     * Label anchor at the arc midpoint; 0 means no label, and onDraw and touchUp test textX > 0
     * before drawing one.
     */
    private var textX = 0f
    private var textY = 0f
    /**
     * A move is ignored unless it is at least 10 px from the anchor on one axis; from (100, 100),
     * (105, 108) is dropped and (111, 100) is accepted.
     */
    private val TOUCH_TOLERANCE = 10f
    private val TOUCH_MAGNET_RADIUS = 50f
    private val ANCHOR_RADIUS = 5f
    /**
     * Smallest arc radius drawn; legs shorter than this plus 50 px give no arc or label.
     */
    private val MIN_ARC_RADIUS = 70f
    /**
     * 1 means the arc sweeps clockwise from the existing leg (positive addArc sweep), -1
     * counter-clockwise, 0 before the first anchored move; touchUp resets it to 0.
     */
    private var touchDirection = 0
    /**
     * Last raw angleBetween2Lines value of an anchored drag, used to detect a jump across 0/360.
     */
    private var prevAngle = 0f

    /**
     * Shared by onDraw (canvas matrix), getAbsolutePosition (touch mapping) and the pinch code;
     * setScaleInit swaps in a new identity Matrix.
     */
    private var scaleMatrix = Matrix()


    /***
     * Settings
     */
    private var isMultiTouch = false
    /**
     * A second finger starts a pinch only if it lands within 90 ms of ACTION_DOWN; a later second
     * finger leaves the gesture in drawing mode.
     */
    private val touchTimeLimit = 90L
    private var touchTime = 0L

    /**
     * Undoes scaleMatrix's scale and translation: after simplifying, x' = (x - transX) / scaleX +
     * translationX, and likewise for y. E.g. scale 2 about the centre of a 400-px-wide view gives
     * transX = -200, so touch x 200 maps to 200 and x 0 maps to 100.
     */
    private fun getAbsolutePosition(x: Float, y: Float): FloatArray {
        val values = FloatArray(9)
        scaleMatrix.getValues(values)
        return floatArrayOf(
            width - (values[2] - x) / values[Matrix.MSCALE_X] - (width - translationX),
            height - (values[5] - y) / values[Matrix.MSCALE_Y] - (height - translationY)
        )
    }

    /**
     * Sets the gesture anchor mX, mY. For ANGLE, a touch inside a snap square restarts at that
     * exact endpoint, and isAnchored records which one (1 start, 2 end). Otherwise isAnchored is 0
     * and touchMove builds drawPath from scratch. NONE leaves everything untouched.
     */
    private fun touchStart(x: Float, y: Float) {
        isTouchUp = false
        when (currentType) {
            DrawType.ANGLE -> {
                if (prevStartPoint.x > 0) {
                    if (prevStartRect.contains(x, y)) {
                        drawPath.moveTo(prevStartPoint.x, prevStartPoint.y)
                        mX = prevStartPoint.x
                        mY = prevStartPoint.y
                        touchStartPoint.set(mX, mY)
                        // The snapped endpoint becomes the vertex, and startAngle points from it
                        // to the other endpoint; e.g. vertex (100, 100) and other end (100, 200)
                        // give atan2(100, 0) = 90°.
                        startAngle = checkStartAngle(prevStartPoint, prevEndPoint)
                        isAnchored = 1
                    } else if (prevEndRect.contains(x, y)) {
                        drawPath.moveTo(prevEndPoint.x, prevEndPoint.y)
                        mX = prevEndPoint.x
                        mY = prevEndPoint.y
                        touchStartPoint.set(mX, mY)
                        startAngle = checkStartAngle(prevEndPoint, prevStartPoint)
                        isAnchored = 2
                    } else {
                        touchStartPoint.set(x, y)
                        mX = x
                        mY = y
                        isAnchored = 0
                    }
                } else {
                    touchStartPoint.set(x, y)
                    mX = x
                    mY = y
                    isAnchored = 0
                }
            }

            DrawType.NONE -> {}
            else -> {
                drawPath.moveTo(x, y)
                mX = x
                mY = y
            }
        }

    }


    /**
     * LINE, SQUARE, CIRCLE, ELLIPSE and ANGLE rebuild drawPath from the fixed anchor on each move,
     * so the tolerance only filters moves near the start. CURVE, ARROW and ERASER extend the path
     * and advance the anchor, so the tolerance applies between samples.
     */
    private fun touchMove(x: Float, y: Float) {
        val dx = Math.abs(x - mX)
        val dy = Math.abs(y - mY)
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            when (currentType) {
                DrawType.LINE -> {
                    drawPath.reset()
                    drawPath.moveTo(mX, mY)
                    drawPath.lineTo(x, y)
                }

                DrawType.ARROW -> {
                    // The previous sample is the control point and the midpoint to the new sample
                    // is the end, which smooths the curve through the samples; anchor (0, 0) and
                    // touch (20, 10) add a curve ending at (10, 5).
                    drawPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2)

                    drawArrow(mX, mY, (x + mX) / 2, (y + mY) / 2)

                    mX = x
                    mY = y
                }

                DrawType.CURVE, DrawType.ERASER -> {
                    drawPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2)
                    mX = x
                    mY = y
                }

                DrawType.SQUARE -> {
                    drawPath.reset()
                    drawPath.moveTo(mX, mY)
                    var left = 0f
                    var top = 0f
                    var right = 0f
                    var bottom = 0f
                    // The corners are sorted so addRect gets a normal rectangle whichever way the
                    // finger drags; anchor (200, 50) to (120, 90) gives (120, 50, 200, 90).
                    if (mX <= x) {
                        left = mX
                        right = x
                    } else if (mX > x) {
                        left = x
                        right = mX
                    }
                    if (mY <= y) {
                        top = mY
                        bottom = y
                    } else if (mY > y) {
                        top = y
                        bottom = mY
                    }
                    drawPath.addRect(left, top, right, bottom, Path.Direction.CW)
                }

                DrawType.CIRCLE -> {
                    drawPath.reset()
                    drawPath.moveTo(mX, mY)
                    // Centred between anchor and finger, with radius the geometric mean of the
                    // drag's axis distances: dx 40 and dy 90 give 60, and a purely horizontal drag
                    // gives 0.
                    drawPath.addCircle((x + mX) / 2, (y + mY) / 2, sqrt((dx * dy).toDouble()).toFloat(), Path.Direction.CW)
                }

                DrawType.ELLIPSE -> {
                    drawPath.reset()
                    drawPath.moveTo(mX, mY)
                    var left = 0f
                    var top = 0f
                    var right = 0f
                    var bottom = 0f
                    // Same corner sorting as SQUARE, so addOval always gets left <= right and top
                    // <= bottom.
                    if (mX <= x) {
                        left = mX
                        right = x
                    } else if (mX > x) {
                        left = x
                        right = mX
                    }
                    if (mY <= y) {
                        top = mY
                        bottom = y
                    } else if (mY > y) {
                        top = y
                        bottom = mY
                    }
                    drawPath.addOval(left, top, right, bottom, Path.Direction.CW)
                }

                DrawType.ANGLE -> {

                    // Cleared on every move so a label from an earlier move is not shown when this
                    // move produces none.
                    textX = 0f
                    textY = 0f
                    val arcPath = Path()
                    val nextPathPrev = PointF()
                    val nextPathNext = PointF()
                    var radius = 0f
                    var sweep = 0f

                    drawPath.reset()

                    // Unanchored: the gesture began away from both snap squares, and an angle
                    // forms only if the finger now rests inside one.
                    if (isAnchored == 0) {
                        drawPath.moveTo(mX, mY)
                        if (prevStartRect.contains(x, y)) {
                            nextPathPrev.set(prevStartPoint)
                            nextPathNext.set(prevEndPoint)
                        } else if (prevEndRect.contains(x, y)) {
                            nextPathPrev.set(prevEndPoint)
                            nextPathNext.set(prevStartPoint)
                        } else {
                            // No endpoint under the finger, so the gesture stays a single leg; its
                            // end is kept for touchUp, and angle and label stay empty.
                            drawPath.lineTo(x, y)
                            touchEndPoint.set(x, y)

                            currentAngle = 0f
                            textX = 0f
                            textY = 0f
                            return
                        }
                        // The snapped endpoint (nextPathPrev) is the vertex: the path runs touch
                        // start, vertex, other end of the previous line.
                        drawPath.lineTo(nextPathPrev.x, nextPathPrev.y)
                        drawPath.lineTo(nextPathNext.x, nextPathNext.y)
                        touchEndPoint.set(nextPathPrev.x, nextPathPrev.y)
                        startAngle = checkStartAngle(nextPathPrev, nextPathNext)

                        // Clockwise angle in [0, 360) from the old leg to the new one; the smaller
                        // side is picked on every move, so 250 becomes currentAngle 110 with a
                        // counter-clockwise sweep.
                        val pathNext = angleBetween2Lines(nextPathPrev, touchStartPoint, nextPathNext);
                        if( pathNext <= 180f){
                            currentAngle = pathNext
                            touchDirection = 1
                        }else {
                            currentAngle = 360 - pathNext.toFloat()
                            touchDirection = -1
                        }
                        // Radius is the shorter leg minus 50 px, reduced by 1% per degree above 60
                        // but never below MIN_ARC_RADIUS. Legs 250 and 300 at 90° give min(200,
                        // 250) = 200, then 200 * 70 / 100 = 140; at 170° the factor is negative
                        // and 70 is used.
                        sweep = Math.hypot((nextPathPrev.x - touchStartPoint.x).toDouble(), (nextPathPrev.y - touchStartPoint.y).toDouble()).toFloat() - 50
                        radius = min(Math.hypot((nextPathPrev.x - nextPathNext.x).toDouble(), (nextPathPrev.y - nextPathNext.y).toDouble()).toFloat() - 50, sweep)
                        if(currentAngle > 60f){
                            radius = max(MIN_ARC_RADIUS, radius * (100 - (currentAngle - 60f)) / 100)
                        }
                        // At 60° or less the radius is not floored, so legs under 120 px draw no
                        // arc. arcPath copies the arc alone so the label can be placed on it.
                        if (radius >= MIN_ARC_RADIUS) {
                            drawPath.addArc(
                                nextPathPrev.x - radius, nextPathPrev.y - radius, nextPathPrev.x + radius, nextPathPrev.y + radius,
                                startAngle, if(touchDirection == 1) currentAngle else -currentAngle
                            )
                            arcPath.addArc(
                                nextPathPrev.x - radius, nextPathPrev.y - radius, nextPathPrev.x + radius, nextPathPrev.y + radius,
                                startAngle, if(touchDirection == 1) currentAngle else -currentAngle
                            )
                        }
                    } else {
                        // Anchored: the vertex is the snapped endpoint, the existing leg runs to
                        // it from the other endpoint, and the finger drags the new leg.
                        touchEndPoint.set(x, y)

                        when (isAnchored) {
                            1 -> {
                                nextPathPrev.set(prevStartPoint)
                                nextPathNext.set(prevEndPoint)
                            }

                            2 -> {
                                nextPathPrev.set(prevEndPoint)
                                nextPathNext.set(prevStartPoint)
                            }
                        }

                        drawPath.moveTo(nextPathNext.x, nextPathNext.y)
                        drawPath.lineTo(mX, mY)
                        drawPath.lineTo(x, y)

                        val pathNext = angleBetween2Lines(nextPathPrev, touchEndPoint, nextPathNext);
                        // The direction is set toward the smaller side on the first move, then
                        // kept. It flips only when the raw angle jumps by more than 350° between
                        // moves, i.e. when the new leg crosses the old one. So starting at 170
                        // (direction 1) and dragging to 200 shows 200.
                        if (touchDirection == 0) {
                            touchDirection = if (pathNext <= 180f) 1 else -1
                        } else if (prevAngle - pathNext > 350f) {
                            touchDirection = 1
                        } else if (pathNext - prevAngle > 350f) {
                            touchDirection = -1
                        }
                        prevAngle = pathNext
                        if (touchDirection == 1) {
                            currentAngle = pathNext
                        } else if (touchDirection == -1) {
                            currentAngle = 360 - pathNext
                        }
                        // sweep is the new leg's length minus 50; the arc and label here depend on
                        // sweep, while the radius also considers the existing leg.
                        sweep = Math.hypot(mX - x.toDouble(), mY - y.toDouble()).toFloat() - 50
                        val sweep2 = Math.hypot(mX - nextPathNext.x.toDouble(), mY - nextPathNext.y.toDouble()).toFloat() - 50
                        radius = min(sweep, sweep2)
                        if(currentAngle > 60f){
                            radius = max(MIN_ARC_RADIUS, radius * (100 - (currentAngle - 60f)) / 100)
                        }

                        if (sweep >= MIN_ARC_RADIUS) {

                            drawPath.addArc(
                                nextPathPrev.x - radius, nextPathPrev.y - radius, nextPathPrev.x + radius, nextPathPrev.y + radius,
                                startAngle, if(touchDirection == 1) currentAngle else -currentAngle
                            )
                            arcPath.addArc(
                                nextPathPrev.x - radius, nextPathPrev.y - radius, nextPathPrev.x + radius, nextPathPrev.y + radius,
                                startAngle, if(touchDirection == 1) currentAngle else -currentAngle
                            )
                        }
                    }

                    // The label is placed only when sweep is at least 70, i.e. the measured leg is
                    // at least 120 px long; otherwise textX stays 0.
                    if (sweep < MIN_ARC_RADIUS) {
                        return
                    }
                    // place the degree text at the middle of the arc
                    val pathMeasure = PathMeasure(arcPath, false)
                    val pos = FloatArray(2)
                    // Half the arc length gives the arc's midpoint; drawPath also holds the legs,
                    // which is why the separate arcPath is measured.
                    pathMeasure.getPosTan(pathMeasure.length / 2, pos, null)
                    textX = pos[0]
                    textY = pos[1]
                }

                DrawType.NONE -> {}
                else -> {}
            }
        }
    }

    /**
     * For every type but NONE this commits the stroke. ANGLE first saves its endpoints and 50-px
     * snap squares for the next gesture and resets the direction state. Then the path and a copy
     * of mPaint go into history, DrawData is appended, labels are repainted, and drawPath becomes
     * a fresh Path.
     */
    private fun touchUp(x: Float, y: Float) {
        isTouchUp = true
        if (currentType != DrawType.NONE) {
            when (currentType) {
                /**
                 * DRAW
                 */
                DrawType.LINE -> {}
                DrawType.CURVE -> {}
                DrawType.ARROW -> {
                    drawCanvas.drawPath(drawPath, mPaint)
                }

                DrawType.SQUARE -> {

                }

                DrawType.ANGLE -> {
                    prevStartPoint.set(touchStartPoint.x, touchStartPoint.y)
                    prevEndPoint.set(touchEndPoint.x, touchEndPoint.y)
                    prevStartRect.set(
                        touchStartPoint.x - TOUCH_MAGNET_RADIUS,
                        touchStartPoint.y - TOUCH_MAGNET_RADIUS,
                        touchStartPoint.x + TOUCH_MAGNET_RADIUS,
                        touchStartPoint.y + TOUCH_MAGNET_RADIUS
                    )
                    prevEndRect.set(
                        touchEndPoint.x - TOUCH_MAGNET_RADIUS,
                        touchEndPoint.y - TOUCH_MAGNET_RADIUS,
                        touchEndPoint.x + TOUCH_MAGNET_RADIUS,
                        touchEndPoint.y + TOUCH_MAGNET_RADIUS
                    )

                    // Reset so the next anchored drag picks its direction from scratch.
                    touchDirection = 0
                    prevAngle = 0f
                }

                /**
                 * ERASER
                 */
                DrawType.ERASER -> {

                }

                else -> {}
            }
            // The bitmap is wiped and every label with textX > 0 is repainted from drawDataList;
            // labels removed by undo stay on the bitmap until this runs on the next commit.
            mBitmap?.eraseColor(Color.TRANSPARENT)
            drawPathHistory.add(drawPath)
            // Stored as a copy so later setColor, setStroke or erase calls on mPaint do not change
            // committed strokes.
            drawPaintHistory.add(Paint(mPaint))

            drawDataList.add(DrawData(currentType, drawPath, currentAngle.toInt(), textX, textY, mPaint.color))

            // The loop leaves mPaint.color set to the last entry's colour, which is the entry just
            // added, so the active colour does not change.
            drawDataList.forEach { data->
                mPaint.color = data.color
                if (data.textX > 0) {
                    drawDegreeText(drawCanvas, data.angle.toString() + "º", data.textX, data.textY, mTextPaint)
                }
            }

            // A new object, so the committed Path in history is no longer touched by ACTION_DOWN's
            // reset or by later moves.
            drawPath = Path()
        }
    }

    /**
     * Draws a rounded box padded 10 px around the text, sized from the text's measured width and
     * bounds height, with the baseline at (textX, textY), so the box sits above and right of that
     * point; a null canvas draws nothing.
     */
    private fun drawDegreeText(canvas: Canvas?, angleString: String, textX: Float, textY: Float, textPaint: Paint) {

        // Measure the dimensions of the text
        val textBounds = Rect()
        textPaint.getTextBounds(angleString, 0, angleString.length, textBounds)
        val textWidth = textPaint.measureText(angleString)
        val textHeight = textBounds.height()

        // Draw the background rectangle for the text
        canvas?.drawRoundRect(
            textX - 10,
            textY - textHeight - 10,
            textX + textWidth + 10,
            textY + 10,
            Utils.dp2pxFloat(context, 5f),
            Utils.dp2pxFloat(context, 5f),
            mTextBackGroundPaint
        )
        // Draw the angle text
        canvas?.drawText(angleString, textX, textY, mTextPaint)
    }


    /**
     * With scaleMatrix set as the canvas matrix, drawing happens in the content coordinates
     * getAbsolutePosition produces. Order: label bitmap, live path, every history path with its
     * paired paint, and while the finger is down the live path again plus, for ANGLE, its degree
     * label. mBitmap must already exist.
     */
    override fun onDraw(canvas: Canvas?) {

        super.onDraw(canvas)

        canvas?.matrix = scaleMatrix

        //draw bitmap
        canvas?.drawBitmap(mBitmap!!, 0f, 0f, null)

        canvas?.drawPath(drawPath, mPaint)

        //draw prev
        for (i in drawPathHistory.indices) {
            val path = drawPathHistory[i]
            val paint = drawPaintHistory[i]
            canvas?.drawPath(path, paint)
        }

        //draw current
        if (!isTouchUp) {
            canvas?.drawPath(drawPath, mPaint)
            when (currentType) {
                /**
                 * DRAW
                 */
                DrawType.LINE -> {}
                DrawType.CURVE -> {}
                DrawType.ARROW -> {
                    canvas?.drawPath(drawPath, mPaint)
                    if (textX > 0) drawDegreeText(canvas, currentAngle.toInt().toString() + "º", textX, textY, mTextPaint)
                }

                DrawType.SQUARE -> {}

                DrawType.ANGLE -> {
                    canvas?.drawPath(drawPath, mPaint)
                    if (textX > 0) drawDegreeText(canvas, currentAngle.toInt().toString() + "º", textX, textY, mTextPaint)
                }

                /**
                 * ERASER
                 */
                DrawType.ERASER -> {
                    canvas?.drawPath(drawPath, mPaint)
                }

                /**
                 * NONE
                 */
                DrawType.NONE -> {
                }
                else -> {}
            }


        }
    }

    private var count: Int = 0

    /**
     * Single-finger gestures are mapped through getAbsolutePosition and passed to the touch
     * helpers; a quick second finger turns the gesture into pinch-zoom and pan, and its touchUp is
     * skipped. count is zeroed at the start of each event, so count % 6 == 0 holds and every pinch
     * move is applied. Returns true to keep receiving the gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val sx = event.x
        val sy = event.y
        count = 0

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                // A new gesture discards the undone strokes.
                undonePaths.clear()
                undonePaints.clear()

                // Clears any path left from a pinch gesture, which never reached touchUp.
                drawPath.reset()

                val pos = getAbsolutePosition(event.x, event.y)

                val x = pos[0]
                val y = pos[1]

                prevX = sx
                prevY = sy

                touchStart(x, y)
                invalidate()
                touchTime = System.currentTimeMillis()
            }

            MotionEvent.ACTION_MOVE -> {
                // The requested scale is the current spacing over the starting spacing, times the
                // scale kept from the previous pinch; spacing 150 to 300 with prevScale 1.2 asks
                // for 2.4, which zoom() clamps to 2. A ratio of 0 (one pointer left) or NaN fails
                // zoom > 0 and is skipped.
                if (isMultiTouch && count % 6 == 0) {
                    val newDist = spacing(event)
                    var zoom = newDist / oldDist
                    if (zoom > 0) {
                        zoom *= prevScale
                        zoom(zoom)
                    }
                    // dx, dy add up the midpoint shift over the pinch and are posted after zoom()
                    // rebuilds the matrix with setScale, so the whole pan is reapplied on top of
                    // the new scale.
                    if (event.pointerCount > 1) {
                        val midDx = PointF()
                        midPoint(midDx, event)
                        dx += midDx.x - prevMid.x
                        dy += midDx.y - prevMid.y
                        scaleMatrix.postTranslate(dx, dy)
                        midPoint(prevMid, event)
                    }

                    scaleMoveListenr.onScaleMove(scaleMatrix, dx, dy)
                } else {
                    // Only the first pointer's coordinates are drawn with, even if a late second
                    // finger is down.
                    val position = getAbsolutePosition(event.x, event.y)

                    touchMove(position[0], position[1])
                }

                invalidate()
                count++
            }

            MotionEvent.ACTION_UP -> {
                DLog.w("ACTION_UP")
                // A pinch gesture is not committed; its partial path is dropped at the next
                // ACTION_DOWN.
                if (!isMultiTouch) {
                    touchUp(sx, sy)
                }
                invalidate()
                isMultiTouch = false

                // Carries the clamped scale into the next pinch so zooming continues from it.
                prevScale = currentScale
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // oldDist is the starting spacing for the zoom ratio; prevMid is updated only when
                // the fingers are over 10 px apart, otherwise the old midpoint is kept.
                if (touchTimeLimit > System.currentTimeMillis() - touchTime) {
                    isMultiTouch = true
                    oldDist = spacing(event)
                    if (oldDist > 10f) {
                        midPoint(prevMid, event)
                    }
                }
            }
        }
        return true
    }

    /**
     * Returns in [0, 360) how far the ray from line1Point1 toward line1Point2 is turned clockwise
     * on screen from the ray toward line2Point. Vertex (0, 0) with (0, 10) and (10, 0) gives 90;
     * swapping the last two gives 270.
     */
    private fun angleBetween2Lines(line1Point1: PointF, line1Point2: PointF, line2Point: PointF): Float {
        val angle1 = atan2(line1Point1.y.toDouble() - line1Point2.y, line1Point1.x.toDouble() - line1Point2.x)
        val angle2 = atan2(line1Point1.y.toDouble() - line2Point.y, line1Point1.x.toDouble() - line2Point.x)
        var angle = Math.toDegrees(angle1 - angle2).toFloat()
        if (angle < 0) {
            angle += 360f
        }
        return angle
    }

    // 두 선 사이의 각도를 계산하는 함수
    private fun calculateAngle(pointA: PointF, pointB: PointF, pointC: PointF): Float {
        val ab = createVector(pointA, pointB)
        val ac = createVector(pointA, pointC)
        val dotProduct = computeDotProduct(ab, ac)
        val abLength = length(ab) // ab 벡터의 길이
        val acLength = length(ac) // ac 벡터의 길이
        val cosTheta = if (abLength * acLength != 0.0) dotProduct / (abLength * acLength) else 0.0 // 0으로 나누는 예외 처리
        val theta = Math.toDegrees(acos(cosTheta).toDouble()).toFloat() // 각도를 구함
        return theta
    }

    // 벡터를 생성하는 함수
    private fun createVector(pointA: PointF, pointB: PointF): DoubleArray {
        val vector = DoubleArray(2)
        vector[0] = (pointB.x - pointA.x).toDouble() // x 좌표 차이
        vector[1] = (pointB.y - pointA.y).toDouble() // y 좌표 차이
        return vector
    }

    // 내적을 구하는 함수
    private fun computeDotProduct(vector1: DoubleArray, vector2: DoubleArray): Double {
        return vector1[0] * vector2[0] + vector1[1] * vector2[1]
    }

    // 벡터의 길이를 구하는 함수
    private fun length(vector: DoubleArray): Double {
        return sqrt((vector[0] * vector[0]) + (vector[1] * vector[1]))
    }

    private fun drawArrow(from_x: Float, from_y: Float, to_x: Float, to_y: Float) {
    }

    /**
     * Direction of the ray base to changing, 0 along +x and growing clockwise on screen,
     * normalised to [0, 360) for addArc; base (100, 100) and changing (100, 50) give -90 + 360 =
     * 270.
     */
    private fun checkStartAngle(base: PointF, changing: PointF): Float {
        var angle = Math.toDegrees(Math.atan2((changing.y - base.y).toDouble(), (changing.x - base.x).toDouble()).toFloat().toDouble()).toFloat()

        if (angle < 0) {
            angle += 360 // 시계 방향으로 회전했을 때 양수 각도를 얻기 위해 360도를 더합니다.
        }

        return angle
    }

    /**
     * Pan added up over all pinches until setScaleInit zeroes it.
     */
    private var dx = 0f
    private var dy = 0f
    private var scaleListener: ScaleListener
    private var prevScale = 1f
    /**
     * Last clamped value from zoom(); ACTION_UP copies it into prevScale.
     */
    private var currentScale = 1f

    private val bitmapPaint: Paint
    /**
     * Clamps to 1..2 (0.7 gives 1, 1.5 stays 1.5) and rebuilds scaleMatrix with setScale about the
     * view centre, which drops any earlier translation.
     */
    private fun zoom(zoom: Float) {
        val newZoom = max(1f, min(zoom, 2f))
        val xCenter: Float = width / 2f
        val yCenter: Float = height / 2f
        val m = FloatArray(9)
        scaleMatrix.getValues(m)
        scaleMatrix.setScale(newZoom, newZoom, xCenter, yCenter)
        currentScale = newZoom
    }

    /**
     * Finger midpoint at the last pan step; each pinch move adds the shift from it to dx, dy.
     */
    private val prevMid = PointF()
    /**
     * Finger spacing when the pinch began; the divisor of the zoom ratio.
     */
    private var oldDist = 1f

    /** Determine the space between the first two fingers  */
    private fun spacing(event: MotionEvent): Float {
        // Distance between pointers 0 and 1, or 0 with fewer than two pointers.
        var newDist = 0f
        if (event.pointerCount > 1) {
            val x = event.getX(0) - event.getX(1)
            val y = event.getY(0) - event.getY(1)
            newDist = sqrt((x * x + y * y).toDouble()).toFloat()
        }
        return newDist
    }

    /**
     * Vector from pointer 1 to pointer 0, or (0, 0) with a single pointer.
     */
    private fun spacingPoint(event: MotionEvent): PointF {
        val point = PointF()
        if (event.pointerCount > 1) {
            point.x = event.getX(0) - event.getX(1)
            point.y = event.getY(0) - event.getY(1)
        }
        return point
    }

    /**
     * Position of pointer 1, or (0, 0) with a single pointer.
     */
    private fun newPoint(event: MotionEvent): PointF {
        val point = PointF()
        if (event.pointerCount > 1) {
            point.x = event.getX(1)
            point.y = event.getY(1)
        }
        return point
    }

    /** Calculate the mid point of the first two fingers  */
    private fun midPoint(point: PointF, event: MotionEvent) {
        // With one pointer the point is left unchanged, so callers keep the previous midpoint.
        if (event.pointerCount > 1) {
            val x = event.getX(0) + event.getX(1)
            val y = event.getY(0) + event.getY(1)
            point.set(x / 2, y / 2)
        }
    }

    /**
     * Returns to identity zoom and pan and notifies the listener, which must already be set.
     * prevScale and currentScale keep their values, so the next pinch starts from the earlier
     * scale factor.
     */
    fun setScaleInit() {
        scaleMatrix = Matrix()
        drawCanvas.setMatrix(Matrix())
        dx = 0f
        dy = 0f
        scaleMoveListenr.onScaleMove(scaleMatrix, dx, dy)
        invalidate()
    }

    /**
     * With NONE, touches change nothing and touchUp commits nothing. ERASER gets its CLEAR paint
     * only through erase(); setType(ERASER) keeps the OVERLAY paint.
     */
    enum class DrawType { LINE, ARROW, CURVE, SQUARE, CIRCLE, ANGLE, ELLIPSE, ERASER, NONE }

    /**
     * Bundles an id with a history pair and a bitmap, the same kinds of values getDrawPath,
     * getDrawPaint and getDrawBitMap return; defaults are empty lists and no bitmap.
     */
    data class selectItem(
        var id: String, // element id
        var drawPathHistory: List<Path> = ArrayList(),
        var drawPaintHistory: List<Paint> = ArrayList(),
        var drawBitMap: Bitmap? = null
    )


}
