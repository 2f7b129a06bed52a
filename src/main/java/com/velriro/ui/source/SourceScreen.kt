/*
 * Shows one music source's page: a header with back and, for cloud sources, refresh, then a
 * gradient brand card, then that source's playlists laid out two per row. SourceScreen reads
 * everything from a Hilt-provided SourceViewModel. It collects the account and local playlist
 * flows, and reads type, source, loading, playlists and error straight from the model. Local
 * sources list the model's stored playlists. Cloud sources pass through a fixed decision chain: no
 * login support, then signed out, then loading, then empty, then the grid. Login, logout and
 * refresh go to the model, while navigation goes out through the callbacks.
 */
package com.velriro.ui.source

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import com.velriro.model.Playlist
import com.velriro.ui.components.PlaylistGridCard
import com.velriro.ui.components.displayLabel
import com.velriro.ui.theme.UiTokens

/**
 * Composes the whole page as one LazyColumn. The header and brand card are always the first two
 * items, and the section below depends on the source kind, login support and account state.
 */
@Composable
fun SourceScreen(
    sourceId: String,
    sourceName: String?,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onOpenPlaylist: (String, String, String) -> Unit,
    onSourceAction: () -> Unit = {},
) {
    // Every state read and action on this screen goes through this single view model instance.
    val model: SourceViewModel = hiltViewModel()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // account is not observed in the background.
    val account by model.account.collectAsStateWithLifecycle()
    val localPlaylists by model.localPlaylists.collectAsStateWithLifecycle()
    val type = model.type
    val source = model.source
    // Falls back to the generic library label when the model has no source.
    val sourceName = source?.displayName ?: "音乐库"
    val isLocal = type == MusicSourceType.LOCAL
    // This is false for local sources and also when source is null, because null == true is false.
    val supportsLogin = !isLocal && source?.supportsLogin == true

    // Keyed on the cookie, so this reruns on first composition and whenever the cookie changes,
    // such as after a login. It only fetches while an account is present, so a logout, which
    // changes the key to null, triggers nothing.
    LaunchedEffect(account?.cookie) { if (account != null) model.refresh() }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp)) {
            item {
                SourceHeader(
                    onBack = onBack,
                    sourceName = sourceName,
                    isLocal = isLocal,
                    model = model,
                )
            }
            item {
                SourceBody(
                    sourceName = sourceName,
                    type = type,
                    isLocal = isLocal,
                    supportsLogin = supportsLogin,
                    account = account,
                    model = model,
                    onLogin = onLogin,
                    localPlaylists = localPlaylists,
                )
            }

            // Local sources never check login. Their list comes from localPlaylists rather than
            // model.playlists.
            if (isLocal) {
                item { LocalPlaylistsTitle() }
                if (localPlaylists.isEmpty()) {
                    item { LocalPlaylistsEmpty() }
                } else {
                    gridItems(localPlaylists, "local") { p, _ -> PlaylistCard(p, 0, onOpenPlaylist) }
                }
            } else {
                // The order matters: a source without login support shows the search hint even
                // when no account is present, so it never asks to log in.
                when {
                    !supportsLogin -> item { UnsupportedHint(onSourceAction) }
                    account == null -> item { LoginPrompt(sourceName, onLogin) }
                    else -> {
                        item { CloudPlaylistsTitle(model) }
                        when {
                            // Loading is checked before emptiness, so a fetch in progress shows
                            // the spinner instead of the empty or error block.
                            model.loading -> item { LoadingBlock() }
                            model.playlists.isEmpty() -> item { CloudEmpty(model) }
                            else -> gridItems(model.playlists, "cloud") { p, _ -> PlaylistCard(p, 0, onOpenPlaylist) }
                        }
                    }
                }
            }
        }
    }
}

// Lays the playlists out two per row; a lone last item keeps half the width.
private fun LazyListScope.gridItems(
    items: List<Playlist>,
    keyPrefix: String,
    content: @Composable (Playlist, Int) -> Unit,
) {
    // Pairs the playlists into rows, so five playlists give rows of 2, 2 and 1.
    val chunks = items.chunked(2)
    // Each row's key is the prefix plus its first playlist's id, such as "cloud:" followed by that
    // id. The prefix keeps local and cloud rows apart within the same list.
    itemsIndexed(chunks, key = { _, row -> "$keyPrefix:${row.first().id}" }) { rowIndex, row ->
        Row(
            Modifier.fillMaxWidth().padding(horizontal = UiTokens.spaceL).animateItem(),
            horizontalArrangement = Arrangement.spacedBy(UiTokens.spaceM),
        ) {
            // rowIndex counts rows, so the flat index is row * 2 + offset: row 3, second card
            // gives 7.
            row.forEachIndexed { offset, p -> Box(Modifier.weight(1f)) { content(p, rowIndex * 2 + offset) } }
            // Fills the missing second slot so the single card stays at half width instead of
            // stretching.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
        // Adds the vertical gap between rows, matching the horizontal spacedBy gap.
        Spacer(Modifier.height(UiTokens.spaceM))
    }
}

/** Top bar: back and the source's name; cloud sources also get a refresh button. */
@Composable
private fun SourceHeader(onBack: () -> Unit, sourceName: String, isLocal: Boolean, model: SourceViewModel) {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = UiTokens.spaceS, end = UiTokens.spaceS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The string is the icon's content description for accessibility.
        IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "返回") }
        Text(
            sourceName,
            Modifier.weight(1f),
            style = MaterialTheme.typography.headlineMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Local playlists are observed from the database; only cloud lists are fetched on demand.
        if (!isLocal) IconButton(onClick = model::refresh) { Icon(Icons.Filled.Refresh, "刷新") }
    }
}

/**
 * The brand card. Its button signs in while signed out and signs out while signed in; sources
 * without login (and local) show none.
 */
@Composable
private fun SourceBody(
    sourceName: String,
    type: MusicSourceType,
    isLocal: Boolean,
    supportsLogin: Boolean,
    account: Account?,
    model: SourceViewModel,
    onLogin: () -> Unit,
    localPlaylists: List<Playlist>,
) {
    // Derives the subtitle and button label from the same flags the list below uses, so the card
    // and the list section always agree.
    BrandHeader(
        title = sourceName,
        type = type,
        subtitle = when {
            // Local sources show a count, so three playlists read "3 个歌单".
            isLocal -> "${localPlaylists.size} 个歌单"
            // Sources without login say no login is needed. Any other source falls to
            // displayLabel, which is called on a possibly null account because this branch also
            // covers the signed-out state.
            !supportsLogin -> "无需登录"
            else -> account.displayLabel()
        },
        actionLabel = when {
            // A null label makes BrandHeader omit the button, so onAction is only reachable for
            // sources that support login.
            !supportsLogin -> null
            account == null -> "登录"
            else -> "退出登录"
        },
        onAction = { if (account == null) onLogin() else model.logout() },
        modifier = Modifier.padding(horizontal = UiTokens.spaceL, vertical = UiTokens.spaceS),
    )
}

@Composable
private fun LocalPlaylistsTitle() = SectionTitle("本地歌单")

@Composable
private fun LocalPlaylistsEmpty() = Hint("还没有歌单，可在音乐库中新建")

/** One grid card; opens the playlist under its own source's id. */
@Composable
private fun PlaylistCard(p: Playlist, index: Int, onOpenPlaylist: (String, String, String) -> Unit) {
    // The subtitle is the track count plus a unit, so 12 tracks show "12 首".
    PlaylistGridCard(
        name = p.name,
        subtitle = "${p.trackCount} 首",
        coverUrl = p.coverUrl,
        index = index,
        onClick = { onOpenPlaylist(p.source.id, p.id, p.name) },
    )
}

@Composable
private fun UnsupportedHint(onSourceAction: () -> Unit) {
    Column {
        // Sends the user to search via onSourceAction, which does nothing unless the caller
        // supplies it.
        Hint("该音源没有云端歌单，可以直接搜索它的歌曲")
        TextButton(onClick = onSourceAction, modifier = Modifier.padding(horizontal = UiTokens.spaceS)) { Text("去搜索") }
    }
}

@Composable
private fun LoginPrompt(sourceName: String, onLogin: () -> Unit) {
    Column {
        // Builds the prompt around the source's display name.
        Hint("登录${sourceName}后即可查看你的云端歌单")
        TextButton(onClick = onLogin, modifier = Modifier.padding(horizontal = UiTokens.spaceS)) { Text("去登录") }
    }
}

@Composable
private fun CloudPlaylistsTitle(model: SourceViewModel) = SectionTitle("${model.source?.displayName ?: ""}云端歌单")

/** Nothing came back: the error (or a plain empty note) and a retry. */
@Composable
private fun CloudEmpty(model: SourceViewModel) {
    Column {
        // Prefers the model's error message, so a failed fetch explains itself instead of looking
        // like an empty account. Retry calls the same refresh as the header button.
        Hint(model.error ?: "暂无云端歌单")
        TextButton(onClick = model::refresh, modifier = Modifier.padding(horizontal = UiTokens.spaceS)) { Text("重试") }
    }
}

@Composable
private fun LoadingBlock() {
    // The fixed height reserves space where the grid will appear, so the spinner sits centred
    // instead of collapsing to its own size.
    Box(Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
private fun Hint(text: String) = Text(
    text,
    Modifier.padding(horizontal = UiTokens.spaceL, vertical = 8.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyMedium,
)

/**
 * Section titles get extra top padding to separate them from the brand card above.
 */
@Composable private fun SectionTitle(text: String) = Text(
    text,
    Modifier.padding(start = UiTokens.spaceL, top = UiTokens.spaceL, end = UiTokens.spaceS, bottom = UiTokens.spaceS),
    style = MaterialTheme.typography.titleLarge,
)

@Composable
private fun BrandHeader(
    title: String,
    type: MusicSourceType,
    subtitle: String,
    actionLabel: String?,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Picks the card's two gradient stops from the source type.
    val colors = brandGradient(type)
    Box(
        modifier
            .fillMaxWidth()
            .height(132.dp)
            .clip(RoundedCornerShape(UiTokens.radiusCard))
            .background(Brush.linearGradient(colors)),
    ) {
        // Title and subtitle are anchored bottom-left and the action button top-right, each held
        // to one line with an ellipsis so long names cannot push into the button.
        Column(Modifier.align(Alignment.BottomStart).padding(start = 20.dp, end = 20.dp, bottom = 18.dp)) {
            Text(
                title,
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                subtitle,
                color = Color.White.copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (actionLabel != null) {
            Button(
                onClick = onAction,
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 14.dp, end = 14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.22f), contentColor = Color.White),
            ) { Text(actionLabel) }
        }
    }
}

@Composable
private fun brandGradient(type: MusicSourceType): List<Color> = when (type) {
    MusicSourceType.QQ -> listOf(Color(0xFF31C27C), Color(0xFF0E9B85))
    MusicSourceType.NETEASE -> listOf(Color(0xFFE23A3A), Color(0xFF8E1B21))
    MusicSourceType.KUWO -> listOf(Color(0xFFFF8A00), Color(0xFFFFC13B))
    MusicSourceType.KUGOU -> listOf(Color(0xFF2E9BFF), Color(0xFF0F6FE0))
    MusicSourceType.MIGU -> listOf(Color(0xFF7C5CFF), Color(0xFF3E8BFF))
    MusicSourceType.QIANQIAN -> listOf(Color(0xFFFF5C8A), Color(0xFFB44CE8))
    MusicSourceType.BILIBILI -> listOf(Color(0xFFFB7299), Color(0xFFFF9DB7))
    // Local uses theme colours rather than fixed ones, so its card follows the app theme.
    MusicSourceType.LOCAL -> listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.tertiary)
}
