/*
 * Paints a full-screen backdrop behind the app's content: either a blurred local cover image under
 * a light or dark scrim with an optional tint, or a plain gradient when there is no cover. The
 * backdrop layer is marked as a glass backdrop source. The same backdrop is then provided to the
 * content through LocalGlassBackdrops, so descendants can sample it. An ancestor's first backdrop
 * is reused when present; otherwise a new one is remembered here.
 */
package com.velriro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.velriro.ui.theme.LocalBlurStrength
import com.velriro.ui.theme.LocalGlassBackdrops
import com.velriro.ui.theme.glassBackdropSource
import com.velriro.ui.theme.rememberGlassBackdrop

import java.io.File

@Composable
fun AppBackground(
    coverUrl: String?,
    vibrantColor: Color = Color.Transparent,
    content: @Composable () -> Unit,
) {
    // A null or blank path both take the no-cover branch.
    val cover = coverUrl?.takeIf { it.isNotBlank() }
    val isLight = MaterialTheme.colorScheme.surface.luminance() > 0.5f
    val blurStrength = LocalBlurStrength.current
    // Strength is clamped to 0..1, so the radius spans 0–40 dp; for example 0.5 gives 20 dp, and
    // at 0 the blur modifier is skipped entirely.
    val blurRadius = (40f * blurStrength.coerceIn(0f, 1f)).dp
    val explicitBackdrop = LocalGlassBackdrops.current.firstOrNull()
    // Reusing an ancestor's backdrop lets nested backgrounds feed one shared source instead of
    // creating a second.
    val rootBackdrop = explicitBackdrop ?: rememberGlassBackdrop()

    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .glassBackdropSource(rootBackdrop),
        ) {
            if (cover != null) {
                // The value is wrapped in File, so it must be a local file path rather than a
                // remote URL.
                AsyncImage(
                    model = File(cover),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .then(if (blurRadius > 0.dp) Modifier.blur(blurRadius) else Modifier),
                    contentScale = ContentScale.Crop,
                )
                // The scrim keeps foreground content readable: in light themes white goes from
                // 0.66 to 0.44 alpha top to bottom, and in dark themes black goes from 0.52 to
                // 0.08.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                if (isLight) {
                                    listOf(
                                        Color.White.copy(alpha = 0.66f),
                                        Color.White.copy(alpha = 0.44f),
                                    )
                                } else {
                                    listOf(
                                        Color.Black.copy(alpha = 0.52f),
                                        Color.Black.copy(alpha = 0.08f),
                                    )
                                },
                            ),
                        ),
                )
                // Transparent acts as the "no tint" value; the tint deepens toward the bottom, to
                // 0.18 alpha in light themes and 0.3 in dark.
                if (vibrantColor != Color.Transparent) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        vibrantColor.copy(alpha = 0.05f),
                                        vibrantColor.copy(alpha = if (isLight) 0.18f else 0.3f),
                                    ),
                                ),
                            ),
                    )
                }
            } else {
                val startColor = if (vibrantColor != Color.Transparent) {
                    vibrantColor.copy(alpha = 0.16f)
                } else {
                    MaterialTheme.colorScheme.surfaceContainer
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(startColor, MaterialTheme.colorScheme.surface),
                            ),
                        ),
                )
            }
        }

        // Content sits outside the source box, so it is not drawn into the backdrop it samples;
        // descendants see a one-element list holding only rootBackdrop.
        CompositionLocalProvider(LocalGlassBackdrops provides listOf(rootBackdrop)) {
            content()
        }
    }
}
