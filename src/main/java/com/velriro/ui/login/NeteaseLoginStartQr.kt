package com.velriro.ui.login

/**
 * Invoking this object runs receiver.startQr through the delegated bound reference.
 */
private class NeteaseLoginStartQr(val receiver: NeteaseLoginViewModel) :
    () -> Unit by receiver::startQr
