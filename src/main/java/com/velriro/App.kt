/*
 * Sets up the application process in two parts. Coil calls newImageLoader when it needs an image
 * loader, and gets one that caches images in memory and on disk and cross-fades them in. onCreate
 * installs a process-wide handler for uncaught exceptions that saves the stack trace, shows a
 * toast with the error, and then kills the process.
 */
package com.velriro

import android.app.Application
import android.widget.Toast
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class App : Hilt_App(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        // 内存缓存：占可用内存 30%
        .memoryCache {
            MemoryCache.Builder(this)
                .maxSizePercent(0.30)
                .build()
        }
        // 管理磁盘缓存位置与上限（160 MB）
        .diskCache {
            DiskCache.Builder()
                .directory(cacheDir.resolve("image_cache"))
                .maxSizeBytes(160L * 1024 * 1024)
                .build()
        }
        .crossfade(100)
        .build()

    override fun onCreate() {
        super.onCreate()
        // 全局崩溃兜底：捕获后写日志并显示 Toast
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val trace = throwable.stackTraceToString()
            // 1) 写日志文件到可见目录
            runCatching {
                // Each crash overwrites the previous crash.log. Both writes share one runCatching,
                // so if the internal write throws, the external copy is skipped.
                java.io.File(filesDir, "crash.log").writeText(trace)
                getExternalFilesDir(null)?.let { java.io.File(it, "crash.log").writeText(trace) }
            }
            // 2) Toast 显示异常信息
            runCatching {
                // A crash on the main thread leaves its looper dead, so the Toast gets a looper of
                // its own.
                Thread {
                    android.os.Looper.prepare()
                    Toast.makeText(
                        this,
                        "崩溃: ${throwable.javaClass.simpleName}\n${throwable.message}",
                        Toast.LENGTH_LONG
                    ).show()
                    // loop() does not return, so this thread keeps serving the toast until
                    // killProcess ends the process.
                    android.os.Looper.loop()
                }.start()
                // Blocks the crashing thread so the toast has time to appear before the process is
                // killed below.
                Thread.sleep(4000)
            }
            // 3) 结束进程
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }
}
