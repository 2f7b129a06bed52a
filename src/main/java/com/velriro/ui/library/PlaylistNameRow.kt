/*
 * Draws a title row inside the list: a back button, the playlist name filling the remaining width,
 * and a refresh button that calls the view model's reload only when isNetease is true.
 */
package com.velriro.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class PlaylistNameRow(
    private val onBack: () -> Unit,
    private val isNetease: Boolean,
    private val model: PlaylistViewModel,
    private val detail: State<PlaylistDetailState>,
    private val name: String,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Start, top and end get 4dp of padding and bottom none, so the row sits tight against the
        // item below it.
        Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 0.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = { Icon(Icons.Filled.ArrowBack, contentDescription = null) })
            // The detail state's name wins and the constructor's name is used only when it is
            // blank; weight(1f) makes the text take the space between the buttons, pushing refresh
            // to the end, and long names are cut to one line with an ellipsis.
            Text(text = detail.value.name.ifBlank { this@PlaylistNameRow.name }, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (isNetease) {
                // Remembering the bound reference keyed on model hands IconButton the same lambda
                // across recompositions until the model changes.
                IconButton(onClick = remember(model) { model::reload }, content = { Icon(Icons.Filled.Refresh, contentDescription = null) })
            }
        }
    }
}
