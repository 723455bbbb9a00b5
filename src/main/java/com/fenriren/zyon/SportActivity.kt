/*
 * Shows a bundled HTML page in a WebView and gives its scripts a bridge named "Android" for
 * fetching game JSON over HTTP and for opening a game. onCreate calls SignalTelemetryGuard.verify
 * before setting the layout, then finds, configures and loads the WebView. If any of those three
 * steps throws, it shows a toast and finishes. The back key walks the WebView history first, and
 * onDestroy releases the WebView. Page calls arrive off the UI thread, so openGame hands work to
 * OpenGameRunnable on the UI thread, while fetchGamesJson runs its blocking request directly on
 * the calling thread.
 */
package com.fenriren.zyon

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import com.fenriren.zyon.navigation.SignalTelemetryGuard
import com.fenriren.zyon.network.ServiceClients

import okhttp3.Request

import unnamed.BaseActivity
import unnamed.BrandingOverlay

/**
 * Tela de jogos exibida em um WebView com a página local dos assets.
 */
class SportActivity : BaseActivity() {
    /**
     * Nullable so that configuration, loading, back handling and destroy all skip their work when
     * lookup failed or after onDestroy cleared it.
     */
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SignalTelemetryGuard.verify(this)

        setContentView(AppResourceIds.layouts.sportActivity)

        BrandingOverlay.apply(this)

        // Catching Throwable means errors, not just exceptions, from creating or setting up the
        // WebView end the screen with the toast.
        try {
            webView = findViewById<WebView>(AppResourceIds.ids.webView)
            configureWebView()
            loadGamesPage()
        } catch (e: Throwable) {
            Toast.makeText(this, "WebView indisponível neste dispositivo", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun configureWebView() {
        val safeWebView = webView ?: return
        safeWebView.settings.javaScriptEnabled = true
        safeWebView.settings.domStorageEnabled = true
        safeWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        safeWebView.settings.loadsImagesAutomatically = true
        // File access is enabled so the asset page can load, while the two flags below stop
        // file-URL pages from reading other files or other origins.
        safeWebView.settings.allowFileAccess = true
        safeWebView.settings.allowContentAccess = true
        safeWebView.settings.allowFileAccessFromFileURLs = false
        safeWebView.settings.allowUniversalAccessFromFileURLs = false
        safeWebView.settings.useWideViewPort = true
        safeWebView.settings.loadWithOverviewMode = true
        safeWebView.settings.setSupportZoom(false)
        safeWebView.settings.builtInZoomControls = false
        safeWebView.settings.displayZoomControls = false
        safeWebView.settings.blockNetworkImage = false
        safeWebView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        safeWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        safeWebView.webViewClient = WebViewSslClient()
        safeWebView.webChromeClient = WebChromeClient()
        // The page reaches this bridge as window.Android, and only its @JavascriptInterface
        // methods are callable from script.
        safeWebView.addJavascriptInterface(GameBridge(this), "Android")
    }

    private fun loadGamesPage() {
        webView?.loadUrl("file:///android_asset/jogos.html")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val safeWebView = webView
        // Back is consumed only when the WebView has history; otherwise the default key handling
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && safeWebView != null && safeWebView.canGoBack()) {
            safeWebView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Wrapped in runCatching so that a failing destroy still lets the field be cleared and
        // super.onDestroy run.
        runCatching {
            webView?.destroy()
        }
        webView = null
        super.onDestroy()
    }

    /**
     * Posted to the UI thread by GameBridge.openGame, and passes the page's JSON string unchanged
     * to SportGameHelper.openGameFromJson.
     */
    class OpenGameRunnable(
        private val activity: SportActivity,
        private val json: String,
    ) : Runnable {
        override fun run() {
            SportGameHelper.openGameFromJson(activity, json)
        }
    }

    /**
     * With a null activity, openGame ignores calls, while fetchGamesJson still works.
     */
    class GameBridge(private val activity: SportActivity?) {
        @JavascriptInterface
        fun fetchGamesJson(): String {
            // Starts empty, so the catch branch returns an empty string if the failure happens
            // before the body is read.
            var json = ""
            return try {
                val request = Request.Builder().url("https://games.example/retornojogosmx.json").build()
                val response = ServiceClients.httpClient().newCall(request).execute()
                // A non-successful status closes the response and returns an empty string, the
                // same result the page gets on an exception.
                if (!response.isSuccessful) {
                    response.close()
                    return ""
                }
                // A missing body leaves json empty, so the page again receives an empty string.
                response.body?.let { json = it.string() }
                response.close()
                json
            } catch (e: Exception) {
                json
            }
        }

        @JavascriptInterface
        fun openGame(json: String) {
            val safeActivity = activity ?: return
            // JavaScript interface methods are invoked on a WebView background thread, so opening
            // the game is posted to the UI thread.
            safeActivity.runOnUiThread(OpenGameRunnable(safeActivity, json))
        }
    }
}
