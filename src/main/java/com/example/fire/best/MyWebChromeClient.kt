package com.example.fire.best

import android.content.Intent
import android.net.Uri
import android.os.Message
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class MyWebChromeClient(
    private val activity: MainActivity,
    private val onFileChooser: (Intent, ValueCallback<Array<Uri>>) -> Unit
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Returning true means the page's callback now belongs to the handler, which must call it
        // exactly once, with null when nothing is picked, before another chooser can open.
        onFileChooser(fileChooserParams.createIntent(), filePathCallback)
        return true
    }

    // The page's camera (the QR page kept in the WebView); the app asks for CAMERA at start
    override fun onPermissionRequest(request: PermissionRequest) {
        request.grant(request.resources)
    }

    // A new window hands each URL it is asked to load to WebClient's rules on the main WebView
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        val rules = WebClient(activity, view)
        val window = WebView(activity)
        window.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(child: WebView, request: WebResourceRequest): Boolean {
                // The child window never loads anything itself: a URL the rules do not take is
                // loaded on the main WebView.
                if (!rules.shouldOverrideUrlLoading(view, request)) view.loadUrl(request.url.toString())
                return true
            }
        }
        (resultMsg.obj as WebView.WebViewTransport).webView = window
        // Without sending the message, WebView never receives the new window.
        resultMsg.sendToTarget()
        return true
    }
}
