/*
 * Delegates the whole UI to AppRoot and adds nothing of its own.
 */
package com.velriro

import androidx.compose.runtime.Composable
import com.velriro.ui.AppRoot

/** 应用的根 Composable，MainActivity.setContent 的内容。 */
@Composable
fun VelriRoApp() {
    AppRoot()
}
