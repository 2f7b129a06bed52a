package com.velriro.ui.nowplaying

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun NowPlayingBackgroundImage(imageUrl: String?, blurRadius: Dp, playerBg: State<String?>) {
    if (imageUrl != null && imageUrl.isNotBlank()) {
        // A custom player background file replaces the cover image when one is set
        val customBg = playerBg.value
        // A custom background is only considered when an image URL is given; with none, the plain
        // dark box shows even if one is set.
        val effectiveBg: Any = if (!customBg.isNullOrBlank()) java.io.File(customBg) else imageUrl
        // Blur is skipped at zero or negative radius.
        coil.compose.AsyncImage(model = effectiveBg, contentDescription = null, modifier = if (blurRadius > 0.dp) Modifier.fillMaxSize().blur(blurRadius) else Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop)
    } else {
        androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color(0xFF101014)))
    }
}
