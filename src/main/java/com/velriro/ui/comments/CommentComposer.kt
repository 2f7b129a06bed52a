/*
 * Renders a comment input bar with an optional reply banner, a multiline text field, an emoji
 * toggle, a send button, a character counter near the limit and a collapsible two-grid emoji
 * picker. The draft text and panel visibility live only in this composable's remembered state; the
 * caller supplies login, sending and reply state and receives the content only through onSend.
 * Typing and emoji picks share one 1000-character cap, counted in UTF-16 units. Replies are
 * cancelled through onReplyCancel, and the caller must clear replyTo for the banner to close.
 */
package com.velriro.ui.comments

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SubdirectoryArrowLeft
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velriro.ui.theme.PressFeedback
import com.velriro.ui.theme.pressable

/**
 * Bracketed text codes shown in the first grid; a pick inserts the whole code, brackets included,
 * so "[aru2]" costs 6 characters against the 1000 limit.
 */
private val NETEASE_FACES = listOf(
    "[开心]", "[大笑]", "[酷]", "[亲亲]", "[可怜]", "[流泪]", "[发呆]",
    "[困]", "[惊讶]", "[生气]", "[大哭]", "[发抖]", "[喜欢]", "[崇拜]",
    "[鼓掌]", "[思考]", "[无奈]", "[必胜]", "[晕]", "[抓狂]", "[吐舌]",
    "[愉快]", "[微笑]", "[憨笑]", "[调皮]", "[得意]", "[心碎]", "[撇嘴]",
    "[疑问]", "[嘘]", "[睡着]", "[皱眉]", "[叹气]", "[裂开]",
    "[aru]", "[aru2]"
)

/**
 * Unicode emoji for the second grid; String length counts UTF-16 units, so an emoji such as "😂"
 * counts as 2 toward the limit.
 */
private val UNICODE_EMOJI = listOf(
    "😂","🥹","😍","🤩","😘","😎","🥳",
    "😭","😤","🤔","🫠","😴","👍","👎",
    "🙏","👏","💪","🤝","❤️","💔","🔥",
    "✨","🎉","🌟","🎵","🎧","🍂","🌙",
    "☕️","🍻"
)

/**
 * 评论输入栏：支持文本输入、回复态标签、emoji 面板（网易云表情 + 常用 Unicode）
 */
@Composable
fun CommentComposer(
    loggedIn: Boolean,
    sending: Boolean,
    replyTo: ReplyTarget?,
    onReplyCancel: () -> Unit,
    onSend: (String) -> Unit,
    onLogin: () -> Unit
) {
    // The draft is not hoisted: it survives recomposition but is lost if the composer leaves
    // composition, and the caller sees it only when send runs.
    var text by remember { mutableStateOf("") }
    // Toggled by the emoji button and forced back to false by send.
    var showEmojiPanel by remember { mutableStateOf(false) }

    // The send button and the keyboard's send key both send: the text is captured before
    // clearing, and the field and panel reset before onSend runs, so the composer is empty
    // whatever onSend does with the content.
    val send = {
        val content = text
        text = ""
        showEmojiPanel = false
        onSend(content)
    }

    // Shared by the input box's clip and border so both follow the same 22dp corners.
    val shape = RoundedCornerShape(22.dp)
    // False while logged out or while a send is in flight; it disables the text field and, through
    // hasText, the send button.
    val canSend = loggedIn && !sending
    // Shrinks the send icon to 0.88 while there is nothing sendable; the 0.5 damping ratio
    // overshoots, so the icon bounces when the first non-blank character arrives.
    val sendScale by animateFloatAsState(
        targetValue = if (text.isBlank() || !canSend) 0.88f else 1f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 800f),
        label = "sendScale"
    )

    // imePadding and navigationBarsPadding come before the inner padding, so the bar is first
    // lifted above the keyboard or navigation bar and then gets its 10dp/8dp inner spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surface.copy(alpha = 0.96f)
            )
            .border(
                0.8.dp,
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
                RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
            )
            .imePadding()
            .navigationBarsPadding()
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        // 回复态标签
        AnimatedVisibility(
            visible = replyTo != null,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            // The banner content keeps composing during the exit animation, when replyTo is
            // already null.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, end = 2.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Filled.SubdirectoryArrowLeft,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(4.dp))
                // orEmpty keeps the label from reading "null" while the banner fades out after
                // replyTo becomes null.
                Text(
                    text = "回复 @${replyTo?.userName.orEmpty()}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1
                )
                // A 24dp circular tap target; it only calls onReplyCancel and does not touch
                // replyTo itself.
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onReplyCancel),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "取消回复",
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }

        // 输入行
        Row(
            verticalAlignment = Alignment.Bottom
        ) {
            // 输入框
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(shape)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
                    .border(0.8.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f), shape)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The Box stacks the placeholder under the field, so it only appears while the
                // text is empty. Its login click is enabled only while logged out.
                if (text.isEmpty()) {
                    Text(
                        text = if (loggedIn) "说点什么吧…" else "登录网易云账号即可发评论",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        maxLines = 1,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !loggedIn, onClick = onLogin)
                    )
                }
                // An edit that would pass 1000 characters is dropped whole rather than truncated:
                // pasting 50 characters at length 980 leaves the text unchanged. The keyboard's
                // send key ignores whitespace-only text, which stays in the field.
                BasicTextField(
                    value = text,
                    onValueChange = { if (it.length <= 1000) text = it },
                    enabled = canSend,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        lineHeight = 21.sp
                    ),
                    singleLine = false,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { if (text.isNotBlank()) send() })
                )
            }

            // Emoji 按钮
            Box(
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .pressable(pressScale = 0.88f, feedback = PressFeedback.CLICK) { showEmojiPanel = !showEmojiPanel },
                contentAlignment = Alignment.Center
            ) {
                // Tinted primary while the panel is open, so the icon shows the toggle state.
                Icon(
                    Icons.Filled.EmojiEmotions,
                    contentDescription = "表情",
                    modifier = Modifier.size(22.dp),
                    tint = if (showEmojiPanel)
                        MaterialTheme.colorScheme.primary
                    else
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f)
                )
            }

            // 发送按钮
            val hasText = text.isNotBlank() && canSend
            // hasText requires both non-blank text and canSend; for example, "   " while logged in
            // still leaves the button grey and unclickable.
            Box(
                modifier = Modifier
                    .padding(start = 2.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(
                        if (hasText) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                    )
                    .clickable(enabled = hasText, onClick = send),
                contentAlignment = Alignment.Center
            ) {
                // While sending, a spinner replaces the icon, and the button is already disabled
                // because canSend is false.
                if (sending) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(17.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    Icon(
                        Icons.Filled.Send,
                        contentDescription = "发送",
                        modifier = Modifier
                            .size(19.dp)
                            .scale(sendScale),
                        tint = if (hasText)
                            MaterialTheme.colorScheme.onPrimary
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
                    )
                }
            }
        }

        // 字数统计
        if (text.length > 900) {
            // Appears only from 901 characters on; at 950 it reads "950/1000".
            Text(
                text = "${text.length}/1000",
                style = MaterialTheme.typography.labelSmall,
                color = if (text.length > 1000) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 4.dp)
            )
        }

        // Emoji 面板
        AnimatedVisibility(
            visible = showEmojiPanel,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            // Picks are appended to the end of the text. A pick that would exceed 1000 is ignored:
            // at length 997 "[aru2]" is rejected while a 2-unit emoji still fits.
            EmojiPanel(
                onPick = { emoji ->
                    if (text.length + emoji.length <= 1000) text += emoji
                }
            )
        }
    }
}

/**
 * Lays out the two emoji grids, stacked, inside a fixed-height area.
 */
@Composable
private fun EmojiPanel(onPick: (String) -> Unit) {
    // The top padding sits outside the 228dp height, so the panel is 236dp tall. After the 6dp
    // spacer, the two weighted grids split the remaining 222dp at 111dp each.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .height(228.dp)
    ) {
        // Face codes use a small style because each is several characters wide in a narrow cell.
        EmojiGrid(NETEASE_FACES, onPick, MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(6.dp))
        // Single emoji get a larger style to fill the square cells.
        EmojiGrid(UNICODE_EMOJI, onPick, MaterialTheme.typography.titleMedium)
    }
}

/**
 * Declared on ColumnScope so it can use weight(1f) and share the panel's height equally with the
 * other grid. With 7 fixed columns, the 36 face codes need 6 rows and the 30 emoji need 5. Cells
 * are square, so rows that do not fit in 111dp scroll within each grid independently.
 */
@Composable
private fun ColumnScope.EmojiGrid(
    emojis: List<String>,
    onPick: (String) -> Unit,
    textStyle: TextStyle
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(7),
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Items are keyed by position; each tap passes the cell's exact string to onPick.
        items(emojis) { emoji ->
            Box(
                modifier = Modifier
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .pressable(pressScale = 0.82f) { onPick(emoji) },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = emoji,
                    style = textStyle
                )
            }
        }
    }
}
