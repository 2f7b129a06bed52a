/*
 * Shows the view model's current error message as one list item in the theme's error colour.
 */
package com.velriro.ui.library

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velriro.ui.theme.UiTokens

internal class ErrorItem(
    private val model: PlaylistViewModel,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            modifier = Modifier.padding(UiTokens.spaceL),
            text = model.error.orEmpty(),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
