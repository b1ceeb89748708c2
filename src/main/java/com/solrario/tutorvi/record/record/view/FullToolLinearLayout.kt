/*
 * Drives a pop-up drawing panel that sits over a master toolbar (a CameraToolLinearLayout or an
 * ImageToolLinearLayout) and turns taps on either one into calls on a DrawingView. setRefView must
 * run first. It stores the DrawingView and the master, seeds each tool slot's colour and shape,
 * registers one shared click listener on the buttons of both views, and then replays saved
 * preferences through setDrawDefault. Per-slot state lives in colorArray and toolArray, indexed by
 * currentSelectedToolIndex. setDrawMenu switches slots and restores state from these arrays, while
 * selectTool and selectColor write back into them and retint the master icons. Nearly every action
 * hides the panel and then calls setFullTool, which chooses between the drawing and camera
 * sections and syncs the swatch and shape highlights.
 */
package com.solrario.tutorvi.record.record.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.solrario.tutorvi.R
import com.solrario.tutorvi.content.ImageToolLinearLayout
import com.solrario.tutorvi.record.record.CameraPreview
import com.solrario.tutorvi.util.Event
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.VisibilityListener

/**
 * Also implements VisibilityListener, so another view can close this panel through
 * onVisibilityChange.
 */
class FullToolLinearLayout : LinearLayout , VisibilityListener{

    /**
     * Master toolbar whose slot icons are tinted and whose translation is copied. It stays null
     * until setRefView, and the masterV!! calls throw if they run before then.
     */
    internal var masterV: ViewGroup? = null
    /**
     * Slot whose panel content setFullTool shows. It differs from currentSelectedToolIndex after
     * selectMenu(5 or 6), which moves the highlight without changing this value, and every stroke
     * button resets it to 1.
     */
    internal var selectTool = 1
    /**
     * Passed only to setFullTool to show the camera controls. selectMenu uses 6, not 5, for the
     * camera highlight, and 5 there means the eraser.
     */
    internal val TOOL_TYPE_CAM = 5
    private val TOOL_TYPE_PEN = 1
    private val TOOL_TYPE_DRAW = 2

    internal lateinit var drawV : DrawingView
    private val colorArray = IntArray(6)
    private val toolArray =  arrayOf(DrawingView.DrawType.CURVE,
        DrawingView.DrawType.CIRCLE,
        DrawingView.DrawType.LINE,
        DrawingView.DrawType.SQUARE,
        DrawingView.DrawType.ELLIPSE)

    /**
     * Colour resource id of the active slot (an R.color value, not an ARGB int). setFullTool
     * compares it against the companion colours to decide which swatch ball to mark.
     */
    private var currentSelectedColor = 0
    /**
     * Width from the last stroke button (3.5, 5.0 or 7.5). Tapping tool slot 1 reapplies it,
     * whereas slots 2 to 4 always reset the DrawingView to 3.5.
     */
    internal var currentSelectedStroke = 0f
    /**
     * Highlighted master item: 1 to 4 are tool slots, 5 the eraser, 6 the camera button on a
     * camera master or nothing on an image master. colorArray (six slots, the camera's included)
     * and toolArray (five) are addressed as currentSelectedToolIndex - 1.
     */
    private var currentSelectedToolIndex = TOOL_TYPE_PEN
    /**
     * Shape of the active slot. setDrawMenu restores it from toolArray, and setFullTool passes it
     * to setDrawType for slots 2 to 4.
     */
    private var currentSelectedTool = DrawingView.DrawType.LINE

    private val strokeArray = FloatArray(4)

    /**
     * These are colour resource ids, not resolved colours. Every tint call resolves them through
     * ContextCompat.getColor, while DrawingView.setColor receives the id itself.
     */
    companion object{
        private val blueColor = R.color.colorBlue
        private val yellowColor = R.color.colorYellow
        private val mainColor = R.color.MainColor
        private val redColor = R.color.colorRed
        private val greenColor = R.color.colorGreen
        private val blankColor = R.color.colorBlank
        private val whiteColor = R.color.colorfefefe
    }

    constructor(context: Context) : super(context)
    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    /**
     * Runs after whichever constructor was used. Attaching the inflated layout to this view is
     * what lets the later findViewById calls on this panel find its children.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.item_record_full_tools, this, true)
    }
    /**
     * Android calls this when this view or one of its ancestors changes visibility. When the panel
     * becomes visible, it copies the master's translation so it appears wherever the master has
     * been moved.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        fun fixPosition() {
            var requestLayout = false
            if (masterV != null && translationX != masterV!!.translationX) {
                translationX = masterV!!.translationX
                requestLayout = true
            }
            if (masterV != null && translationY != masterV!!.translationY) {
                translationY = masterV!!.translationY
                requestLayout = true
            }
            // Layout is requested only when a translation actually changed. For example, a master
            // at translationX 120 and a panel at 0 sets the panel to 120 and relayouts, while
            // equal values skip both steps.
            if (requestLayout) {
                requestLayout()
            }
        }

        if (visibility == View.VISIBLE) {
            fixPosition()
        }
    }

    /**
     * Binds the panel to a camera master with three drawing slots and registers the click
     * handlers. The camera button, on/off switch and three toggle buttons are wired only when both
     * cameraPreview and camera_frame are given.
     */
    fun setRefView(drawV: DrawingView, masterV:CameraToolLinearLayout, cameraPreview: CameraPreview? = null, camera_frame : CameraFrameLayout? =  null) {
        this.drawV = drawV
        this.masterV = masterV
        //tools


        currentSelectedToolIndex = TOOL_TYPE_PEN

        // Each slot is seeded by pointing currentSelectedToolIndex at it and calling selectTool
        // and then selectColor(blankColor), which sets the slot's master icon and blanks its tint.
        // The direct array writes that follow replace the blank colour with the slot's default;
        // slot 1, for example, ends with redColor and CURVE. On a camera master selectTool leaves
        // the tool3 icon alone, so slot 3 here only fills the arrays.
        selectTool(DrawingView.DrawType.CURVE)
        selectColor(blankColor)
        colorArray[currentSelectedToolIndex - 1] = redColor
        toolArray[currentSelectedToolIndex - 1] = DrawingView.DrawType.CURVE

        currentSelectedToolIndex = TOOL_TYPE_DRAW
        selectTool(DrawingView.DrawType.SQUARE)

        selectColor(blankColor)
        colorArray[currentSelectedToolIndex - 1] = blueColor
        toolArray[currentSelectedToolIndex - 1] = DrawingView.DrawType.SQUARE

        currentSelectedToolIndex = 3
        selectTool(DrawingView.DrawType.LINE)

        selectColor(blankColor)
        colorArray[currentSelectedToolIndex - 1] = greenColor
        toolArray[currentSelectedToolIndex - 1] = DrawingView.DrawType.LINE

        // Every panel and master button shares toolClickListener, which dispatches on the view id.
        findViewById<ImageView>(R.id.line).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.curve).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.square).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.ellipse).setOnClickListener(toolClickListener)


        findViewById<ImageView>(R.id.stroke1).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.stroke2).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.stroke3).setOnClickListener(toolClickListener)

        findViewById<ImageView>(R.id.red).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.blue).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.green).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.yellow).setOnClickListener(toolClickListener)

        // main menu
        masterV.findViewById<ImageView>(R.id.undo).setOnClickListener(toolClickListener)
        masterV.findViewById<RelativeLayout>(R.id.eraser_layout).setOnClickListener(toolClickListener)
        masterV.findViewById<ImageView>(R.id.clear).setOnClickListener(toolClickListener)
        masterV.findViewById<RelativeLayout>(R.id.tool1_layout).setOnClickListener(toolClickListener)
        masterV.findViewById<RelativeLayout>(R.id.tool2_layout).setOnClickListener(toolClickListener)


        //camera
        if (cameraPreview != null && camera_frame  != null) {

            // The camera button is shown and made clickable only when a preview is available.
            // Otherwise it keeps whatever visibility the master layout gives it.
            masterV.findViewById<ImageView>(R.id.rec_cam_set).visibility = View.VISIBLE
            // Click toggleButton
            masterV.findViewById<ImageView>(R.id.rec_cam_set).setOnClickListener(toolClickListener)

            // cam on/off
            findViewById<SwitchCompat>(R.id.cam_onoff_sw).setOnCheckedChangeListener { buttonView, isChecked ->

                run {
                    // The switch changes the camera icon, starts or stops the preview inside
                    // camera_frame, and shows or hides the camera tool row. Each camera control
                    // then closes the panel and removes the camera button's highlight.
                    if (isChecked) {
                        masterV?.findViewById<ImageView>(R.id.rec_cam_set)?.setImageResource(R.drawable.camera)
                        cameraPreview.CamOn(camera_frame)
                        findViewById<LinearLayout>(R.id.cam_tool_layout).visibility = View.VISIBLE
                    } else {
                        masterV?.findViewById<ImageView>(R.id.rec_cam_set)?.setImageResource(R.drawable.camera_off)
                        cameraPreview.CamOff(camera_frame)
                        findViewById<LinearLayout>(R.id.cam_tool_layout).visibility = View.GONE
                    }
                    visibility = View.GONE
                    masterV!!.findViewById<ImageView>(R.id.rec_cam_set).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
                }
            }

            findViewById<ImageView>(R.id.toggle_frontback).setOnClickListener { view ->
                cameraPreview.initReverse()
                cameraPreview.toggleSide()
                visibility = View.GONE
                masterV!!.findViewById<ImageView>(R.id.rec_cam_set).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
            }

            findViewById<ImageView>(R.id.toggle_reverse).setOnClickListener { view ->
                cameraPreview.toggleReverse()
                visibility = View.GONE
                masterV!!.findViewById<ImageView>(R.id.rec_cam_set).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
            }

            findViewById<ImageView>(R.id.toggle_profile).setOnClickListener { view ->
                cameraPreview.initReverse()
                cameraPreview.toggleProfile(camera_frame.findViewById(R.id.camera_profile))
                visibility = View.GONE
                masterV!!.findViewById<ImageView>(R.id.rec_cam_set).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
            }
        }

        // Preferences are applied last, after every listener exists, because setDrawDefault
        // restores choices by calling performClick on the panel's buttons.
        setDrawDefault(cameraPreview, camera_frame)


    }

    /**
     * Binds the panel to an image master with four slots, seeded as 1 red CURVE, 2 blue LINE, 3
     * green SQUARE and 4 yellow ELLIPSE. tool3_layout and tool4_layout get listeners as well. No
     * camera controls are wired, so rec_cam_set is not made clickable here.
     */
    fun setRefView(drawV: DrawingView, masterV:ImageToolLinearLayout, isDefault:Boolean = true) {
        this.drawV = drawV
        this.masterV = masterV
        //tools
        currentSelectedToolIndex = TOOL_TYPE_PEN
        selectTool(DrawingView.DrawType.CURVE)
        selectColor(blankColor)
        colorArray[currentSelectedToolIndex - 1] = redColor
        toolArray[currentSelectedToolIndex - 1] = DrawingView.DrawType.CURVE

        currentSelectedToolIndex = TOOL_TYPE_DRAW
        selectTool(DrawingView.DrawType.LINE)
        selectColor(blankColor)
        colorArray[currentSelectedToolIndex - 1] = blueColor
        toolArray[currentSelectedToolIndex - 1] = DrawingView.DrawType.LINE

        currentSelectedToolIndex = 3
        selectTool(DrawingView.DrawType.SQUARE)
        selectColor(blankColor)
        colorArray[currentSelectedToolIndex - 1] = greenColor
        toolArray[currentSelectedToolIndex - 1] = DrawingView.DrawType.SQUARE

        currentSelectedToolIndex = 4
        selectTool(DrawingView.DrawType.ELLIPSE)
        selectColor(blankColor)
        colorArray[currentSelectedToolIndex - 1] = yellowColor
        toolArray[currentSelectedToolIndex - 1] = DrawingView.DrawType.ELLIPSE

        findViewById<ImageView>(R.id.line).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.curve).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.square).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.ellipse).setOnClickListener(toolClickListener)


        findViewById<ImageView>(R.id.stroke1).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.stroke2).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.stroke3).setOnClickListener(toolClickListener)


        findViewById<ImageView>(R.id.red).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.blue).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.green).setOnClickListener(toolClickListener)
        findViewById<ImageView>(R.id.yellow).setOnClickListener(toolClickListener)

        // main menu
        masterV.findViewById<ImageView>(R.id.undo).setOnClickListener(toolClickListener)
        masterV.findViewById<RelativeLayout>(R.id.eraser_layout).setOnClickListener(toolClickListener)
        masterV.findViewById<ImageView>(R.id.clear).setOnClickListener(toolClickListener)
        masterV.findViewById<RelativeLayout>(R.id.tool1_layout).setOnClickListener(toolClickListener)
        masterV.findViewById<RelativeLayout>(R.id.tool2_layout).setOnClickListener(toolClickListener)
        masterV.findViewById<RelativeLayout>(R.id.tool3_layout).setOnClickListener(toolClickListener)
        masterV.findViewById<RelativeLayout>(R.id.tool4_layout).setOnClickListener(toolClickListener)

        // isDefault is inverted on the way in. With the default of true, setDrawDefault receives
        // false and falls back to the pencil when no draw type is saved; passing false here gives
        // the no-tool fallback instead.
        setDrawDefault(null, null,!isDefault)
    }

    /**
     * Blanks all four shape buttons in the panel and then highlights the one matching type with
     * mainColor. Types without a case, such as CIRCLE, ARROW and ANGLE, leave all four blank.
     */
    fun setDrawType(type: DrawingView.DrawType) {
        findViewById<ImageView>(R.id.line).setColorFilter(ContextCompat.getColor(context, blankColor))
        findViewById<ImageView>(R.id.curve).setColorFilter(ContextCompat.getColor(context, blankColor))
        findViewById<ImageView>(R.id.square).setColorFilter(ContextCompat.getColor(context, blankColor))
        findViewById<ImageView>(R.id.ellipse).setColorFilter(ContextCompat.getColor(context, blankColor))

        when(type) {
            DrawingView.DrawType.CURVE ->{
                findViewById<ImageView>(R.id.curve).setColorFilter(ContextCompat.getColor(context, mainColor))
            }
            DrawingView.DrawType.ELLIPSE->{
                findViewById<ImageView>(R.id.ellipse).setColorFilter(ContextCompat.getColor(context, mainColor))
            }
            DrawingView.DrawType.SQUARE ->{
                findViewById<ImageView>(R.id.square).setColorFilter(ContextCompat.getColor(context, mainColor))
            }

            DrawingView.DrawType.LINE ->{
                findViewById<ImageView>(R.id.line).setColorFilter(ContextCompat.getColor(context, mainColor))
            }
            // NONE also moves the master highlight to item 6 through selectMenu, which changes
            // currentSelectedToolIndex as a side effect.
            DrawingView.DrawType.NONE ->{
                findViewById<ImageView>(R.id.line).setColorFilter(ContextCompat.getColor(context, blankColor))
                findViewById<ImageView>(R.id.curve).setColorFilter(ContextCompat.getColor(context, blankColor))
                findViewById<ImageView>(R.id.square).setColorFilter(ContextCompat.getColor(context, blankColor))
                findViewById<ImageView>(R.id.ellipse).setColorFilter(ContextCompat.getColor(context, blankColor))
                selectMenu(6)
            }
            else -> {
            }
        }


    }

    /**
     * Restores the saved draw type, colour, stroke and camera state from the Etc preferences,
     * mostly by clicking the matching panel buttons so the same listener code runs; these replayed
     * clicks also send the same tracking events as real taps. The order type, colour, stroke
     * matters, because colour and stroke clicks apply to whichever slot the type step selected. A
     * saved value that matches no branch leaves that setting unchanged.
     */
    fun setDrawDefault(cameraPreview: CameraPreview? = null, camera_frame : CameraFrameLayout? =  null,isDefault :Boolean = true){

        // isDefault only decides the fallback for a missing draw type: EVENT_NONE when true,
        // EVENT_PENCIL when false.
        val prefName1 =  PreferenceMgr.getInstance(context,PreferenceMgr.PrefName.Etc).getString(Event.DRAW_TYPE,  if(isDefault){Event.EVENT_NONE}else{Event.EVENT_PENCIL})
        val prefName2 = PreferenceMgr.getInstance(context,PreferenceMgr.PrefName.Etc).getString(Event.DRAW_COLOR, Event.EVENT_RED)
        val prefName3 = PreferenceMgr.getInstance(context,PreferenceMgr.PrefName.Etc).getString(Event.DRAW_STROKE, Event.EVENT_NORMAL)
        val prefName4 = PreferenceMgr.getInstance(context,PreferenceMgr.PrefName.Etc).getString(Event.CAM_SETTING, Event.EVENT_CAM_ON)


        // setDrawMenu switches the slot first, so that selectTool writes into the right toolArray
        // entry and master icon.
        if(prefName1 == Event.EVENT_PENCIL){
            setDrawMenu(TOOL_TYPE_PEN)
            selectTool(DrawingView.DrawType.CURVE)

        }else if(prefName1 == Event.EVENT_LINE){
            setDrawMenu(TOOL_TYPE_DRAW)
            selectTool(DrawingView.DrawType.LINE)
            findViewById<ImageView>(R.id.line).performClick()

        }else if(prefName1 == Event.EVENT_CIRCLE){
            // Slot numbers differ by master: a camera master keeps every shape in slot 2, while an
            // image master has the circle in slot 4 and the rectangle in slot 3. The ellipse click
            // then replaces the CIRCLE set by selectTool, so the slot ends with ELLIPSE.
            if(masterV is CameraToolLinearLayout){
                setDrawMenu(TOOL_TYPE_DRAW)
            }else{
                setDrawMenu(4)
            }
            selectTool(DrawingView.DrawType.CIRCLE)
            findViewById<ImageView>(R.id.ellipse).performClick()
        }else if(prefName1 == Event.EVENT_RECTANGLE){
            if(masterV is CameraToolLinearLayout){

                setDrawMenu(TOOL_TYPE_DRAW)
            }else{

                setDrawMenu(3)
            }
            selectTool(DrawingView.DrawType.SQUARE)
            findViewById<ImageView>(R.id.square).performClick()
        }else if(prefName1 == Event.EVENT_NONE){
            // With no tool, the master highlight moves to item 6 and no drawing slot is active.
            // The colour click below therefore writes colorArray[5], the sixth entry.
            selectMenu(6)
        }

        // Colour and stroke are applied as clicks on the swatch and stroke buttons. A stroke click
        // also forces selectTool back to 1 and shows the drawing section.
        if(prefName2 == Event.EVENT_RED){
            findViewById<ImageView>(R.id.red).performClick()
        }else if(prefName2 == Event.EVENT_YELLOW){
            findViewById<ImageView>(R.id.yellow).performClick()
        }else if(prefName2 == Event.EVENT_GREEN){
            findViewById<ImageView>(R.id.green).performClick()
        }else if(prefName2 == Event.EVENT_BLUE){
            findViewById<ImageView>(R.id.blue).performClick()
        }

        if(prefName3 == Event.EVENT_THIN){
            findViewById<ImageView>(R.id.stroke1).performClick()
        }else if(prefName3 == Event.EVENT_NORMAL){
            findViewById<ImageView>(R.id.stroke2).performClick()
        }else if(prefName3 ==Event.EVENT_BOLD){
            findViewById<ImageView>(R.id.stroke3).performClick()
        }

        // Any value other than EVENT_CAM_OFF, including a missing one, turns the camera on.
        // Nothing happens here without both a preview and a frame.
        if(prefName4 == Event.EVENT_CAM_OFF){
            if (cameraPreview != null && camera_frame  != null){
                // Setting isChecked fires the switch listener only when the state actually
                // changes. The icon change and the CamOff or CamOn call below therefore apply the
                // state even when the switch already matched.
                findViewById<SwitchCompat>(R.id.cam_onoff_sw).isChecked = false
                masterV?.findViewById<ImageView>(R.id.rec_cam_set)?.setImageResource(R.drawable.camera_off)
                cameraPreview.CamOff(camera_frame)

            }
        }else{
            if (cameraPreview != null && camera_frame != null){
                findViewById<SwitchCompat>(R.id.cam_onoff_sw).isChecked = true
                masterV?.findViewById<ImageView>(R.id.rec_cam_set)?.setImageResource(R.drawable.camera)
                cameraPreview.CamOn(camera_frame)

            }
        }


    }


    /**
     * Most branches leave the panel hidden, either directly or inside selectTool and selectColor.
     * The slot buttons can reopen it, and the camera button shows it.
     */
    private val toolClickListener = View.OnClickListener {

        when (it.id) {
            R.id.curve -> {
                this.selectTool(DrawingView.DrawType.CURVE)
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_DRAW,Event.EVENT_PENCIL)
            }
            R.id.line -> {
                this.selectTool(DrawingView.DrawType.LINE)
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_DRAW,Event.EVENT_LINE)
            }
            R.id.square -> {
                this.selectTool(DrawingView.DrawType.SQUARE)
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_DRAW,Event.EVENT_RECTANGLE)
            }
            R.id.ellipse -> {
                this.selectTool(DrawingView.DrawType.ELLIPSE)
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_DRAW,Event.EVENT_CIRCLE)
            }

            R.id.red -> {
                this.selectColor(redColor)
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_COLOR,Event.EVENT_RED)
            }
            R.id.blue -> {
                this.selectColor(blueColor)
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_COLOR,Event.EVENT_BLUE)
            }
            R.id.green -> {
                this.selectColor(greenColor)
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_COLOR,Event.EVENT_GREEN)
            }
            R.id.yellow -> {
                this.selectColor(yellowColor)
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_COLOR,Event.EVENT_YELLOW)
            }

            // Each stroke button marks itself selected and the other two not, sets and remembers
            // the width, then resets selectTool to 1 so that setFullTool shows the drawing
            // section.
            R.id.stroke1 -> {
                findViewById<ImageView>(R.id.stroke1).isSelected = true
                findViewById<ImageView>(R.id.stroke2).isSelected = false
                findViewById<ImageView>(R.id.stroke3).isSelected = false
                this.drawV.setStroke(3.5f)
                currentSelectedStroke = 3.5f
                visibility = View.GONE
                selectTool = TOOL_TYPE_PEN
                setFullTool(selectTool)
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_STROKE,Event.EVENT_THIN)
            }
            R.id.stroke2 -> {
                findViewById<ImageView>(R.id.stroke1).isSelected = false
                findViewById<ImageView>(R.id.stroke2).isSelected = true
                findViewById<ImageView>(R.id.stroke3).isSelected = false
                this.drawV.setStroke(5.0f)
                currentSelectedStroke = 5.0f
                visibility = View.GONE
                selectTool = TOOL_TYPE_PEN
                setFullTool(selectTool)
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_STROKE,Event.EVENT_NORMAL)
            }
            R.id.stroke3 -> {
                findViewById<ImageView>(R.id.stroke1).isSelected = false
                findViewById<ImageView>(R.id.stroke2).isSelected = false
                findViewById<ImageView>(R.id.stroke3).isSelected = true
                this.drawV.setStroke(7.5f)
                currentSelectedStroke = 7.5f
                visibility = View.GONE
                selectTool = TOOL_TYPE_PEN
                setFullTool(selectTool)
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_STROKE,Event.EVENT_BOLD)
            }
            // The eraser takes master item 5. Because selectMenu sets currentSelectedToolIndex to
            // 5, later colour taps store into colorArray[4] and shape taps into toolArray[4]
            // instead of a drawing slot.
            R.id.eraser_layout -> {
                this.drawV.erase()
                selectMenu(5)
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_CLEAN,Event.EVENT_ERASER)
                visibility = View.GONE
            }
            R.id.clear -> {
                visibility = View.GONE
                this.drawV.clear()
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_CLEAN,Event.EVEMT_ALL_CLEAR)
            }
            R.id.undo -> {
                visibility = View.GONE
                this.drawV.undo()
                Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_RECORD,Event.EVENT_CLEAN, Event.EVENT_UNDO)
            }
            // Visibility is forced to GONE before setDrawMenu, whose toggle then computes 8 - 8 =
            // 0. Tapping the slot that is already selected therefore opens the panel, while
            // tapping a different slot switches to it and leaves the panel hidden.
            R.id.tool1_layout -> {
                visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.stroke_layout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.draw_type_layout).visibility = View.GONE
                // The pen slot gets back the width chosen with the stroke buttons, replacing the
                // fixed 3.5 that the shape slots set.
                drawV.setStroke(currentSelectedStroke)
                setDrawMenu(TOOL_TYPE_PEN)
            }
            // Shape slots use a fixed width of 3.5. On a camera master the panel offers the shape
            // picker; on an image master it shows neither the picker nor the strokes.
            R.id.tool2_layout -> {
                visibility = View.GONE
                if(masterV is CameraToolLinearLayout){
                    findViewById<ConstraintLayout>(R.id.draw_type_layout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.stroke_layout).visibility = View.GONE
                }else{
                    findViewById<ConstraintLayout>(R.id.draw_type_layout).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.stroke_layout).visibility = View.GONE
                }
                drawV.setStroke(3.5f)
                setDrawMenu(TOOL_TYPE_DRAW)
            }

            R.id.tool3_layout -> {
                visibility = View.GONE
                if(masterV is CameraToolLinearLayout){
                    findViewById<ConstraintLayout>(R.id.draw_type_layout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.stroke_layout).visibility = View.GONE
                }else{
                    findViewById<ConstraintLayout>(R.id.draw_type_layout).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.stroke_layout).visibility = View.GONE
                }
                drawV.setStroke(3.5f)
                setDrawMenu(3)
            }

            R.id.tool4_layout -> {
                visibility = View.GONE
                if(masterV is CameraToolLinearLayout){
                    findViewById<ConstraintLayout>(R.id.draw_type_layout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.stroke_layout).visibility = View.VISIBLE
                }else{
                    findViewById<ConstraintLayout>(R.id.draw_type_layout).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.stroke_layout).visibility = View.GONE
                }
                drawV.setStroke(3.5f)
                setDrawMenu(4)
            }

            // Highlights master item 6, then calls setFullTool(5), whose camera branch makes the
            // panel visible again with the camera controls after the GONE set just above.
            R.id.rec_cam_set -> {
                visibility = View.GONE
                selectMenu(6)
                setFullTool(TOOL_TYPE_CAM)
            }

        }
    }

    /**
     * Tints the current slot's master icon with color and blanks the other master items:
     * rec_cam_set on a camera master, tool3 and tool4 on an image master. Indexes 5 and 6 change
     * no icon. The id is then stored for the slot and applied to the DrawingView, and the panel is
     * hidden and refreshed. currentSelectedToolIndex must be from 1 to 6, the size of colorArray.
     */
    internal fun selectColor(color: Int) {
        when (this.currentSelectedToolIndex) {
            1 -> {
                masterV!!.findViewById<ImageView>(R.id.tool1).setColorFilter(ContextCompat.getColor(context, color))
                masterV!!.findViewById<ImageView>(R.id.tool2).setColorFilter(ContextCompat.getColor(context, blankColor))
                masterV!!.findViewById<ImageView>(R.id.eraser_iv).setColorFilter(ContextCompat.getColor(context, blankColor))

                if(masterV is CameraToolLinearLayout){
                    masterV!!.findViewById<ImageView>(R.id.rec_cam_set).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))

                }else{
                    masterV!!.findViewById<ImageView>(R.id.tool3).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))

                    masterV!!.findViewById<ImageView>(R.id.tool4).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
                }

            }
            2 -> {
                masterV!!.findViewById<ImageView>(R.id.tool1).setColorFilter(ContextCompat.getColor(context, blankColor))
                masterV!!.findViewById<ImageView>(R.id.tool2).setColorFilter(ContextCompat.getColor(context, color))
                masterV!!.findViewById<ImageView>(R.id.eraser_iv).setColorFilter(ContextCompat.getColor(context, blankColor))

                if(masterV is CameraToolLinearLayout){
                    masterV!!.findViewById<ImageView>(R.id.rec_cam_set).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
                }else{
                    masterV!!.findViewById<ImageView>(R.id.tool3).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))

                    masterV!!.findViewById<ImageView>(R.id.tool4).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
                }



            }
            3 -> {
                masterV!!.findViewById<ImageView>(R.id.tool1).setColorFilter(ContextCompat.getColor(context, blankColor))
                masterV!!.findViewById<ImageView>(R.id.tool2).setColorFilter(ContextCompat.getColor(context, blankColor))
                masterV!!.findViewById<ImageView>(R.id.eraser_iv).setColorFilter(ContextCompat.getColor(context, blankColor))
                if(masterV is CameraToolLinearLayout){
                    masterV!!.findViewById<ImageView>(R.id.rec_cam_set).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
                }else{
                    masterV!!.findViewById<ImageView>(R.id.tool3).setColorFilter(ContextCompat.getColor(context, color))

                    masterV!!.findViewById<ImageView>(R.id.tool4).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
                }



            }

            4 -> {
                masterV!!.findViewById<ImageView>(R.id.tool1).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
                masterV!!.findViewById<ImageView>(R.id.tool2).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
                masterV!!.findViewById<ImageView>(R.id.eraser_iv).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
                if(masterV is CameraToolLinearLayout){
                    masterV!!.findViewById<ImageView>(R.id.rec_cam_set).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))
                }else{
                    masterV!!.findViewById<ImageView>(R.id.tool3).setColorFilter(ContextCompat.getColor(context, R.color.colorBlank))

                    masterV!!.findViewById<ImageView>(R.id.tool4).setColorFilter(ContextCompat.getColor(context, color))

                }
            }
        }

        drawV.setColor(color)
        colorArray[currentSelectedToolIndex - 1] = color
        currentSelectedColor = color
        visibility = View.GONE
        setFullTool(selectTool)


    }

    /**
     * Moves the master highlight to a non-drawing item and blanks the drawing slots. 5 lights the
     * eraser; 6 lights the camera button on a camera master and nothing on an image master. Any
     * other index changes no tint, but it is still stored as currentSelectedToolIndex.
     */
    fun selectMenu(index: Int){
        when(index){
            5->{
                masterV!!.findViewById<ImageView>(R.id.eraser_iv).setColorFilter(ContextCompat.getColor(context, mainColor))
                masterV!!.findViewById<ImageView>(R.id.tool1).setColorFilter(ContextCompat.getColor(context, blankColor))
                masterV!!.findViewById<ImageView>(R.id.tool2).setColorFilter(ContextCompat.getColor(context, blankColor))
                if(masterV is CameraToolLinearLayout){
                    masterV!!.findViewById<ImageView>(R.id.rec_cam_set).setColorFilter(ContextCompat.getColor(context, blankColor))
                }else{
                    masterV!!.findViewById<ImageView>(R.id.tool3).setColorFilter(ContextCompat.getColor(context, blankColor))

                    masterV!!.findViewById<ImageView>(R.id.tool4).setColorFilter(ContextCompat.getColor(context, blankColor))

                }
            }
            6-> {
                masterV!!.findViewById<ImageView>(R.id.eraser_iv).setColorFilter(ContextCompat.getColor(context, blankColor))
                masterV!!.findViewById<ImageView>(R.id.tool1).setColorFilter(ContextCompat.getColor(context, blankColor))
                masterV!!.findViewById<ImageView>(R.id.tool2).setColorFilter(ContextCompat.getColor(context, blankColor))
                if(masterV is CameraToolLinearLayout){
                    masterV!!.findViewById<ImageView>(R.id.rec_cam_set).setColorFilter(ContextCompat.getColor(context, mainColor))
                }else{
                    masterV!!.findViewById<ImageView>(R.id.tool3).setColorFilter(ContextCompat.getColor(context, blankColor))

                    masterV!!.findViewById<ImageView>(R.id.tool4).setColorFilter(ContextCompat.getColor(context, blankColor))

                }
            }
        }
        currentSelectedToolIndex = index
    }

    /**
     * Applies a drawing type to the current slot by updating its master icon, the DrawingView,
     * toolArray and currentSelectedTool, then hides and refreshes the panel.
     * currentSelectedToolIndex must be 1 to 5, the size of toolArray.
     */
    internal fun selectTool(type: DrawingView.DrawType) {
        when (this.currentSelectedToolIndex) {
            // Slot 1 always shows the pencil icon, whatever type is passed.
            1 -> {
                this.masterV!!.findViewById<ImageView>(R.id.tool1).setImageResource(getToolImageResource(DrawingView.DrawType.CURVE))
            }
            2 -> {
                this.masterV!!.findViewById<ImageView>(R.id.tool2).setImageResource(getToolImageResource(type))
            }
            3 -> {
                // A camera master has no tool3 or tool4 icon, so slots 3 and 4 there only update
                // the state below.
                if(this.masterV is ImageToolLinearLayout){
                    this.masterV!!.findViewById<ImageView>(R.id.tool3).setImageResource(getToolImageResource(type))
                }
            }
            4 -> {
                if(this.masterV is ImageToolLinearLayout){
                    this.masterV!!.findViewById<ImageView>(R.id.tool4).setImageResource(getToolImageResource(type))
                }
            }
        }

        drawV.setType(type)
        toolArray[this.currentSelectedToolIndex - 1] = type
        currentSelectedTool = type
        visibility = View.GONE
        // setFullTool receives selectTool, not currentSelectedToolIndex. After selectMenu, the
        // panel therefore keeps showing the last drawing slot's content.
        setFullTool(selectTool)
    }

    /**
     * Switches the active drawing slot, or toggles the panel when that slot is already active.
     * Switching restores the slot's colour and shape from colorArray and toolArray and reapplies
     * them to the master tint and the DrawingView. The master icon's shape is not redrawn here;
     * selectTool set it when the shape was chosen.
     */
    fun setDrawMenu(index : Int){
        // The toggle only works between VISIBLE and GONE; INVISIBLE (4) would give 8 - 4 = 4 and
        // stay as it is.
        if (index == currentSelectedToolIndex) {
            // toggles between VISIBLE (0) and GONE (8)
            visibility = (8 - visibility)
        } else {
            // Example with only the setRefView seeds on a camera master: moving from slot 1 to
            // slot 2 sets the colour to blueColor and the type to SQUARE.
            visibility = View.GONE
            currentSelectedToolIndex = index
            currentSelectedColor = colorArray[currentSelectedToolIndex - 1]
            currentSelectedTool = toolArray[currentSelectedToolIndex - 1]
            selectTool = currentSelectedToolIndex
            setFullTool(selectTool)

            // selectColor runs after selectTool is updated, so its setFullTool call refreshes the
            // new slot. It also tints the new slot's master icon and blanks the old one.
            selectColor(currentSelectedColor)

            drawV.setColor(currentSelectedColor)
            drawV.setType(currentSelectedTool)
        }
    }


    /**
     * Only GONE is passed on, so other views can close this panel through this callback but never
     * open it.
     */
    override fun onVisibilityChange(v: Int) {
        when(v){
            View.GONE -> {
                this.visibility = v

            }
        }

    }

    /**
     * Maps a draw type to its master icon drawable. CIRCLE and ELLIPSE share one, and an unmapped
     * type such as NONE returns 0.
     */
    private fun getToolImageResource(type: DrawingView.DrawType): Int {
        var id = 0
        when (type) {
            DrawingView.DrawType.CURVE -> id = R.drawable.pencil_edit
            DrawingView.DrawType.LINE-> id = R.drawable.line
            DrawingView.DrawType.SQUARE-> id = R.drawable.draw_square
            DrawingView.DrawType.CIRCLE,
            DrawingView.DrawType.ELLIPSE-> id = R.drawable.draw_round
            DrawingView.DrawType.ARROW-> id = R.drawable.ic_drawing_wave_1
            DrawingView.DrawType.ANGLE-> id = R.drawable.ic_drawing_protractor
            else -> {
            }
        }
        return id
    }

    /**
     * Indexes 1 to 4 show the drawing section and mark the swatch ball matching
     * currentSelectedColor; 2 to 4 also highlight the shape. Any other index, such as
     * TOOL_TYPE_CAM, shows the camera controls and makes the panel visible. The drawing branch
     * never changes this view's own visibility.
     */
    internal fun setFullTool(index: Int) {
        if(index == TOOL_TYPE_PEN || index == TOOL_TYPE_DRAW || index == 3 || index == 4){
            findViewById<ConstraintLayout>(R.id.draw_layout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.cam_control_layout).visibility = View.GONE

            // A colour outside the four swatches, such as blankColor, matches no branch and leaves
            // the balls as they were.
            when (currentSelectedColor) {

                blueColor -> {
                    findViewById<ImageView>(R.id.ball_red).isSelected = false
                    findViewById<ImageView>(R.id.ball_blue).isSelected = true
                    findViewById<ImageView>(R.id.ball_green).isSelected = false
                    findViewById<ImageView>(R.id.ball_yellow).isSelected = false

                }
                yellowColor ->{
                    findViewById<ImageView>(R.id.ball_red).isSelected = false
                    findViewById<ImageView>(R.id.ball_blue).isSelected = false
                    findViewById<ImageView>(R.id.ball_green).isSelected = false
                    findViewById<ImageView>(R.id.ball_yellow).isSelected = true
                }
                greenColor ->{
                    findViewById<ImageView>(R.id.ball_red).isSelected = false
                    findViewById<ImageView>(R.id.ball_blue).isSelected = false
                    findViewById<ImageView>(R.id.ball_green).isSelected = true
                    findViewById<ImageView>(R.id.ball_yellow).isSelected = false
                }
                redColor ->{
                    findViewById<ImageView>(R.id.ball_red).isSelected = true
                    findViewById<ImageView>(R.id.ball_blue).isSelected = false
                    findViewById<ImageView>(R.id.ball_green).isSelected = false
                    findViewById<ImageView>(R.id.ball_yellow).isSelected = false
                }
            }


            // Slot 1 is the pen, so no shape button is highlighted for it.
            if(index == TOOL_TYPE_DRAW || index == 3 || index ==  4){

                setDrawType(currentSelectedTool)

            }

        }else{
            this.visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.draw_layout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.cam_control_layout).visibility = View.VISIBLE
        }
    }
}
