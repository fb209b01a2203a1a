/*
 * Robolectric tests that run MainActivity through its real lifecycle and check what it does
 * through shadows: the URL its WebView last loaded, the permissions it asked for, the activities
 * it started and the DownloadManager requests it queued. Tests reach the WebView's client, chrome
 * client and download listener through its shadow and call their callbacks directly with
 * hand-built requests, chooser params and permission requests. Push tests hand a raw Firebase
 * intent to the OneSignal receiver, tap the notification it posts, and pump the main looper until
 * the asynchronous work shows.
 */
package com.example.fire.best

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.onesignal.notifications.receivers.FCMBroadcastReceiver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() runs create, start and resume, so the first URL is loaded and permissions are asked
     * before any test looks.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    private val MainActivity.webView get() = findViewById<WebView>(R.id.webView)
    /**
     * A main-frame GET with a gesture and no redirect, so a URL can be fed to
     * shouldOverrideUrlLoading as a user's click would be.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    @Config(qualifiers = "de")
    fun startLoadsTheLocalizedRegisterPageAndAsksForTheCamera() {
        val activity = launch()
        // Under the "de" qualifier the start URL carries the locale segment and the promo query.
        assertEquals("https://site.example/de/register/?promo=SKLAD", shadowOf(activity.webView).lastLoadedUrl)
        // lastRequestedPermission holds only the latest request, so this checks that CAMERA was
        // asked, not that nothing else was asked.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun deepLinkLoadsItsPath() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/catalog/item-7")))
        assertEquals("https://site.example/catalog/item-7", shadowOf(activity.webView).lastLoadedUrl)
    }

    // A push as Firebase hands it to the SDK's receiver; its notification is tapped and the SDK's activity run
    private fun tapPush(additionalData: String) {
        // Notifications already posted are snapshotted, so the new one is found as a set
        // difference even when earlier taps left theirs behind.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val posted = notifications.allNotifications.toSet()
        // The random UUID gives each push its own id, and additionalData goes in as the "a" object
        // the app reads.
        FCMBroadcastReceiver().onReceive(app, Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("from", "1").putExtra("alert", "News").putExtra("title", "Best")
            .putExtra("custom", """{"i":"${UUID.randomUUID()}","a":$additionalData}"""))
        // The SDK posts on other threads, so the main looper is pumped until the notification
        // count grows.
        idleUntil { notifications.allNotifications.size > posted.size }
        (notifications.allNotifications - posted).single().contentIntent.send()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(opened.component!!.className) as Class<Activity>, opened).create()
        // A condition that is never true runs all 60 rounds, about 3 seconds, so the click handler
        // has time to finish.
        idleUntil { false }
    }

    /**
     * Up to 60 rounds of idling the main looper, checking, then sleeping 50 ms; on timeout it
     * returns silently and the caller's assertion reports the failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun pushClickLoadsItsUrlAndNoneWithoutOne() {
        // The controller is kept so the same activity can later be stopped and started.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().webView
        tapPush("""{"url":"https://site.example/news/1"}""")
        assertEquals("https://site.example/news/1", shadowOf(webView).lastLoadedUrl)
        // Loaded by hand so the next check proves a push without "url" loads nothing: the last URL
        // stays this page.
        webView.loadUrl("https://site.example/page")
        tapPush("""{"id":"7"}""")
        assertEquals("https://site.example/page", shadowOf(webView).lastLoadedUrl)
        // Tapped while the app is in the background: loaded when it comes back
        controller.stop()
        tapPush("""{"url":"https://site.example/news/2"}""")
        controller.start()
        assertEquals("https://site.example/news/2", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun fileUploadAnswersThePageWithOneFileSeveralOrNull() {
        val activity = launch()
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // Records each answer the page would get; a null answer stays null through it?.toList().
        val answers = mutableListOf<List<Uri>?>()
        fun pick(resultCode: Int, data: Intent?) {
            // Goes through the WebView's own chrome client, which hands the intent and callback
            // on; true tells the page an answer will come.
            assertTrue(shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, { answers += it?.toList() }, params))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            // Delivers the picker's result to the activity as if the started picker had finished.
            shadowOf(activity).receiveResult(started.intent, resultCode, data)
        }
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        pick(Activity.RESULT_OK, Intent().setData(a))
        // Several picks arrive as clipData, and the answer lists them in order, a then b.
        pick(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        // A cancel still answers the callback, with null, so the expected list ends in null.
        pick(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(a), listOf(a, b), null), answers)
    }

    @Test
    fun pageCameraIsGrantedAndNewWindowsFollowTheLinkRules() {
        val webView = launch().webView
        val chrome = shadowOf(webView).webChromeClient
        var granted: Array<String>? = null
        // grant records what the chrome client gives; it grants every resource asked, whatever the
        // origin.
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://webqr.com")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)

        // The Handler on the main looper gives sendToTarget a target, and the transport is where
        // onCreateWindow puts the new window.
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = webView.WebViewTransport()
        assertTrue(chrome.onCreateWindow(webView, false, true, message))
        val window = (message.obj as WebView.WebViewTransport).webView
        // The child's client returns true for every URL and, when the rules do not take it, loads
        // it in the parent, so the popup URL shows as the parent's last load.
        assertTrue(shadowOf(window).webViewClient.shouldOverrideUrlLoading(window, request("https://site.example/popup")))
        assertEquals("https://site.example/popup", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun downloadIsHandedToTheDownloadManager() {
        val webView = launch().webView
        // The file name comes from the Content-Disposition header, so the title is
        // "report-2026.pdf" rather than "42" from the URL.
        shadowOf(webView).downloadListener.onDownloadStart("https://site.example/files/42", "Agent",
            "attachment; filename=\"report-2026.pdf\"", "application/pdf", 100)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The latest request is read at index requestCount - 1.
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals(Uri.parse("https://site.example/files/42"), request.uri)
        assertEquals("report-2026.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertEquals(Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).resolve("report-2026.pdf")), request.destination)
    }

    @Test
    fun backGoesBackInTheHistoryElseLeaves() {
        val activity = launch()
        // Two history entries, so the first back press can go back.
        shadowOf(activity.webView).pushEntryToHistory("https://site.example/a")
        shadowOf(activity.webView).pushEntryToHistory("https://site.example/b")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // After one step back there is no earlier entry, so this press finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksGoWhereWebClientsRulesSay() {
        val webView = launch().webView
        val packages = shadowOf(app.packageManager)
        // A fake browser for https and a fake dialer for tel, both DEFAULT and BROWSABLE, so the
        // intents the rules start can resolve.
        for ((name, action, scheme) in listOf(Triple("browser", Intent.ACTION_VIEW, "https"), Triple("dialer", Intent.ACTION_DIAL, "tel"))) {
            val component = ComponentName("com.example.$name", "com.example.$name.Main")
            packages.addActivityIfNotPresent(component)
            packages.addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme(scheme)
            })
        }
        // With checking on, startActivity fails for any intent none of the registered activities
        // takes.
        shadowOf(app).checkActivities(true)
        // Clears the queue so nextStartedActivity sees only intents from these links.
        shadowOf(app).clearNextStartedActivities()
        // canGoBack is true so that any goBack the rules make shows in goBackInvocations.
        shadowOf(webView).setCanGoBack(true)
        fun open(url: String, overridden: Boolean): Intent? {
            // The URL is the assertion message, so a failure names the link.
            assertEquals(url, overridden, shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url)))
            return shadowOf(app).nextStartedActivity
        }
        // about:blank and javascript: links are consumed with nothing started.
        assertNull(open("about:blank", true))
        assertNull(open("javascript:alert(1)", true))
        assertNull(open("https://webqr.com/", false))
        assertEquals(Intent.ACTION_DIAL, open("tel:+100", true)!!.action)
        // None of these packages is registered, and each link opens its store page by package id;
        // three links give three goBack calls.
        for ((link, id) in listOf("whatsapp://send?phone=1" to "com.whatsapp", "viber://chat?number=1" to "com.viber.voip", "tg://resolve?domain=best" to "org.telegram.messenger"))
            assertEquals("https://play.google.com/store/apps/details?id=$id", open(link, true)!!.dataString)
        assertEquals(3, shadowOf(webView).goBackInvocations)
        // These leave the app for any browser: the intent keeps the link as its data and names no
        // package.
        for (link in listOf("https://www.instagram.com/best", "https://site.example/?OR_BIBED_15", "https://site.example/x?target=_blank"))
            open(link, true)!!.let { assertEquals(link, it.dataString); assertNull(it.`package`) }
        // Other site links stay in the WebView and load there.
        assertNull(open("https://site.example/next", false))
        assertEquals("https://site.example/next", shadowOf(webView).lastLoadedUrl)
        // An intent: link is parsed, keeping its tel data and DIAL action.
        assertEquals(Uri.parse("tel:5"), open("intent:tel:5#Intent;action=android.intent.action.DIAL;end", true)!!.data)
        // An intent link's own component and selector are dropped: it reaches only activities that take links
        shadowOf(app).checkActivities(false)
        open("intent:#Intent;component=com.example.other/.Settings;SEL;action=android.intent.action.MAIN;end", true)!!.let {
            assertNull(it.component); assertNull(it.selector); assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
    }

    @Test
    fun pageFinishedShowsTheWebViewAndFollowsTheSensor() {
        val activity = launch()
        // Made invisible first, so the check proves onPageFinished shows it again.
        activity.webView.visibility = View.INVISIBLE
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "https://site.example/")
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
    }
}
