/*
 * Draws one playlist tile for a grid: a rounded glass card holding a square cover above a one-line
 * name and a one-line subtitle. The caller supplies the text, the cover URL and the click
 * handlers. The index is passed to staggerEnter for the entry animation. A blank URL shows a
 * gradient placeholder with a music note; any other URL is handed to Cover.
 */
package com.velriro.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velriro.ui.theme.GlassLevel
import com.velriro.ui.theme.UiTokens
import com.velriro.ui.theme.glassSurface
import com.velriro.ui.theme.pressable
import com.velriro.ui.theme.spec
import com.velriro.ui.theme.staggerEnter

/**
 * The opt-in is required because combinedClickable carries the ExperimentalFoundationApi marker.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PlaylistGridCard(
    name: String,
    subtitle: String,
    coverUrl: String,
    modifier: Modifier = Modifier,
    index: Int = 0,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    val cardShape = RoundedCornerShape(UiTokens.radiusLarge)
    // With a long-click handler the card uses combinedClickable, otherwise the animated press effect
    val clickModifier = onLongClick?.let {
        // The label is what accessibility services announce for the long-press action. This path
        // does not get the 0.96 press scale that pressable gives.
        Modifier.combinedClickable(onLongClickLabel = "删除歌单", onLongClick = it, onClick = onClick)
    } ?: Modifier.pressable(0.96f, onClick = onClick)
    // Order matters here. The glass surface and click handling come before padding, so the whole
    // card, including its 7dp inner margin, is drawn and clickable. The padding then insets only
    // the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .glassSurface(spec = spec(GlassLevel.CARD), shape = cardShape, elevation = 3.dp)
            .then(clickModifier)
            .staggerEnter(index)
            .padding(7.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // fillMaxWidth plus aspectRatio(1.0f) makes the cover square, as tall as the card is wide
        // minus the 14dp of horizontal padding. The clip rounds whatever is drawn inside.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.0f)
                .clip(RoundedCornerShape(UiTokens.radiusMedium)),
            contentAlignment = Alignment.Center
        ) {
            // isBlank sends both empty and whitespace-only URLs to the placeholder rather than to
            // Cover.
            if (coverUrl.isBlank()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    MaterialTheme.colorScheme.primaryContainer,
                                    MaterialTheme.colorScheme.tertiaryContainer
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.5f)
                    )
                }
            } else {
                // The corner radius is zero because the enclosing Box already clips to
                // radiusMedium.
                Cover(
                    url = coverUrl,
                    modifier = Modifier.fillMaxSize(),
                    cornerRadius = 0.dp
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // The single line with an ellipsis keeps the text block the same height whatever the name
        // length, so cards stay aligned.
        Text(
            text = name,
            style = MaterialTheme.typography.bodyLarge,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The subtitle also uses one ellipsized line, in a muted colour and smaller style than the
        // name.
        Text(
            text = subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
