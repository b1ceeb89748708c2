/*
 * Gathers stateless Android helpers used across the app: dimension conversion against display
 * metrics, formatting of elapsed and absolute times, regex-driven colouring of text spans, Gson
 * re-mapping of objects, device and app identity lookups, network and vibration checks, invitation
 * sharing through Firebase Dynamic Links, and file-type and upload-size checks. Everything sits in
 * the companion object of Utils and holds no properties, so calls may come in any order. The
 * overloads without a Context read GlobalApplication.getContext(), so the application must already
 * be created. The identity helpers chain: getUniqueId falls back from the system id to an id kept
 * in an app-private file and then to a random UUID.
 */
package com.solrario.tutorvi.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.Spannable
import android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Patterns
import android.util.TypedValue
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.reflect.Type
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.text.Charsets

/**
 * Serves only as a holder for the companion object; nothing is instance-level, so callers use
 * Utils.name(...) directly.
 */
class Utils {
    companion object {
        /**
         * String trim 함수
         */
        fun trim(et: EditText): String {
            return et.text.toString().trim()
        }

        fun trim(tv: TextView): String {
            return tv.text.toString().trim()
        }

        fun getDisplayWidthPixels(context: Context): Int {
            return context.resources.displayMetrics.widthPixels
        }

        fun getDisplayHeightPixels(context: Context): Int {
            return context.resources.displayMetrics.heightPixels
        }

        fun getDisplayWidthPixels(): Int {
            return GlobalApplication.getContext().resources.displayMetrics.widthPixels
        }

        fun getDisplayHeightPixels(): Int {
            return GlobalApplication.getContext().resources.displayMetrics.heightPixels
        }

        fun isTablet(context: Context): Boolean {
            // Masks out the screen-size bits of screenLayout and compares them with the LARGE
            // bucket, so both large and xlarge layouts count as tablets; the infix and binds
            // tighter than >=, so the mask is applied before the comparison.
            return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
        }

        fun dp2px(context: Context?, dp: Int): Int {
            // A null context yields -1 as a sentinel instead of throwing; toInt truncates, so 10dp
            // at density 2.625 gives 26.25 and then 26.
            return if (context == null) -1 else {
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dp.toFloat(),
                    context.resources.displayMetrics
                ).toInt()
            }
        }

        fun dp2px(dp: Int): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                GlobalApplication.getContext().resources.displayMetrics
            ).toInt()
        }

        fun px2sp(context: Context, pxValue: Float): Int {
            // Divides by scaledDensity, which includes the user's font scale, and adds 0.5 before
            // truncating to round to the nearest sp: 44px at 3.0 gives 14.67 + 0.5, so 15.
            val fontScale = context.resources.displayMetrics.scaledDensity
            return (pxValue / fontScale + 0.5f).toInt()
        }

        fun dp2pxFloat(context: Context?, dp: Float): Float {
            // Keeps the fractional result, unlike dp2px; a null context again gives -1.
            return if (context == null) -1F else {
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dp,
                    context.resources.displayMetrics
                )
            }
        }

        fun getTimeGap(time: Long): String {
            // Elapsed seconds since a millisecond timestamp; whole hours, remaining minutes and
            // remaining seconds are all split out of this one total.
            val gapSec = (System.currentTimeMillis() - time) / 1000
            val gapHour = gapSec / 3600
            val gapMin = (gapSec % 3600) / 60
            val gapTime = gapSec % 3600 % 60
            var str = ""
            // Cases are tried in order: more than 24 hours shows a short date, then whole hours,
            // then whole minutes, and under a minute shows 방금. Example: 5400 seconds ago gives
            // gapHour 1, so 1시간 전; exactly 24 hours still reads 24시간 전.
            if (gapHour > 24) {
                str = SimpleDateFormat("yy/MM/dd HH:mm", Locale.getDefault()).format(time)
            } else if (gapHour > 0) {
                str = "${gapHour}시간 전"
            } else if (gapMin > 0) {
                str = "${gapMin}분 전"
            } else if (gapTime >= 0) {
                str = "방금"
            } else {
                // Reached when the time lies less than a minute ahead of now, since gapTime goes
                // negative while hour and minute are zero; such times print as a full 12-hour
                // date.
                str = SimpleDateFormat("yyyy.MM.dd hh:mm a", Locale.getDefault()).format(time)
            }
            return str
        }


        fun convertSecondsToHMmSs(seconds: Long): String? {
            // The input is divided by 1000 first, so it is read as milliseconds, and hours wrap at
            // 24. Example: 3725000 gives h 1, m 2, s 5, printed 01:02:05; 65000 gives 01:05; 5000
            // gives 00:05.
            val s: Long = seconds / 1000 % 60
            val m: Long = seconds / 1000 / 60 % 60
            val h: Long = seconds / (1000 * 60 * 60) % 24

            // Locale.US keeps the digits ASCII whatever the device language.
            val time: String = if (h > 0) String.format(
                Locale.US,
                "%02d:%02d:%02d",
                h,
                m,
                s
            ) else if (m > 0) String.format(
                Locale.US,
                "%02d:%02d",
                m,
                s
            ) else String.format(Locale.US, "00:%02d", s)

            return time
        }

        fun convertSecondsToHMmSs(seconds: Int): String? {
            // Takes plain seconds, unlike the Long overload, and formats with the default locale;
            // 125 gives 02:05.
            val s = seconds % 60
            val m = seconds / 60 % 60
            val h = seconds / (60 * 60) % 24

            val time = if (h > 0) String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s)
            else if (m > 0) String.format(Locale.getDefault(), "%02d:%02d", m, s)
            else String.format(Locale.getDefault(), "00:%02d", s)

            return time
        }

        /**
         * Builds a compact duration with caller-supplied unit suffixes placed after each number;
         * hours wrap at 24. Example: 3725 with suffixes 초, 분, 시간 gives 1시간2분5초, and 65 gives 1분5초.
         */
        fun convertSecondsTo(
            seconds: Long, sec: String, min: String = "", hour: String = ""
        ): String? {
            val s = seconds % 60
            val m = seconds / 60 % 60
            val h = seconds / (60 * 60) % 24

            // The suffixes become part of the format string, so a % inside one is read as a format
            // specifier; once h is non-zero minutes always appear, even as 0.
            val time = if (h > 0) String.format(
                Locale.getDefault(), "%d" + hour + "%d" + min + "%d" + sec, h, m, s
            ) else if (m > 0) String.format(
                Locale.getDefault(), "%d" + min + "%d" + sec, m, s
            ) else String.format(Locale.getDefault(), "%d" + sec, s)

            return time
        }

        fun convertTimeStampToDateTimeSec(timeStamp: Long): String {
            // Produces a 14-digit year-to-second stamp with no separators, in the device time
            // zone.
            val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
            return sdf.format(Date(timeStamp))
        }


        fun convertTimeStampToDateTime(timeStamp: Long?): String {
            val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
            // A null timestamp falls back to 0, which is the epoch shown in the device time zone.
            return sdf.format(Date(timeStamp ?: 0))
        }

        fun convertUtctoSec(dateTime: String): Long {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

            // Starts as the current time so an unparsable string yields now instead of throwing;
            // the result is epoch milliseconds despite the name.
            var time = System.currentTimeMillis()

            try {

                time = formatter.parse(dateTime).time

            } catch (e: Exception) {

            }

            return time
        }

        fun convertDate(dateTime: String): String {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")

            // Same parse-or-now fallback as convertUtctoSec, so a bad string shows today's date.
            var time = System.currentTimeMillis()

            try {

                time = formatter.parse(dateTime).time

            } catch (e: Exception) {

            }

            val sdfmt1 = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())

            val date = sdfmt1.format(Date(time))

            return date
        }

        fun secToDate(sec: Long, pattern: String): String {
            val cal = Calendar.getInstance()
            // The argument is assigned to timeInMillis, so it must be in milliseconds.
            cal.timeInMillis = sec

            return SimpleDateFormat(
                pattern,
                Locale.getDefault()
            ).format(cal.time)
        }

        fun highLightNumber(context: Context, text: String): SpannableString {
            // normal 글자
            var spannableString = SpannableString(text)
            // pattern search
            val p = Pattern.compile("[0-9,]*")
            // [0-9,]* also matches the empty string at every position, so the loop skips
            // zero-length matches and colours only the first run of digits and commas; in 총 1,200원
            // that is 1,200, and a comma before any digit would be picked instead.
            val m = p.matcher(text)
            // 비어 있지 않은 첫 일치가 나올 때까지 반복
            while (m.find()) {
                if (m.start() != m.end()) {
                    var foregroundSpan =
                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent))
                    spannableString.setSpan(
                        foregroundSpan, m.start(), m.end(), SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    break
                }
            }

            return spannableString
        }

        /**
         * Same as above, but the colour resource is chosen by the caller.
         */
        fun highLightNumber(context: Context, text: String, id: Int): SpannableString {
            // normal 글자
            var spannableString = SpannableString(text)
            // pattern search
            val p = Pattern.compile("[0-9,]*")
            val m = p.matcher(text)
            // 비어 있지 않은 첫 일치가 나올 때까지 반복
            while (m.find()) {
                if (m.start() != m.end()) {
                    var foregroundSpan = ForegroundColorSpan(ContextCompat.getColor(context, id))
                    spannableString.setSpan(
                        foregroundSpan, m.start(), m.end(), SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    break
                }
            }

            return spannableString
        }

        fun highLightText(
            context: Context, text: String, patternText: String, id: Int
        ): SpannableString {
            // normal 글자
            var spannableString = SpannableString(text)
            // pattern search
            val p = Pattern.compile(patternText)
            // patternText is compiled as a regular expression, so characters such as . or ( keep
            // their regex meaning unless the caller escapes them.
            val m = p.matcher(text)
            // 비어 있지 않은 첫 일치가 나올 때까지 반복
            while (m.find()) {
                if (m.start() != m.end()) {
                    var foregroundSpan = ForegroundColorSpan(ContextCompat.getColor(context, id))
                    spannableString.setSpan(
                        foregroundSpan, m.start(), m.end(), SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // The same range also gets a bold style, so the first non-empty match is both
                    // coloured and bold.
                    spannableString.setSpan(
                        StyleSpan(Typeface.BOLD),
                        m.start(),
                        m.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    break
                }
            }

            return spannableString
        }

        fun highLightChangeText(
            context: Context, text: String, patternText: String, id: Int
        ): SpannableString {
            // normal 글자
            var spannableString = SpannableString(text)
            // pattern search
            val r2 = Pattern.compile("(\\(([^()]|${patternText})*\\))").matcher(text)
            // 비어 있지 않은 첫 일치가 나올 때까지 반복
            while (r2.find()) {
                // The expression matches an opening parenthesis, then any run of characters that
                // are either not parentheses or a match of patternText, then a closing
                // parenthesis; patternText is spliced in unescaped. In 문제 (힌트) the span covers
                // (힌트) including both brackets.
                if (r2.start() != r2.end()) {
                    val foregroundSpan = ForegroundColorSpan(
                        ContextCompat.getColor(
                            context, id
                        )
                    )
                    spannableString.setSpan(
                        foregroundSpan,
                        r2.start(),
                        r2.end(),
                        SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    // Shrinks the bracketed part to 40% of the surrounding text size as well as
                    // colouring it.
                    spannableString.setSpan(
                        RelativeSizeSpan(0.4f),
                        r2.start(),
                        r2.end(),
                        SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    break
                }
            }
            return spannableString
        }

        fun highLightChangeText(
            context: Context, text: String, patternText: String, patternText2: String, id: Int
        ): SpannableString {
            // normal 글자
            var spannableString = SpannableString(text)
            // pattern search
            val r2 = Pattern.compile("(\\(([^()]|${patternText})*\\))").matcher(text)

            // 비어 있지 않은 첫 일치가 나올 때까지 반복
            while (r2.find()) {
                // This first search is identical to the four-argument overload.
                if (r2.start() != r2.end()) {
                    val foregroundSpan = ForegroundColorSpan(
                        ContextCompat.getColor(
                            context, id
                        )
                    )
                    spannableString.setSpan(
                        foregroundSpan,
                        r2.start(),
                        r2.end(),
                        SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableString.setSpan(
                        RelativeSizeSpan(0.4f),
                        r2.start(),
                        r2.end(),
                        SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    break
                }
            }

            // pattern search
            val r = Pattern.compile(patternText2)
            // A second, independent search colours the first non-empty match of patternText2 in
            // the same colour without resizing; it scans the whole text, so its span may overlap
            // the bracketed one.
            val m = r.matcher(text)
            // 비어 있지 않은 첫 일치가 나올 때까지 반복
            while (m.find()) {
                if (m.start() != m.end()) {
                    val foregroundSpan = ForegroundColorSpan(
                        ContextCompat.getColor(
                            context, id
                        )
                    )
                    spannableString.setSpan(
                        foregroundSpan,
                        m.start(),
                        m.end(),
                        SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    break
                }
            }
            return spannableString
        }

        fun isValidEmail(email: String?): Boolean {
            // matches() requires the whole string to be an address, so surrounding spaces make it
            // fail.
            return if (email == null) false else Patterns.EMAIL_ADDRESS.matcher(email)
                .matches()
        }


        fun <T> convertObject(data: Any, pClass: Class<T>): T {
            // Round-trips through Gson's tree model: when data serializes to a JSON array it is
            // read back as an ArrayList of pClass and returned as T, so the caller must use a list
            // type for T; otherwise the tree maps straight onto pClass, matched by JSON field
            // names.
            if (Gson().toJsonTree(data).isJsonArray) {
                return Gson().fromJson(
                    Gson().toJsonTree(data).asJsonArray,
                    setModel(pClass)
                )
            } else {
                return Gson().fromJson(Gson().toJsonTree(data), pClass)
            }
        }


        /**
         * Builds the runtime Type for ArrayList of the given class, which Gson needs to know the
         * element class that a plain Class token cannot carry under erasure.
         */
        fun <T> setModel(type: Class<T>): Type = TypeToken.getParameterized(
            ArrayList::class.java,
            type
        ).type


        fun networkResultCheck(code: Int): Boolean =
            code == Constants.CONNET_SUCCESS || code == Constants.ERROR_CODE

        fun vibrate(duration: Long) {

            val v =
                GlobalApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

            // API 26 and later take a VibrationEffect, with amplitude 128 mid-way in the 1 to 255
            // range; older releases use the duration-only call.
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createOneShot(duration, 128))
            } else {
                @Suppress("DEPRECATION") v.vibrate(duration)
            }
        }

        fun getUniqueId(context: Context): String {
            return try {

                var androidId =
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

                // Falls back when ANDROID_ID is null or equals this one fixed value, first to the
                // installation-file id and then to a random UUID.
                if ("9774d56d682e549c" == androidId || androidId == null) {

                    androidId = getDeviceId(context)

                    if (androidId == null) {
                        androidId = UUID.randomUUID().toString()
                    }
                }

                // Strips dashes, left-pads to 32 characters (%32s pads with spaces, which then
                // become zeros), cuts to 32 and regroups as 8-4-4-4-12. Example: abcdef0123456789
                // becomes 00000000-0000-0000-abcd-ef0123456789; a UUID fallback keeps its own 32
                // hex digits.
                String.format("%32s", androidId.replace("-", "")).replace(' ', '0')
                    .substring(0, 32).replace("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})".toRegex(), "$1-$2-$3-$4-$5")

            } catch (error: Exception) {
                // Any failure, including the RuntimeException from getDeviceId, gives a fresh
                // random UUID that differs on every call.
                return UUID.randomUUID().toString()
            }
        }

        /**
         * Keeps a random UUID in a file named INSTALLATION in app-private storage, so the id
         * survives restarts but not clearing app data or reinstalling.
         */
        fun getDeviceId(context: Context): String? {
            val INSTALLATION = "INSTALLATION"

            val sID: String
            val installation = File(context.filesDir, INSTALLATION)
            try {
                // The file is written only when absent; from then on every call reads the same
                // stored value.
                if (!installation.exists()) writeInstallationFile(installation)
                sID = readInstallationFile(installation)
            } catch (e: Exception) {
                // Wrapping the failure lets getUniqueId's catch handle it.
                throw RuntimeException(e)
            }
            return sID
        }

        private fun readInstallationFile(installation: File): String {
            return try {
                val f = RandomAccessFile(installation, "r")
                // The whole file is read in one go, sized from its length and decoded as UTF-8; an
                // IOException yields a new random UUID that is not saved, so later calls may
                // return other values.
                val bytes = ByteArray(f.length().toInt())
                f.readFully(bytes)
                f.close()

                String(bytes, Charsets.UTF_8)
            } catch (e: IOException) {
                return UUID.randomUUID().toString()
            }

        }

        private fun writeInstallationFile(installation: File) {
            try {
                val out = FileOutputStream(installation)
                val id = UUID.randomUUID().toString()
                // Kotlin's toByteArray encodes as UTF-8, matching the read; a write error is
                // swallowed, so the following read may fail and fall back to a random UUID.
                out.write(id.toByteArray())
                out.close()
            } catch (e: IOException) {
            }
        }

        fun isConnectNetwork(): Boolean {
            val connMgr = GlobalApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager

            val networkInfo = connMgr.activeNetworkInfo

            // Counts a network that is still connecting as connected, and gives false when there
            // is no active network.
            return networkInfo != null && networkInfo.isConnectedOrConnecting
        }

        fun appVersion(): String {
            try {
                // Reads this app's own package info; a name-not-found error leads to the empty
                // string below.
                return GlobalApplication.getContext().packageManager.getPackageInfo(
                    GlobalApplication.getContext().packageName, 0
                ).versionName
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return ""
        }


        fun appVersionCode(): Int {
            try {
                // Same lookup, returning versionCode, or 0 when the package cannot be found.
                return GlobalApplication.getContext().packageManager.getPackageInfo(
                    GlobalApplication.getContext().packageName, 0
                ).versionCode
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return 0
        }

        fun deepLink(context: Context, code: String, tutorName: String, className: String) {
            // The invite code travels as the code query parameter of the deep link.
            val uri = Uri.parse("https://app.example/?code=${code}")

            // Asks Firebase to build a short dynamic link with per-platform minimum-version
            // settings; the request is asynchronous and the listeners below run later.
            val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(uri).setDomainUriPrefix("https://link.app.example")
                .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder().setMinimumVersion(15).build()
                ).setIosParameters(
                    DynamicLink.IosParameters.Builder("com.example.app")
                        .setMinimumVersion("1.0.1").setAppStoreId("YOUR_APP_STORE_ID").build()
                ).buildShortDynamicLink(2)

            dynamicLink.addOnSuccessListener { result ->
                val linkUri = result.shortLink
                // The shortened link is forced non-null and put into the visit text, which is then
                // nested as one argument of the invite text along with tutor name, class name and
                // code.
                val msg = context.getString(
                    R.string.class_member_msg_invite,
                    tutorName,
                    className,
                    context.getString(R.string.class_member_msg_visit, linkUri!!.toString()),
                    code
                )

                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, msg)
                }
                // A chooser lets the user pick the sharing app; context must still be able to
                // start activities when the callback fires.
                context.startActivity(
                    Intent.createChooser(
                        sendIntent, "TutorVi"
                    )
                )
            }.addOnFailureListener {
                // On failure the same invite is sent without a link, with the install text in its
                // place, so the user still gets a message.
                val msg = context.getString(
                    R.string.class_member_msg_invite,
                    tutorName,
                    className,
                    context.getString(R.string.class_member_msg_install),
                    code
                )
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, msg)
                }
                context.startActivity(
                    Intent.createChooser(
                        sendIntent, "TutorVi"
                    )
                )
            }
        }

        /**
         * Like appVersion but uses the given context and returns null rather than empty when the
         * package cannot be found.
         */
        fun getVersionName(context: Context): String? {
            var version: String? = null
            try {
                val pm = context.packageManager
                val info: PackageInfo = pm.getPackageInfo(context.packageName, 0)

                version = info.versionName
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return version
        }

        fun byteCalculation(bytes: String): Boolean {

            // Parses the size in bytes; a non-numeric string throws NumberFormatException.
            val value = bytes.toDouble()

            var result = false

            if (bytes != "0") {
                // posttxt is the unit exponent in base 1024 (0 bytes, 1 KB, 2 MB, 3 GB), and
                // convertBytes is the size in that unit.
                val posttxt = floor(ln(value) / ln(1024.toDouble())).toInt()
                DecimalFormat("#,###.##")
                val convertBytes = value / 1024.0.pow(
                    floor(posttxt.toDouble())
                )

                // Anything under 1 MB passes at once; in the MB range the size must be at most
                // 300, so 314572800 (exactly 300 MB) passes and one byte more fails; GB sizes and
                // the string 0 give false.
                if (posttxt < 2) {
                    return true
                }
                if (posttxt == 2 && convertBytes <= 300) {
                    result = true
                }
            }

            return result
        }

        fun isVideo(path: String): Boolean {
            var extension = getExtension(path)

            // Compares the text after the last dot against a fixed set of video extensions, each
            // accepted only in all-lower or all-upper case, so Mp4 is rejected.
            return if (extension == "mp4" || extension == "MP4") {
                true
            } else if (extension == "MOV" || extension == "mov") {
                true
            } else if (extension == "AVI" || extension == "avi") {
                true
            } else if (extension == "MKV" || extension == "mkv") {
                true
            } else if (extension == "WMV" || extension == "wmv") {
                true
            } else if (extension == "TS" || extension == "ts") {
                true
            } else if (extension == "TP" || extension == "tp") {
                true
            } else if (extension == "FLV" || extension == "flv") {
                true
            } else if (extension == "3GP" || extension == "3gp") {
                true
            } else if (extension == "MPG" || extension == "mpg") {
                true
            } else if (extension == "MPEG" || extension == "mpeg") {
                true
            } else if (extension == "MPE" || extension == "mpe") {
                true
            } else if (extension == "ASF" || extension == "asf") {
                true
            } else if (extension == "ASX" || extension == "asx") {
                true
            } else if (extension == "DAT" || extension == "dat") {
                true
            } else if (extension == "RM" || extension == "rm") {
                true
            } else {
                false
            }
        }

        fun getExtension(url: String): String {
            // Takes everything after the last dot; with no dot, lastIndexOf is -1 and the whole
            // string comes back, and a dot in a folder name gives b/file for a.b/file.
            return url.substring(url.lastIndexOf(".") + 1, url.length)
        }

        fun grantPermissions(context: Context, intent: Intent, uri: Uri?, writeAble: Boolean) {
            // Write access is always paired with read, while a read-only request grants read
            // alone.
            val flag =
                if (writeAble) Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                else Intent.FLAG_GRANT_READ_URI_PERMISSION

            intent.addFlags(flag)

            // The intent is resolved after the flags are added, so it must already carry its
            // action, data and type; each matching activity's package then gets the URI grant
            // explicitly.
            val resInfoList =
                context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                context.grantUriPermission(packageName, uri, flag)
            }
        }

        /**
         * 이미지 가로 사이즈 구하기
         * @param refWidth : 원래 이미지 가로 사이즈
         * @param refHeight : 원래 이미지 세로 사이즈
         * @param newHeight : 바뀌어야 할 세로 사이즈
         */
        fun calWidth(refWidth: Int, refHeight: Int, newHeight: Int) =
            (refWidth * newHeight.toFloat() / refHeight).toInt()
    }
}
