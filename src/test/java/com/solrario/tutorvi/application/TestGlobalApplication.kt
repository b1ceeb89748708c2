package com.solrario.tutorvi.application

import androidx.core.content.FileProvider
import com.solrario.tutorvi.record.record.data.SelectedContentData
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The app's GlobalApplication (robolectric.properties names it), with FileProvider's static cache
 * emptied before each test: it keeps the first test's data folder, and every Robolectric test has its own.
 * The content selection, static too, starts empty as in a new process.
 */
class TestGlobalApplication : GlobalApplication(), TestLifecycleApplication {

    override fun beforeTest(method: Method) {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
        SelectedContentData.selected.clear()
    }

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {}
}
