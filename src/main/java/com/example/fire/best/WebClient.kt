/*
 * Decides where each link from a WebView opens. onPageFinished shows the view and turns on sensor
 * rotation after a page loads. shouldOverrideUrlLoading sorts each URL by prefix or substring. It
 * then lets the WebView load the URL (returning false) or hands it to another app through an
 * Intent (returning true). The private handlers each start an Intent; on ActivityNotFoundException
 * they fall back to a generic viewer, a store page or a log entry, and some fallbacks call
 * webView.goBack.
 */
package com.example.fire.best

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps the activity, to start other apps and set orientation, and the WebView that it shows and
 * steps back in.
 */
class WebClient(private val activity: MainActivity, private val webView: WebView) : WebViewClient() {

    /**
     * Runs after every page load, so visibility and orientation are set on each navigation, not
     * only the first.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        // Отображаем WebView после загрузки страницы
        webView.visibility = WebView.VISIBLE
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR // Ориентация экрана по датчику
        super.onPageFinished(view, url)
        Log.d("WebClient", "Loaded URL: $url")
    }



    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        Log.d("WebClient", "shouldOverrideUrlLoading: $url")
        // Returning true for empty, about: and javascript: URLs means the WebView drops them.
        if (url.isEmpty() || url.startsWith("about:") || url.startsWith("javascript:")) {
            // Пропускаем неподдерживаемые URL или логируем ошибку, чтобы избежать крашей
            Log.w("WebClient", "Invalid or unsupported URL: $url")
            return true // Блокируем дальнейшую обработку
        }


        // These substring checks run before the when block, so a URL containing either text
        // anywhere stays in the WebView even if a later case would also match.
        if (url.contains("webqr.com")) {
            return false
        }
        if (url.contains("google.com")) {
            return false
        }

        return try {
            // Branches are tested top to bottom and the first match wins; a tel: URL that also
            // contains the special marker goes to handleSpecialUrl, not handleTelUrl.
            when {
                url.contains("OR_BIBED_15") -> {
                    handleSpecialUrl(url)
                    true
                }
                url.startsWith("tel:") -> {
                    handleTelUrl(url)
                    true
                }
                url.startsWith("whatsapp:") || url.startsWith("https://api.whatsapp.com/send?phone=") -> {
                    handleWhatsappUrl(url)
                    true
                }

                url.startsWith("viber:") -> {
                    handleViberUrl(url)
                    true
                }
                url.startsWith("https://t.me") || url.startsWith("tg://") -> {
                    handleTelegramUrl(url)
                    true
                }
                url.contains("instagram.com") -> {
                    // The first Intent is tied to one package; if that app is missing, the plain
                    // Intent lets the system pick any viewer, and a failure there reaches the
                    // outer catch.
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            setPackage("com.instagram.android") // Запустить Instagram
                        }
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // Если Instagram не установлен, открываем ссылку в любом подходящем приложении
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                    true
                }

                // Если URL начинается с http или https, загружаем в WebView
                url.startsWith("http:") || url.startsWith("https:") -> {
                    // A link with target=_blank in its text opens in an outside app instead of
                    // this WebView.
                    if (url.contains("target=_blank")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        activity.startActivity(intent)
                        return true
                    }
                    view.loadUrl(url)
                    false
                }

                else -> {
                    handleUnknownUrl(url)
                    true
                }
            }
        } catch (e: Exception) {
            Log.e("WebClient", "Error processing URL: $url", e)
            true // Блокируем дальнейшую обработку
        }
    }

    // Метод для обработки специальных URL
    private fun handleSpecialUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage("com.android.chrome")
        }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Clearing the package lets any handler take the URL; if none exists, this second call
            // throws to the caller's catch.
            intent.setPackage(null)
            activity.startActivity(intent)
        }
    }

    // Метод для обработки tel: контактов
    private fun handleTelUrl(url: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Without a dialer the tap only leaves a log entry, yet the link still counts as
            // handled.
            Log.e("WebClient", "Activity not found for tel: $url", e)
        }
    }

    // Метод для обработки WhatsApp
    private fun handleWhatsappUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_FORWARD_RESULT or
                        Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )
            setPackage("com.whatsapp")
        }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When the app is missing, its store page opens and goBack leaves the page that held
            // the link.
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")
                )
            )
            webView.goBack()
        }
    }

    // Метод для обработки Viber
    private fun handleViberUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.viber.voip")
                )
            )
            webView.goBack()
        }
    }

    // Метод для обработки Telegram
    private fun handleTelegramUrl(url: String) {
        // The Intent has no package, so any installed app that claims these links may open it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.messenger")
                )
            )
            webView.goBack()
        }
    }

    // Обработка любых других неизвестных URL
    private fun handleUnknownUrl(url: String) {
        try {
            // URI_INTENT_SCHEME turns intent: style URLs into full Intents; any parse or start
            // failure is only logged, and the URL stays blocked.
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                // Only activities that take links, never a component the page chose
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Log.e("WebClient", "Failed to parse or handle intent for URL: $url", e)
        }
    }
}
