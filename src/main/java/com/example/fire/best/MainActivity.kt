/*
 * Hosts a web portal in a full-screen WebView and routes outside input into it: a deep link or a
 * localized default page at creation, file-chooser results back to the page, downloads to the
 * system download manager, and URLs from tapped push notifications. A notification URL arrives two
 * ways: a broadcast that is registered only between onStart and onStop, and the application's
 * pendingUrl field, which onStart reads for taps that happened while this screen was stopped.
 * fileCallback carries the page's pending chooser callback from the chrome client's request to the
 * launcher's result. Back first walks the WebView history.
 */
package com.example.fire.best

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.onesignal.OneSignal
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate, so the receiver and onStart can use it because both run after
     * creation.
     */
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    private val startUrl = "https://portal.example/"
    /**
     * Set just before the chooser is launched and cleared once its result arrives, so at most one
     * request is pending.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private val CAMERA_PERMISSION_REQUEST_CODE = 1234

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (fileCallback == null) return@registerForActivityResult
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val results = mutableListOf<Uri>()
                // A multiple selection arrives in clipData and a single one in data. If both are
                // absent with RESULT_OK, an empty array is delivered, not null.
                if (data?.clipData != null) {
                    val count = data.clipData!!.itemCount
                    for (i in 0 until count) results.add(data.clipData!!.getItemAt(i).uri)
                } else if (data?.data != null) {
                    results.add(data.data!!)
                }
                fileCallback?.onReceiveValue(results.toTypedArray())
            } else {
                // Passing null on cancel lets the page open its file input again.
                fileCallback?.onReceiveValue(null)
            }
            // Cleared so that a result with no new request behind it is ignored.
            fileCallback = null
        }

    private val pushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // An intent without the extra does nothing. pendingUrl is cleared even for an empty
            // URL, so onStart will not load the same URL a second time.
            intent?.getStringExtra(MyApp.EXTRA_URL)?.let { url ->
                (application as MyApp).pendingUrl = null
                if (url.isNotEmpty()) webView.loadUrl(url)
            }
        }
    }

    /**
     * Returns device language as path, e.g. "/de", "/en", "/ru"
     */
    private fun getDeviceLanguagePath(): String {
        return "/${Locale.getDefault().language}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the splash theme is in force before any view is inflated.
        setTheme(R.style.Theme_App_Splash)
        super.onCreate(savedInstanceState)

        // Enable remote debugging for debuggable builds
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        setContentView(R.layout.activity_main)

        // Edge-to-edge handling
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.black)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = false // white icons
        }

        OneSignal.initWithContext(this, oneSignalKey)

        swipeRefresh = findViewById(R.id.swipeRefresh)
        swipeRefresh.isEnabled = false // Pull-to-refresh stays off

        webView = findViewById(R.id.webView)
        with(webView.settings) {
            javaScriptEnabled = true
            allowContentAccess = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            mediaPlaybackRequiresUserGesture = false
            // Removes the WebView marker from the default agent, for example "(Linux; Android 14;
            // wv)" becomes "(Linux; Android 14)".
            userAgentString = userAgentString.replace("; wv", "")
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are set per WebView, so this needs the view instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // WebViewClient and WebChromeClient
        webView.webChromeClient = MyWebChromeClient(this) { intent, filePathCallback ->
            fileCallback = filePathCallback
            // The callback is stored before launching so that the result handler finds it.
            fileChooserLauncher.launch(intent)
        }
        webView.webViewClient = WebClient(this, webView)

        // Handle downloads (files, etc.)
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                // DownloadManager.Request throws for URLs that are not http or https; the catch
                // below absorbs that.
                val request = DownloadManager.Request(Uri.parse(url))
                request.setMimeType(mimeType)
                request.addRequestHeader("User-Agent", userAgent)
                request.setDescription("Downloading file...")
                // Picks the name from Content-Disposition, then from the URL and MIME type, and
                // uses it both as the title and as the file name in Downloads.
                val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                request.setTitle(filename)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)
            } catch (e: Exception) {
                // A failed download is only logged and the user sees nothing.
                e.printStackTrace()
            }
        }

        // Camera permission
        val hasCameraPermission = ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.CAMERA
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // Asked at every creation while the permission is not granted.
        if (!hasCameraPermission) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE
            )
        }

        // Handle deep link
        val deepLink = intent?.data
        if (deepLink != null) {
            val url = "https://site.example" + deepLink.path
            webView.loadUrl(url)
        } else {
            // Default startup: load localized registration page with promo code
            val registerUrl = "https://site.example" + getDeviceLanguagePath() + "/register/?promo=SKLAD"
            webView.loadUrl(registerUrl)
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(MyApp.ACTION_OPEN_URL)
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pushReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Only senders that hold this app's own signature permission reach it
            registerReceiver(pushReceiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
        // A notification tapped while this screen was stopped or not yet created
        (application as MyApp).pendingUrl?.let { url ->
            (application as MyApp).pendingUrl = null
            // Runs after the receiver is registered, so taps from now on come in by broadcast.
            webView.loadUrl(url)
        }
    }

    override fun onStop() {
        super.onStop()
        // Paired with the registration in onStart. A broadcast sent while the screen is stopped is
        // missed here, and pendingUrl carries its URL instead.
        unregisterReceiver(pushReceiver)
    }

    override fun onBackPressed() {
        // Back moves through the page history until none is left, and only then leaves the
        // activity.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // Currently does nothing.
    fun setSwipeRefreshEnabled(enabled: Boolean) {}
}
