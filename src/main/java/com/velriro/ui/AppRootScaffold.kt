package com.velriro.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import com.velriro.model.Song

/**
 * The State holders pass through unread here, so only the children that read them recompose when
 * they change.
 */
private class AppRootScaffold(
    private val showBottomBar: Boolean,
    private val route: String,
    private val navController: NavHostController,
    private val currentSong: State<Song?>,
    private val vm: MainViewModel,
    private val isPlaying: State<Boolean>,
    private val durationMs: State<Long>,
    private val positionMs: State<Long>,
    private val coverColorAnim: State<Color>,
    private val bgPath: State<String?>,
) {
    @Composable
    operator fun invoke() {
        // The transparent container lets the bgPath background drawn behind show through; inner
        // padding covers status-bar insets plus the bottom bar's height.
        Scaffold(
            containerColor = Color.Transparent,
            contentWindowInsets = WindowInsets.statusBars,
            bottomBar = {
                AppRootBottomBar(
                    showBottomBar = showBottomBar,
                    route = route,
                    navController = navController,
                    currentSong = currentSong,
                    vm = vm,
                    isPlaying = isPlaying,
                    durationMs = durationMs,
                    positionMs = positionMs,
                    coverColorAnim = coverColorAnim,
                )
            },
        ) { inner ->
            AppRootContent(
                route = route,
                navController = navController,
                bgPath = bgPath,
                vm = vm,
                innerPadding = inner,
            )
        }
    }
}
