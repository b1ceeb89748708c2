/*
 * Holds string constants for analytics categories, actions and parameter values, plus one function
 * that reports an event to both Tapjoy and Firebase Analytics. Callers pick a category and an
 * action name from the constants and pass them to trackingEvent. That function forwards them
 * unchanged to Tapjoy, then builds a Firebase event name and a one-entry Bundle from the same
 * arguments. The constants are public mutable fields of the companion object, so any code may
 * reassign them, and every later call that reads them uses the new value.
 */
package com.solrario.tutorvi.util

import android.os.Bundle
import com.solrario.tutorvi.application.GlobalApplication
import com.tapjoy.Tapjoy

class Event {

    companion object {

        /**
         * These lower-case values become parts of Firebase event names; for example, EVENT_CHAT
         * with EVENT_SEND gives "chat_send".
         */
        var EVENT_HOME                      = "home"
        var EVENT_CHAT                      = "chat"
        var EVENT_FEEDBACK                  = "feedback"
        var EVENT_HOMEWORK                  = "homework"
        var EVENT_SHARE                     = "share"
        var EVENT_DEFAULT_DRAW              = "draw"
        var EVENT_MENU                      = "menu"
        var EVENT_TUTORIAL                  = "tutorial"
        var EVENT_ROOM                      = "room"
        var EVENT_CONTENT                   = "content"
        var EVENT_RECORD                    = "record"
        var EVENT_COMPLETE                  = "complete"
        var EVENT_SHOW                      = "show"
        var EVENT_HIDE                      = "hide"
        var EVENT_TAB                       = "tab"
        var EVENT_CLASS                     = "class"
        var EVENT_CLOSE                     = "close"
        var EVENT_ATTACH                    = "attach"
        var EVENT_IMAGE                     = "image"
        var EVENT_VIDEO                     = "video"
        var EVENT_FILE                      = "file"
        var EVENT_CLEAN                     = "clean"
        /**
         * EVENT_DRAW and EVENT_DEFAULT_DRAW both hold "draw", so an event reported with either
         * constant arrives under the same name.
         */
        var EVENT_DRAW                      = "draw"
        var EVENT_COLOR                     = "color"
        var EVENT_CAMERA                    = "camera"
        var EVENT_SEND                      = "send"
        var EVENT_MY_CLASS                  = "myclass"
        var EVENT_PC_BANNER                 = "pc_banner"
        var EVENT_TYPE                      = "type"
        var EVENT_STROKE                    = "stroke"

        /**
         * Unlike the event names above, these are read-only vals whose values repeat their own
         * identifiers.
         */
        val DRAW_TYPE                       = "DRAW_TYPE"
        val DRAW_COLOR                      = "DRAW_COLOR"
        val DRAW_STROKE                     = "DRAW_STROKE"

        val CAM_SETTING                     = "CAM_SETTING"

        /*camera setting*/
        var EVENT_CAM_OFF                   = "camoff"
        var EVENT_CAM_ON                    = "camon"

            /*stroke*/
            var EVENT_THIN           = "thin"
            var EVENT_NORMAL         = "normal"
            var EVENT_BOLD           = "bold"

            /*master member tab*/
            var EVENT_MASTER                = "master"
            var EVENT_MEMBER                = "member"

            /*master draw tab*/
            var EVENT_CREATE                = "create"
            var EVENT_JOIN                  = "join"
            var EVENT_PREVIEW               = "preview"

            /*draw */
            var EVENT_UNDO                  = "undo"
            var EVENT_ERASER                = "eraser"
            var EVEMT_ALL_CLEAR             = "clear"
            var EVENT_CIRCLE                = "circle"
            var EVENT_RECTANGLE             = "rectangle"
            var EVENT_LINE                  = "line"
            var EVENT_PENCIL                = "pencil"

            /*color*/
            var EVENT_RED                   = "red"
            var EVENT_BLUE                  = "blue"
            var EVENT_GREEN                 = "green"
            var EVENT_YELLOW                = "yellow"
            var EVENT_WHITE                 = "white"

            /*profile*/
            var EVENT_PROFILE               = "profile"

            /*camera*/

            var EVENT_FRONT                 = "front"
            var EVENT_END                   = "end"
            var EVENT_REVERSE               = "reverse"
            var EVENT_ROTATE                = "rotate"
            var EVENT_NONE                  = "none"

        // reports the event to Tapjoy and Firebase Analytics
        fun trackingEvent(category : String, name : String,parameterName : String?, parameterName2 : String = "") {
            // Tapjoy receives the raw category and name, so an empty name reaches Tapjoy as it is;
            // only the Firebase branch below drops it.
            Tapjoy.trackEvent(category, name, parameterName, parameterName2)

            // The bundle holds a single entry keyed by parameterName with parameterName2 as its
            // value, which is an empty string when the default argument is used.
            var bundle: Bundle = Bundle()
            bundle.putString(parameterName, parameterName2)
            // An empty name makes the bare category the Firebase event name; otherwise category
            // and name are joined with an underscore, so "room" and "join" give "room_join".
            if(name.length == 0) {
                GlobalApplication.sendFirebaseAnalytics(category, bundle)

            }else {
                GlobalApplication.sendFirebaseAnalytics(category + "_" + name, bundle)

            }
        }
    }
}
