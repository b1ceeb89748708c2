package com.solrario.tutorvi

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solrario.tutorvi.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The app's host for scripts/start (not a test: its name is outside surefire's test patterns).
 * Starts the launcher activity, follows it to the screen it opens, and writes that screen and its
 * visible texts to -Dtutorvi.host.out (else stdout). -Dtutorvi.user=NAME first signs up and saves
 * a device user of that name, as a returning user's start finds one.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    private val out = StringBuilder()

    private fun texts(view: View): List<String> = when {
        !view.isShown -> listOf()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString().replace("\n", " "))
        else -> listOf()
    }

    private fun show(activity: Activity) {
        out.append("Screen: ${activity.javaClass.simpleName}\n")
        texts(activity.window.decorView).forEach { out.append("  $it\n") }
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            out.append("Dialog on top:\n")
            texts(dialog.window!!.decorView).forEach { out.append("  $it\n") }
        }
    }

    @Test
    fun start() {
        System.getProperty("tutorvi.user")?.takeIf { it.isNotBlank() }?.let {
            val user = signUp(it)
            signIn(user)
            out.append("Saved user: ${user.au_name} (au_seq ${user.au_seq})\n")
        }
        out.append("Launched: SplashActivity\n")
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        var next: Intent? = null
        try {
            idleUntil(30) { next = shadowOf(splash).nextStartedActivity; next != null || ShadowDialog.getLatestDialog()?.isShowing == true }
        } catch (e: AssertionError) {
            out.append("The start stopped on the splash screen (no screen opened within 30 s)\n")
        }
        val screen: Activity = next?.let {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(it.component!!.className) as Class<Activity>
            Robolectric.buildActivity(type, it).setup().get()
        } ?: splash
        // lets the screen's first requests answer before it is shown
        runCatching { idleUntil(3) { false } }
        show(screen)
        generateSequence { shadowOf(screen).nextStartedActivity }.forEach {
            out.append("It then opens: ${it.component?.className?.substringAfterLast('.') ?: it.action}\n")
        }
        val file = System.getProperty("tutorvi.host.out")
        if (file.isNullOrBlank()) print(out) else File(file).writeText(out.toString())
    }
}
