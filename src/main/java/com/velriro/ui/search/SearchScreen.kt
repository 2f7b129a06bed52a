/*
 * Builds the search page: a back bar, a single-line keyword field bound to SearchViewModel, and a
 * body that shows one of a spinner, an error message, the history pane or an empty hint, or the
 * result list. SearchScreen reads the view model's state directly and hands it, or its method
 * references, to the private composables below. Typing, IME search, history taps, playback and the
 * weak-result toggle all call back into the view model, and the page recomposes from its new
 * state. ResultList lists strong hits first, then a pill toggle that reveals weak hits only while
 * vm.showWeak is true.
 */
package com.velriro.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.North
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velriro.model.Song
import com.velriro.ui.theme.Glass
import com.velriro.ui.theme.UiTokens

/**
 * Entry composable for the page. sourceId is handed to the view model once per distinct value.
 * onOpenNowPlaying runs after a row's song has been passed to vm.play; its default does nothing,
 * so callers without a player screen can omit it.
 */
@Composable
fun SearchScreen(
    sourceId: String,
    onBack: () -> Unit,
    onOpenNowPlaying: () -> Unit = {},
) {
    // hiltViewModel() returns the instance held by the nearest ViewModelStoreOwner, so the
    // keyword, results and flags survive recomposition instead of being recreated.
    val vm: SearchViewModel = hiltViewModel()
    // Keyed on sourceId, so presetSource runs once per distinct id rather than on every
    // recomposition.
    LaunchedEffect(sourceId) { vm.presetSource(sourceId) }

    // Each body branch below takes Modifier.weight(1f), so it fills whatever height is left under
    // the title row and the field.
    Column(Modifier.fillMaxSize()) {
        // 顶部：返回 + 标题
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = UiTokens.spaceS, end = UiTokens.spaceL),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "返回") }
            Text("搜索", style = MaterialTheme.typography.headlineMedium)
        }

        // The Row gives the field a RowScope, which Modifier.weight(1f) needs to stretch the field
        // across the padded width.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = UiTokens.spaceL),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onValueChange only writes vm.keyword, so typing alone only updates the field. A
            // search starts from the keyboard's Search action, set up through ImeAction.Search and
            // onSearch.
            OutlinedTextField(
                value = vm.keyword,
                onValueChange = { vm.keyword = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("搜索歌曲 / 艺人 / 专辑") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                trailingIcon = {
                    IconButton(onClick = vm::clearKeyword) {
                        // The clear button is always present, even when the field is already
                        // empty.
                        Icon(Icons.Filled.Clear, "清空")
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { vm.search() }),
                singleLine = true,
                shape = RoundedCornerShape(28.dp),
            )
        }

        when {
            // The branches are checked in order: loading hides any error or earlier results, and
            // an error hides results. For example, with loading = false, error = null and both
            // result lists empty, the history branch is taken.
            vm.loading -> Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { CircularProgressIndicator() }
            vm.error != null -> Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) {
                // vm.error is read a second time here, and Kotlin can't smart-cast another class's
                // property to non-null, so the elvis is needed to get a String.
                Text(vm.error ?: "", color = MaterialTheme.colorScheme.error)
            }
            // This branch is reached whenever both result lists are empty, including after a
            // search that found nothing, so the user sees history or the hint rather than an empty
            // list.
            vm.results.isEmpty() && vm.weakResults.isEmpty() -> {
                // The history is collected only while this branch is composed, and
                // collectAsStateWithLifecycle pauses collection when the lifecycle drops below
                // STARTED.
                val history by vm.history.collectAsStateWithLifecycle()
                if (history.isEmpty()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { EmptySearchHint() }
                } else {
                    SearchHistoryPane(
                        items = history,
                        onSearch = vm::searchAgain,
                        onFill = { vm.keyword = it },
                        onClear = vm::clearHistory,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            else -> ResultList(vm, onOpenNowPlaying, Modifier.weight(1f))
        }
    }
}

/** 默认状态下的引导提示。 */
@Composable
private fun EmptySearchHint() {
    // Laid out inside a centred Box; the 24dp padding keeps the icon and text off the edges on
    // narrow screens.
    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(
            Icons.Filled.SearchOff,
            null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
        )
        Spacer(Modifier.height(12.dp))
        Text("输入关键词开始搜索", style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Takes plain callbacks rather than the view model, so it only renders a list of strings and
 * reports which keyword was tapped.
 */
@Composable
private fun SearchHistoryPane(
    items: List<String>,
    onSearch: (String) -> Unit,
    onFill: (String) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A tap on the row searches its keyword; the trailing arrow only puts it into the field.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = UiTokens.spaceL),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 18.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes all free width, pushing the clear button to the row's end.
            Text(
                text = "搜索历史",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = onClear) { Text("清空") }
        }
        LazyColumn(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // LazyColumn rejects duplicate keys, so each keyword in items must be distinct; two
            // equal strings would produce the same "h-" key.
            items(items, key = { "h-$it" }) { keyword ->
                ListItem(
                    headlineContent = { Text(keyword) },
                    leadingContent = { Icon(Icons.Filled.History, null, Modifier.size(20.dp)) },
                    trailingContent = {
                        IconButton(onClick = { onFill(keyword) }) {
                            // Rotating the north arrow by -45 degrees turns it counter-clockwise,
                            // so it points up and to the left, toward the field.
                            Icon(
                                Icons.Filled.North,
                                "填入搜索框",
                                Modifier
                                    .size(20.dp)
                                    .rotate(-45f),
                            )
                        }
                    },
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSearch(keyword) },
                )
            }
        }
    }
}

/** 成功搜索结果 + 弱命中折叠入口。 */
@Composable
private fun ResultList(vm: SearchViewModel, onPlayed: () -> Unit, modifier: Modifier = Modifier) {
    // vm.play runs before onPlayed, so the song has been handed to the view model by the time the
    // caller switches screens.
    val play: (Song) -> Unit = { s -> vm.play(s); onPlayed() }
    // Both row lists are fetched from the view model on each recomposition of ResultList, outside
    // the LazyColumn, so strong and weak are read in the same pass.
    val strong = vm.playableRows()
    val weak = vm.weakPlayableRows()
    LazyColumn(modifier, contentPadding = PaddingValues(bottom = 16.dp)) {
        // Sources that failed in an aggregate search are named above the others' results.
        if (vm.failures.isNotEmpty()) {
            // All failure messages share a single item, joined one per line; with two failed
            // sources it renders as two lines of error-coloured text.
            item {
                Text(
                    vm.failures.joinToString("\n"),
                    Modifier.padding(horizontal = UiTokens.spaceL, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Keys are mediaId, so a strong list must not contain the same mediaId twice. The index
        // parameter is ignored.
        itemsIndexed(strong, key = { _, s -> s.mediaId }) { _, song ->
            ListItem(
                headlineContent = { Text(song.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                supportingContent = {
                    Text("${song.artist} · ${song.album}", maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                modifier = Modifier.clickable { play(song) },
            )
        }
        // 弱命中折叠区，点击展开 / 收起。
        if (weak.isNotEmpty()) {
            // The toggle is emitted whenever weak rows exist, even while collapsed, and its label
            // shows weak.size in both states.
            item { WeakResultsToggle(count = weak.size, expanded = vm.showWeak, onClick = vm::toggleWeak) }
            if (vm.showWeak) {
                // The "w:" prefix keeps a weak row's key from matching a strong row's key when the
                // same mediaId appears in both lists.
                itemsIndexed(weak, key = { _, s -> "w:${s.mediaId}" }) { _, song ->
                    // 弱命中灰显，与强命中视觉区分，但不拦截播放。
                    ListItem(
                        headlineContent = {
                            Text(
                                song.title,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        supportingContent = {
                            Text(
                                "${song.artist} · ${song.album}",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        modifier = Modifier.clickable { play(song) },
                    )
                }
            }
        }
    }
}

/** 弱命中折叠入口：点击展开 / 收起。 */
@Composable
private fun WeakResultsToggle(count: Int, expanded: Boolean, onClick: () -> Unit) {
    // Modifier order matters here. The first padding acts as an outer margin; clip, background and
    // border then share the 50-percent pill shape, so the ripple from clickable stays inside the
    // pill; the last padding spaces the content within it.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = UiTokens.spaceL, vertical = 12.dp)
            .clip(RoundedCornerShape(50))
            .background(Glass.panel)
            .border(1.dp, Glass.border, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon flips between collapse and expand arrows, tracking the same expanded flag that
        // chooses the label below.
        Icon(
            if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(6.dp))
        // For example, with count = 3 the label reads "其它结果（3）" when collapsed and "收起其它结果（3）"
        // when expanded.
        Text(
            text = if (expanded) "收起其它结果（$count）" else "其它结果（$count）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
