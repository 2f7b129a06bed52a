/*
 * Loads a song's comments from one of two channels into one deduplicated list, then keeps pulling
 * later pages into it. It also handles likes, deletes, replies and new posts. reload picks the
 * channel: a QQ song with a songId first tries QQ comments. Otherwise a Netease id is taken from
 * the arguments or found by a title and artist search. After the first page is published,
 * streamAll repeats fetchNext until no page remains. The cursor fields, resolvedId, seenIds and
 * likePending are shared by these paths and cleared by resetCursor on each reload. Every change
 * reaches the UI by replacing the value of _state.
 */
package com.velriro.ui.comments

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velriro.data.AccountStore
import com.velriro.model.Comment
import com.velriro.model.CommentSource
import com.velriro.model.MusicSourceType
import com.velriro.source.match.SongMatcher
import com.velriro.source.netease.CommentPage
import com.velriro.source.netease.NeteaseComment
import com.velriro.source.netease.NeteaseMusicSource
import com.velriro.source.netease.PostResult
import com.velriro.source.qq.QqComment
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class CommentsViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val neteaseComment: NeteaseComment,
    private val neteaseSource: NeteaseMusicSource,
    private val qqComment: QqComment,
    private val accountStore: AccountStore,
) : ViewModel() {

    /**
     * Read once from the saved state. title and artist also become the mapped title and artist of
     * the first page, and they form the search query in resolveNeteaseId.
     */
    private val args = CommentsArgs.from(savedStateHandle)
    val title: String = args.title
    val artist: String = args.artist

    /**
     * Each update builds a new CommentsUiState with copy. The fetch methods copy from a snapshot
     * taken before their network call.
     */
    private val _state = MutableStateFlow(CommentsUiState())
    val state: StateFlow<CommentsUiState> = _state.asStateFlow()

    /** 真正命中的「网易云歌曲 id」（网易云自家歌就是它本身；QQ 歌经元数据匹配反查） */
    private var resolvedId: String? = null

    /** 当前页的来源：false=网易云主来源，true=QQ 渠道。同一条流水线只用一个，绝不混请求 */
    private var useQqChannel = false

    /** QQ 渠道分页状态 */
    private var qqSongMid: String? = null
    /**
     * Index of the next QQ page to request. It is 1 after the first page at index 0, and it
     * advances only when a page adds unseen comments.
     */
    private var qqPageNum = 0

    /**
     * Netease offset for the next page, kept equal to the number of comments held after each
     * successful append.
     */
    private var offset = 0
    /**
     * Once true, pages are requested by creation time (cursorTime) with offset 0 instead of by
     * offset.
     */
    private var cursorMode = false
    /**
     * Creation time of the last held comment, used as the time cursor.
     */
    private var cursorTime = 0L
    /**
     * Guards reload and loadMore against overlapping each other. streamAll does not set it and
     * relies on streamJob instead.
     */
    private var loading = false

    /** 已经在列表中的评论 id：加载去重，杜绝「新拉下来还是重复数据」 */
    private val seenIds = HashSet<String>(1024)

    /** 点赞在途中的 id：防连点把请求发重 */
    private val likePending = HashSet<String>()

    /** 「加载更多」的循环作业：运行中不再重复启动 */
    private var streamJob: Job? = null

    /**
     * Each emission of the Netease cookie recomputes both permission flags, so logging in or out
     * takes effect without a reload.
     */
    init {
        // 登录态变化 → 刷新「能不能点赞 / 发评」
        viewModelScope.launch {
            accountStore.neteaseCookie.collect {
                _state.value = _state.value.copy(canLike = canLikeNow(), canPost = canPostNow())
            }
        }
        // The first load starts as soon as the view model is created.
        reload()
    }

    /**
     * Label shown for the active channel. emitFirst reads it only after useQqChannel has been
     * decided.
     */
    private val platformLabel: String
        get() = when (useQqChannel) {
            true -> "QQ音乐"
            else -> "网易云"
        }

    /**
     * Likes reach the server only on the Netease channel with a non-blank cookie.
     */
    private fun canLikeNow(): Boolean =
        !useQqChannel && !accountStore.currentNeteaseCookie.isNullOrBlank()

    /**
     * Posting also needs a resolved Netease id, so it stays off until resolveNeteaseId succeeds.
     */
    private fun canPostNow(): Boolean =
        !useQqChannel && !accountStore.currentNeteaseCookie.isNullOrBlank() && !resolvedId.isNullOrBlank()

    /** 首开：歌来自 QQ 且带 songId → 先试 QQ 评论，拿不到再走网易云；来自网易云 → 直接拿 id */
    fun reload() {
        // A reload while a first load is in flight is dropped rather than queued.
        if (loading) return
        // 新一轮首开：取消上一轮可能还在累积的「加载更多」循环，杜绝两套并发、缓冲重叠
        streamJob?.cancel()
        loading = true
        viewModelScope.launch {
            // Starts from a fresh state with hasMore true, so an old list never mixes with the new
            // one.
            _state.value = CommentsUiState(loading = true, hasMore = true)
            // Also sets useQqChannel to false and resolvedId to null, so a failed QQ attempt falls
            // through cleanly to Netease.
            resetCursor()

            // A QQ mid exists only when the song came from QQ and carries a non-blank songId.
            val qqMid = args.songId.takeIf { args.sourceId == MusicSourceType.QQ.id && it.isNotBlank() }
            if (qqMid != null) {
                // QQ 渠道：用 songId 直取评论，取不到再回落网易云
                val page = runCatching { qqComment.page(qqMid, index = 0, size = QQ_PAGE_SIZE) }.getOrNull()
                // A page holding only hot comments still counts as a usable QQ page.
                if (page != null && (page.comments.isNotEmpty() || page.hot.isNotEmpty())) {
                    useQqChannel = true
                    qqSongMid = qqMid
                    qqPageNum = 1
                    emitFirst(page)
                    loading = false
                    // Called after loading is cleared. streamAll returns at once if emitFirst set
                    // hasMore to false.
                    streamAll()
                    return@launch
                }
            }

            // 网易云主来源：直接用 id，或经「歌名+歌手」反查
            useQqChannel = false
            // On the QQ path this stays null, which later blocks deleting and posting there.
            resolvedId = resolveNeteaseId()
            if (resolvedId.isNullOrBlank()) {
                _state.value = CommentsUiState(
                    loading = false,
                    hasMore = false,
                    error = "没能在网易云找到这首歌（可能无版权）",
                )
                loading = false
                return@launch
            }
            // Null only when both the full-size and the fallback request fail.
            val page = fetchNeteaseFirst()
            if (page == null) {
                _state.value = CommentsUiState(
                    loading = false,
                    hasMore = false,
                    error = "评论加载失败：网络异常",
                )
                loading = false
                return@launch
            }
            // The next offset starts after the first page, for example 50 when a full page of 50
            // arrived.
            offset = page.comments.size
            emitFirst(page)
            loading = false
            streamAll()
        }
    }

    /** 网易云首页：先拉 50 条，失败或为空再降 20 条重试一次 */
    private suspend fun fetchNeteaseFirst(): CommentPage? {
        // With a blank id, null is returned without any request.
        val id = resolvedId.orEmpty()
        if (id.isBlank()) return null
        // The 50-item result is kept only if it reports a total or holds any comments. An empty or
        // failed result triggers one retry with 20.
        val full = runCatching { neteaseComment.resourcePage(id, offset = 0, limit = PAGE_SIZE) }.getOrNull()
            ?.takeIf { it.total > 0 || it.comments.isNotEmpty() || it.hot.isNotEmpty() }
        // The fallback result is taken as it is, even when empty, so an empty page still reaches
        // emitFirst and shows the no-comments message.
        return full ?: runCatching { neteaseComment.resourcePage(id, offset = 0, limit = FALLBACK_PAGE_SIZE) }
            .getOrNull()
    }

    /**
     * seenIds is rebuilt from the regular comments only. A hot comment that shows up in a later
     * page is therefore appended to the list as well.
     */
    private fun emitFirst(page: CommentPage) {
        seenIds.clear()
        for (c in page.comments) seenIds.add(c.id)
        _state.value = CommentsUiState(
            total = page.total.coerceAtLeast(page.comments.size),
            hot = page.hot,
            comments = page.comments,
            loading = false,
            hasMore = page.more && page.comments.isNotEmpty(),
            mappedTitle = title,
            mappedArtist = artist,
            platform = platformLabel,
            canLike = canLikeNow(),
            canPost = canPostNow(),
            error = if (page.comments.isEmpty() && page.hot.isEmpty()) "这首歌还没有评论，来做第一个吧" else null,
        )
    }

    /**
     * Clears every field of the paging and like pipeline. reload runs it before choosing a
     * channel.
     */
    private fun resetCursor() {
        offset = 0; cursorMode = false; cursorTime = 0L
        qqPageNum = 0; qqSongMid = null; useQqChannel = false
        resolvedId = null; seenIds.clear(); likePending.clear()
    }

    /** 一口气把全部评论刷进缓冲列表 */
    fun streamAll() {
        // While a loop is running, a second call does nothing.
        streamJob?.takeIf { it.isActive }?.let { return }
        // With hasMore already false there is nothing to pull, and streaming is never set.
        if (!_state.value.hasMore) return
        // The loop runs fetchNext until it returns false, hasMore turns false, the job is
        // cancelled or MAX_PAGES is reached. It waits PAGE_GAP_MS between pages, so 400 pages
        // spend at least 104 seconds in delays alone.
        streamJob = viewModelScope.launch {
            // streaming=true：逐页拉取，直到全部拉完
            _state.value = _state.value.copy(streaming = true)
            var pages = 0
            // 兜底：防接口分页异常导致永不收尾
            while (isActive && pages < MAX_PAGES && _state.value.hasMore && fetchNext()) {
                // Counts pages fetched by this loop only. The first page from reload is not
                // included.
                pages++
                delay(PAGE_GAP_MS)
            }
            // 刷完（或中途出错）→ 收起 streaming / loadingMore
            _state.value = _state.value.copy(loadingMore = false, streaming = false)
        }
    }

    /** 单独加载下一页 */
    fun loadMore() {
        // Returns while the page loop is active, so one page is never fetched twice by both paths.
        if (streamJob?.isActive == true) return          // 全量刷盘中一律不插单页
        val snapshot = _state.value
        // Needs at least one regular comment, so a list holding only hot comments cannot page on
        // by hand.
        if (loading || !snapshot.hasMore || snapshot.comments.isEmpty()) return
        loading = true
        viewModelScope.launch {
            // The result is ignored, because fetchNext has already written the outcome into the
            // state.
            fetchNext()
            loading = false
        }
    }

    /** 取下一页并原地去重追加；返回 true 表示成功且还有下一页 */
    private suspend fun fetchNext(): Boolean = when (useQqChannel) {
        true -> fetchNextFromQq()
        false -> fetchNextFromNetease()
    }

    private suspend fun fetchNextFromQq(): Boolean {
        val snapshot = _state.value
        // Without a mid, which is the case on the Netease channel, there is nothing to page.
        val mid = qqSongMid ?: return false
        if (!snapshot.hasMore) return false
        // Shows the spinner in the UI. Every exit below clears loadingMore again.
        _state.value = snapshot.copy(loadingMore = true)
        // runCatching also catches cancellation. onFailure rethrows it through ensureActive before
        // touching the state.
        val result = runCatching { qqComment.page(mid, index = qqPageNum, size = QQ_PAGE_SIZE) }
        result.fold(
            onSuccess = { page ->
                val (merged, added) = appendFresh(snapshot.comments, page.comments)
                if (added == 0) {
                    _state.value = snapshot.copy(loadingMore = false, hasMore = false)
                    return false
                }
                qqPageNum++
                val more = page.more && page.comments.isNotEmpty()
                _state.value = snapshot.copy(
                    total = maxOf(page.total, merged.size, snapshot.total),
                    comments = merged,
                    loadingMore = false,
                    hasMore = more,
                )
                return more
            },
            onFailure = {
                // A reload cancelled this page: the fresh state it set stands.
                currentCoroutineContext().ensureActive()
                _state.value = snapshot.copy(
                    loadingMore = false,
                    hasMore = false,
                    error = "后面没有了（${it.message ?: "网络异常"}）",
                )
                return false
            },
        )
    }

    /**
     * Offset paging first. If an offset page adds nothing while fewer comments are held than the
     * server total, it switches to a time cursor taken from the last held comment. Success always
     * reports more pages, so the loop stops only on a page that adds nothing, a failure or the
     * page cap.
     */
    private suspend fun fetchNextFromNetease(): Boolean {
        val snapshot = _state.value
        val id = resolvedId ?: return false
        if (!snapshot.hasMore) return false
        _state.value = snapshot.copy(loadingMore = true)
        val result = runCatching {
            // In offset mode, offset is the count of comments already held.
            if (!cursorMode) {
                neteaseComment.resourcePage(id, offset = offset, limit = PAGE_SIZE)
            } else {
                // In cursor mode offset is always 0, and the position comes only from cursorTime.
                neteaseComment.resourcePage(id, offset = 0, limit = PAGE_SIZE, cursorTime = cursorTime)
            }
        }
        result.fold(
            onSuccess = { page ->
                val (merged, added) = appendFresh(snapshot.comments, page.comments)
                if (added == 0) {
                    // Keep going with a time cursor. An offset page that adds nothing, while fewer
                    // comments are held than the server total, may be a drifted offset rather than
                    // the end. Returning true keeps the streaming loop alive without touching the
                    // list; loadingMore is cleared for a single loadMore, which no loop ends.
                    if (!cursorMode && snapshot.comments.isNotEmpty() && snapshot.comments.size < page.total) {
                        // 页面没新东西但还没拉够：改用时间游标继续翻
                        cursorMode = true
                        // For example, with 300 of 1200 held, an offset page that adds nothing
                        // restarts paging from the creation time of the 300th comment.
                        cursorTime = snapshot.comments.last().createdMs
                        _state.value = snapshot.copy(loadingMore = false)
                        return true
                    }
                    // An empty page in cursor mode, or with the total reached, ends paging.
                    _state.value = snapshot.copy(loadingMore = false, hasMore = false)
                    return false
                }
                offset = merged.size
                if (cursorMode) cursorTime = merged.last().createdMs
                _state.value = snapshot.copy(
                    total = maxOf(page.total, merged.size, snapshot.total),
                    comments = merged,
                    loadingMore = false,
                    hasMore = true,
                )
                return true
            },
            onFailure = {
                // A reload cancelled this page: the fresh state it set stands.
                currentCoroutineContext().ensureActive()
                _state.value = snapshot.copy(
                    loadingMore = false,
                    hasMore = false,
                    error = "后面没有了（${it.message ?: "网络异常"}）",
                )
                return false
            },
        )
    }

    /** 仅追加 [incoming] 中未见过的评论；返回（新列表, 新增条数） */
    private fun appendFresh(base: List<Comment>, incoming: List<Comment>): Pair<List<Comment>, Int> {
        // seenIds.add is the filter, so duplicates inside incoming itself are dropped too. For
        // example, with 50 held and 50 incoming of which 10 were seen, the result is 90 comments
        // and an added count of 40.
        if (incoming.isEmpty()) return base to 0
        val merged = ArrayList<Comment>(base.size + incoming.size)
        merged.addAll(base)
        var added = 0
        for (c in incoming) {
            if (seenIds.add(c.id)) {
                merged.add(c)
                added++
            }
        }
        // When nothing is new, the original base list is returned, so callers keep the same list
        // object.
        return if (added == 0) base to 0 else merged to added
    }

    /** 点赞/取消赞。网易云自家歌且登录态完好才落到服务器；QQ 渠道或没定位到网易云 id 只本地记一笔，未登录只提示。
     *  服务器拒/请求异常 → 乐观状态回滚 + 提示，绝不「显示赞了其实没数」 */
    fun toggleLike(comment: Comment) {
        // 连点在途中的同一条：忽略（上一次请求的真实结果还没回来前，新点按无意义且会发重包）
        if (comment.id in likePending) return
        // The new state is the opposite of the liked flag on the passed comment, not of the flag
        // currently in the state.
        val target = !comment.liked
        // QQ likes change only local state and send no request.
        if (useQqChannel) {
            applyLike(comment.id, target)
            return
        }
        val id = resolvedId
        // Without a Netease id the like is also kept only locally.
        if (id.isNullOrBlank()) {
            applyLike(comment.id, target)
            return
        }
        // With no cookie, nothing changes except the hint.
        if (accountStore.currentNeteaseCookie.isNullOrBlank()) {
            _state.value = _state.value.copy(hint = "登录网易云账号后即可点赞")
            return
        }
        // The like is applied before the request and is undone only if the result is not ok.
        applyLike(comment.id, target)     // 乐观：先亮起来，体感即时
        // Marked as pending until the request returns, so repeated taps are ignored.
        likePending += comment.id
        viewModelScope.launch {
            // An exception counts as false, so a network error also rolls the like back.
            val ok = runCatching { neteaseComment.setLike(id, comment.id, liked = target) }.getOrDefault(false)
            likePending -= comment.id
            if (!ok) {
                applyLike(comment.id, !target)    // 失败回滚，不骗用户
                _state.value = _state.value.copy(hint = "点赞没成功：登录态可能已过期")
            }
        }
    }

    /**
     * 删除自己发的评论（网易云）。
     * 失败/拒删 → 原样保留 + hint 提示，绝不「显示删了其实服务器还在」
     */
    fun deleteComment(comment: Comment) {
        // Needs the Netease id, so nothing happens on the QQ channel, where it stays null.
        val id = resolvedId ?: return
        // Shares likePending with likes, so a like and a delete on the same comment never run at
        // the same time.
        if (comment.id in likePending) return          // 同样属于在途写操作：防连点发重
        likePending += comment.id
        viewModelScope.launch {
            val ok = runCatching { neteaseComment.deleteComment(id, comment.id) }.getOrDefault(false)
            likePending -= comment.id
            // Removes the comment from both hot and regular lists and lowers total by one, never
            // below 0. The id stays in seenIds, so a later page holding it will not add it back.
            if (ok) {
                val now = _state.value
                val newHot = now.hot.filter { it.id != comment.id }
                val newComments = now.comments.filter { it.id != comment.id }
                _state.value = now.copy(
                    total = (now.total - 1).coerceAtLeast(0),
                    hot = newHot,
                    comments = newComments,
                    hint = "评论已删除",
                )
            } else {
                _state.value = _state.value.copy(hint = "删除失败：登录态可能已过期")
            }
        }
    }

    /** 当前登录的网易云账号 uid；未登录/解析不到 → 0 */
    val myUserId: Long
        get() = accountStore.accounts.value[MusicSourceType.NETEASE]?.userId?.toLongOrNull() ?: 0L

    // ---------- 回复（网易云二级回复；QQ 渠道暂只看不回） ----------

    /** 点某条评论的「回复」：设定回复对象（再点同一条=取消） */
    fun toggleReply(comment: Comment) {
        // Tapping the comment that is already the target clears the reply. Any other comment
        // replaces the target.
        _state.value = _state.value.copy(
            replyTo = if (_state.value.replyTo?.commentId == comment.id) null else ReplyTarget(
                commentId = comment.id,
                userId = comment.userId,
                userName = comment.userName,
            ),
        )
    }

    /**
     * Publishes nothing when there is no reply target.
     */
    fun cancelReply() {
        if (_state.value.replyTo != null) _state.value = _state.value.copy(replyTo = null)
    }

    /**
     * 发表 / 回复。未定位到 id、QQ 渠道、未登录时只提示，不发请求。
     * 成功 → 把新评论插到列表顶、总数+1、清回复态；失败 → hint 提示
     */
    fun sendComment(text: String, onSent: () -> Unit = {}) {
        // A second send while one is in flight is dropped.
        if (_state.value.sending) return
        val id = resolvedId
        // The id check runs first. On the QQ channel resolvedId is null after reset, so this is
        // the branch that stops sending there.
        if (id.isNullOrBlank()) {
            _state.value = _state.value.copy(hint = "没定位到这首歌的网易云 id，发不出去")
            return
        }
        if (useQqChannel) {
            _state.value = _state.value.copy(hint = "QQ 评论区暂不支持发表，会已切到网易云评论")
            return
        }
        if (accountStore.currentNeteaseCookie.isNullOrBlank()) {
            _state.value = _state.value.copy(hint = "登录网易云账号后才能发评论")
            return
        }
        // The reply target is captured before launching, so the request matches what was shown at
        // the time of the tap.
        val reply = _state.value.replyTo
        // sending stays true until a result arrives. Both branches below reset it.
        _state.value = _state.value.copy(sending = true)
        viewModelScope.launch {
            val result = runCatching {
                neteaseComment.postComment(
                    resourceId = id,
                    content = text,
                    replyCommentId = reply?.commentId.orEmpty(),
                    replyToUserId = reply?.userId ?: 0L,
                )
            }.getOrElse {
                // Any exception is turned into a Failure with a fixed reason, so the when below
                // covers every outcome.
                Log.w(TAG, "发表异常", it)
                PostResult.Failure("发送失败：网络异常")
            }
            when (result) {
                is PostResult.Success -> {
                    // 拿不到服务器回显就本地拼一条
                    val posted = result.comment ?: localEcho(text, result.commentId)
                    // Only a comment with an id is inserted at the top and marked as seen. A blank
                    // id could not be told apart from later pages, so only a hint is shown.
                    if (posted.id.isNotBlank()) {
                        seenIds += posted.id   // 之后「加载更多」去重认这条，不会重复插一条
                        val now = _state.value
                        _state.value = now.copy(
                            sending = false,
                            total = now.total + 1,
                            comments = listOf(posted) + now.comments,
                            replyTo = null,
                            hint = if (reply != null) "回复已发表" else "评论已发表",
                        )
                    } else {
                        _state.value = _state.value.copy(
                            sending = false,
                            replyTo = null,
                            hint = "已发表，刷新后可见",
                        )
                    }
                    // Runs only after a successful post, in both branches, and not on failure.
                    onSent()
                }
                is PostResult.Failure -> _state.value = _state.value.copy(
                    sending = false,
                    hint = result.reason,
                )
            }
        }
    }

    /** 拿不到服务器回显时的本地兜底条目；id 用服务器给的串（可能为空） */
    private fun localEcho(text: String, commentId: String): Comment {
        // Falls back to "我" as the name and 0 as the user id when the Netease account is missing
        // or blank.
        val me = accountStore.accounts.value[MusicSourceType.NETEASE]
        return Comment(
            id = commentId,
            source = CommentSource.NETEASE,
            userName = me?.nickname?.ifBlank { "我" } ?: "我",
            avatarUrl = me?.avatarUrl.orEmpty(),
            content = text.trim(),
            createdMs = System.currentTimeMillis(),
            userId = me?.userId?.toLongOrNull() ?: 0L,
        )
    }

    /** 把 liked 回写到指定 id 的那一条（热评和普通列表都找，乐观更新也靠它回滚） */
    private fun withLike(id: String, liked: Boolean, list: List<Comment>): List<Comment> =
        list.map { c ->
            if (c.id == id) c.copy(liked = liked, likeCount = (c.likeCount + if (liked) 1 else -1).coerceAtLeast(0))
            else c
        }

    /**
     * Updates hot and regular lists alike, since a comment can appear in both. likeCount moves by
     * one and never goes below 0.
     */
    private fun applyLike(id: String, liked: Boolean) {
        val now = _state.value
        _state.value = now.copy(
            hot = withLike(id, liked, now.hot),
            comments = withLike(id, liked, now.comments),
        )
    }

    /** hint 显示后由界面消费掉，免得重复提示 */
    fun consumeHint() {
        // Publishes nothing when no hint is pending.
        if (_state.value.hint != null) _state.value = _state.value.copy(hint = null)
    }

    /**
     * 解析出要拉评论的「网易云歌曲 id」：
     *  - [CommentsArgs.sourceId] 是网易云 → 直接用 songId
     *  - 否则 → 用「歌名 + 歌手」向网易云检索，选出同一首；匹配不上返回 null
     */
    private suspend fun resolveNeteaseId(): String? {
        // A Netease song uses its own songId without any search.
        if (args.sourceId == MusicSourceType.NETEASE.id && args.songId.isNotBlank()) {
            return args.songId
        }
        // Blank parts are dropped, so a title "A" with an empty artist gives the query "A".
        val query = listOf(args.title, args.artist).filter { it.isNotBlank() }.joinToString(" ").trim()
        if (query.isBlank()) return null
        var candidates = runCatching { neteaseSource.search(query, page = 0, limit = 12) }
            .getOrNull().orEmpty()
        // Retries with the title alone only when it differs from the first query, so a title-only
        // query is never searched twice.
        if (candidates.isEmpty() && args.title.isNotBlank() && args.title != query) {
            candidates = runCatching { neteaseSource.search(args.title, page = 0, limit = 12) }
                .getOrNull().orEmpty()
        }
        if (candidates.isEmpty()) return null
        // A strict match comes first. The requested duration is passed as 0.
        val safe = candidates.firstOrNull {
            SongMatcher.isSameSong(args.title, args.artist, 0L, it.title, it.artist, it.durationMs)
        }
        if (safe != null) return safe.id
        // 宽松档：歌手有交集且标题高度相似
        val loose = candidates
            .filter { SongMatcher.artistOverlap(args.artist, it.artist) }
            .maxByOrNull { SongMatcher.titleSimilarity(args.title, it.title) }
        // The loose match needs an overlapping artist and a title similarity of at least 0.85,
        // otherwise it returns null.
        return loose?.takeIf { SongMatcher.titleSimilarity(args.title, it.title) >= 0.85 }?.id
    }

    /**
     * MAX_PAGES bounds the page loop. PAGE_SIZE and FALLBACK_PAGE_SIZE set the Netease batch
     * sizes, and QQ_PAGE_SIZE sets the QQ batch size.
     */
    private companion object {
        /** 翻页次数上限，防上游异常让循环跑飞 */
        const val MAX_PAGES = 400
        const val TAG = "CommentsViewModel"
        /** 网易云单页批大小 */
        const val PAGE_SIZE = 50
        /** 首页失败时降级重试的小批大小 */
        const val FALLBACK_PAGE_SIZE = 20
        /** QQ 分页批大小 */
        const val QQ_PAGE_SIZE = 25
        /** 翻页间隔 */
        const val PAGE_GAP_MS = 260L
    }
}
