package com.solrario.tutorvi.splash

import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun firstStartOpensLogin() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: String? = null
        idleUntil { next = shadowOf(activity).nextStartedActivity?.component?.className; next != null }
        assertEquals(LoginActivity::class.java.name, next)
    }
}
