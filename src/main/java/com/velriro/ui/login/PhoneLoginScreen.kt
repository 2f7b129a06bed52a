package com.velriro.ui.login

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import com.velriro.ui.theme.UiTokens

/**
 * QQ 音乐短信验证码登录页。发送验证码时若要求滑块验证（[PhoneLoginViewModel.securityUrl]），先在页内
 * 完成验证，再带着验证页的 Cookie 重新发送。
 */
@Composable
fun PhoneLoginScreen(onNavigateBack: () -> Unit, onNavigateToHome: () -> Unit) {
    val model: PhoneLoginViewModel = hiltViewModel()
    val securityUrl = model.securityUrl

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        LoginTopBar("QQ 音乐短信登录", onNavigateBack)
        Column(
            Modifier.fillMaxWidth().padding(UiTokens.spaceL),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(UiTokens.spaceM),
        ) {
            OutlinedTextField(
                value = model.phone,
                onValueChange = { model.phone = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
            )
            if (securityUrl != null) {
                SecurityCheck(securityUrl, onDone = { cookie -> model.resendCode(cookie) })
            } else {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = model.code,
                        onValueChange = { model.code = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                    TextButton(
                        onClick = model::sendCode,
                        enabled = !model.loading,
                        modifier = Modifier.padding(start = UiTokens.spaceS).height(56.dp),
                    ) { Text("获取验证码") }
                }
                Button(
                    onClick = { model.login(onSuccess = onNavigateToHome) },
                    enabled = !model.loading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("登录") }
            }
            if (model.loading) CircularProgressIndicator()
            if (model.status.isNotBlank()) Text(model.status, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * QQ's slider check, shown in a WebView; once it is passed, the page's cookies go back with the
 * resent code request.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun SecurityCheck(url: String, onDone: (String) -> Unit) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = WebViewClient()
                loadUrl(url)
            }
        },
        modifier = Modifier.fillMaxWidth().height(420.dp),
    )
    Button(
        onClick = { onDone(CookieManager.getInstance().getCookie(url).orEmpty()) },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("已完成验证，重新发送验证码") }
}
