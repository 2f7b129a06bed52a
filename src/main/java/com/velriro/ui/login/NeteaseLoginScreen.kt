package com.velriro.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.velriro.ui.theme.UiTokens

/**
 * 网易云音乐登录页：扫码 / 手机验证码 / Cookie 导入三种方式；登录成功后调用 [onNavigateToHome]。
 */
@Composable
fun NeteaseLoginScreen(onNavigateBack: () -> Unit, onNavigateToHome: () -> Unit) {
    val model: NeteaseLoginViewModel = hiltViewModel()
    LaunchedEffect(model.loggedIn) { if (model.loggedIn) onNavigateToHome() }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        LoginTopBar("网易云音乐登录", onNavigateBack)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = UiTokens.spaceL),
            horizontalArrangement = Arrangement.spacedBy(UiTokens.spaceS),
        ) {
            NeteaseLoginTab.entries.forEach { t ->
                FilterChip(selected = model.tab == t, onClick = { model.selectTab(t) }, label = { Text(t.label) })
            }
        }
        Column(
            Modifier.fillMaxWidth().padding(UiTokens.spaceL),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(UiTokens.spaceM),
        ) {
            when (model.tab) {
                NeteaseLoginTab.QR -> QrPane(model)
                NeteaseLoginTab.PHONE -> PhonePane(model)
                NeteaseLoginTab.COOKIE -> CookiePane(model)
            }
            if (model.status.isNotBlank()) Text(model.status, style = MaterialTheme.typography.titleMedium)
            model.error?.let { ErrorText(it) }
            // A risk-control answer ends the attempt; the user verifies on NetEase's page, then retries.
            if (model.risk != null) Button(onClick = model::showRisk) { Text("前往安全验证") }
        }
    }

    val risk = model.risk
    if (model.riskVisible && risk != null) {
        val uriHandler = LocalUriHandler.current
        AlertDialog(
            onDismissRequest = model::dismissRisk,
            title = { Text("需要安全验证") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(UiTokens.spaceS)) {
                    Text("网易云要求先完成安全验证。请打开验证页完成验证，再回到这里重试。")
                    OutlinedButton(onClick = { uriHandler.openUri(risk.getPageUrl()) }) { Text("打开验证页") }
                }
            },
            confirmButton = { TextButton(onClick = { model.retryAfterVerify(risk.verifyToken) }) { Text("已完成验证，重试") } },
            dismissButton = { TextButton(onClick = model::dismissRisk) { Text("取消") } },
        )
    }
}

@Composable
private fun QrPane(model: NeteaseLoginViewModel) {
    val qr = remember(model.qrBitmap) { model.qrBitmap?.asImageBitmap() }
    QrBox(qr, "网易云登录二维码")
    OutlinedButton(onClick = model::startQr) { Text("刷新二维码") }
}

@Composable
private fun PhonePane(model: NeteaseLoginViewModel) {
    OutlinedTextField(
        value = model.phoneInput,
        onValueChange = model::onPhoneChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("手机号") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
    )
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = model.captchaInput,
            onValueChange = model::onCaptchaChange,
            modifier = Modifier.weight(1f),
            label = { Text("验证码") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
        )
        // Sending again is blocked until the 60 s countdown ends.
        TextButton(
            onClick = model::sendCaptcha,
            enabled = !model.busy && model.captchaCountdown == 0,
            modifier = Modifier.padding(start = UiTokens.spaceS).height(56.dp),
        ) { Text(if (model.captchaCountdown > 0) "${model.captchaCountdown} 秒后重发" else "获取验证码") }
    }
    Button(onClick = model::submitCaptcha, enabled = !model.busy, modifier = Modifier.fillMaxWidth()) { Text("登录") }
}

@Composable
private fun CookiePane(model: NeteaseLoginViewModel) {
    OutlinedTextField(
        value = model.cookieInput,
        onValueChange = { model.cookieInput = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("粘贴 Cookie（含 MUSIC_U）") },
        minLines = 3,
    )
    Button(onClick = model::importCookie, enabled = !model.busy, modifier = Modifier.fillMaxWidth()) { Text("导入") }
}
