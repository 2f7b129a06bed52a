// Installs the stand-in (StandIn.kt) under Robolectric: part of the stand-in, not of the app.
package com.velriro.stubs

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric calls this at the start of every test's setUpApplicationState, before the Application and
 * Hilt's graph exist, so every client the app builds already goes through the stand-in.
 * Registered in src/test/resources/META-INF/services.
 */
class StandInPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        StandIn.install()
    }
}
