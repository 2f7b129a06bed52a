package com.velriro.ui.login

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.velriro.ui.theme.UiTokens

/**
 * QQ 音乐扫码登录页。二维码来自 [LoginViewModel.qrBytes]（ptqrshow 的 PNG），登录成功后调用 [onDone]。
 */
@Composable
fun LoginScreen(onBack: () -> Unit, onDone: () -> Unit) {
    val model: LoginViewModel = hiltViewModel()
    LaunchedEffect(model.loggedIn) { if (model.loggedIn) onDone() }
    // Decoded once per code; a body that is no image shows the spinner as if still loading.
    val qr = remember(model.qrBytes) { model.qrBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        LoginTopBar("QQ 音乐扫码登录", onBack)
        Column(
            Modifier.fillMaxWidth().padding(UiTokens.spaceL),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(UiTokens.spaceM),
        ) {
            QrBox(qr, "QQ 登录二维码")
            Text(model.status, style = MaterialTheme.typography.titleMedium)
            model.error?.let { ErrorText(it) }
            Button(onClick = model::start) { Text("刷新二维码") }
        }
    }
}

/** Back button and title, shared by the three login pages. */
@Composable
internal fun LoginTopBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = UiTokens.spaceS, end = UiTokens.spaceL),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "返回") }
        Text(title, style = MaterialTheme.typography.headlineSmall)
    }
}

/** A QR code on a white square (so it scans in dark mode too); a spinner while there is none. */
@Composable
internal fun QrBox(image: ImageBitmap?, description: String) {
    Box(
        Modifier.size(220.dp).clip(RoundedCornerShape(UiTokens.radiusMedium)).background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) Image(image, description, Modifier.size(200.dp))
        else CircularProgressIndicator()
    }
}

@Composable
internal fun ErrorText(text: String) = Text(
    text,
    color = MaterialTheme.colorScheme.error,
    style = MaterialTheme.typography.bodyMedium,
    textAlign = TextAlign.Center,
)
