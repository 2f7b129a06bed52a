/*
 * Checks that ids in the R class resolve to the expected entries in the app's resource table.
 */
package com.velriro

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shipped R.java's ids name the resources of the app's resource APK. */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun shippedIdsResolveToTheAppsResources() {
        val res = ApplicationProvider.getApplicationContext<Application>().resources
        // Compared to BuildConfig.APP_DISPLAY_NAME rather than a literal, so the check follows the
        // build's display name.
        assertEquals(BuildConfig.APP_DISPLAY_NAME, res.getString(R.string.app_name))
        // getResourceName returns package:type/entry, so each check pins all three for one id.
        assertEquals("com.velriro:style/Theme.VelriRo", res.getResourceName(R.style.Theme_VelriRo))
        assertEquals("com.velriro:color/ic_launcher_background", res.getResourceName(R.color.ic_launcher_background))
        assertEquals("com.velriro:drawable/ic_launcher_bg", res.getResourceName(R.drawable.ic_launcher_bg))
        assertEquals("com.velriro:drawable/ic_launcher_foreground", res.getResourceName(R.drawable.ic_launcher_foreground))
        assertEquals("com.velriro:mipmap/ic_launcher", res.getResourceName(R.mipmap.ic_launcher))
        assertEquals("com.velriro:mipmap/ic_launcher_round", res.getResourceName(R.mipmap.ic_launcher_round))
    }
}
