/*
 * Resolves an embed path to a stream URL by loading a resolver page in a WebView that never takes
 * focus, then waiting for the page to call back through a JavaScript bridge. start marks a request
 * active and loads the page. The bridge posts results to the main thread, where the active flag
 * lets through at most one onStream result per start. warm can build the WebView early so a later
 * start reuses it. release tears the WebView down and clears active; destroy also drops the
 * callbacks.
 */
package com.zalleno.mobile.playback

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.net.URLEncoder

/**
 * Resolves a playable stream URL by loading a resolver page in a WebView that
 * reports back through the "Native" JavaScript bridge.
 */
class StreamResolver(private val context: Context) {

    /** Media URL + expiry in epoch ms (0 when the expiry could not be parsed). */
    var onStream: ((url: String, expiresAtMs: Long) -> Unit)? = null
    var onFallback: (() -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private var view: WebView? = null
    /**
     * Bridge calls arrive off the main thread and check this flag both there and again after
     * posting.
     */
    private var active = false

    /** Container for the resolver WebView; it and its children never take focus. */
    val host = FrameLayout(context).apply {
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    fun warm(baseUrl: String) {
        // An existing WebView is kept as is, so warming after start leaves the resolver page
        // alone.
        if (view != null) return
        attachWebView().runCatching {
            loadUrl("${baseUrl.trimEnd('/')}/blank.html")
        }
    }

    fun start(baseUrl: String, embedPath: String) {
        active = true
        val web = view ?: attachWebView()
        web.loadUrl("${baseUrl.trimEnd('/')}/resolver.html?embed=${URLEncoder.encode(embedPath, "UTF-8")}")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun attachWebView(): WebView {
        val web = WebView(context)
        web.setBackgroundColor(Color.BLACK)
        web.isFocusable = false
        web.isFocusableInTouchMode = false
        web.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        web.webViewClient = WebViewClient()
        web.addJavascriptInterface(Bridge(), "Native")
        host.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        view = web
        return web
    }

    fun release() {
        active = false
        val web = view ?: return
        // Clearing view first makes a later warm or start build a fresh WebView; each teardown
        // step is guarded on its own.
        view = null
        host.removeAllViews()
        web.runCatching { removeJavascriptInterface("Native") }
        web.runCatching { stopLoading() }
        web.runCatching { loadUrl("about:blank") }
        web.runCatching { destroy() }
    }

    fun destroy() {
        onStream = null
        onFallback = null
        release()
    }

    private inner class Bridge {
        @JavascriptInterface
        fun onStream(url: String, expires: String) {
            // An expiry of "90" becomes 90000 ms, and "abc" becomes 0.
            if (!active || !url.startsWith("https://")) return
            // Values below 10^12 are taken as seconds and converted to milliseconds.
            val epoch = expires.toLongOrNull()?.let { if (it < 1_000_000_000_000L) it * 1000 else it } ?: 0L
            main.post {
                // release may have run between the post and this check; clearing active turns
                // later onStream calls for this start into no-ops.
                if (!active) return@post
                active = false
                onStream?.invoke(url, epoch)
            }
        }

        @JavascriptInterface
        fun onFallback() {
            if (!active) return
            // Unlike onStream, this leaves active set, so a stream can still arrive afterwards.
            main.post { if (active) onFallback?.invoke() }
        }
    }
}
