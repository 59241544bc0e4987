/*
 * Drives MainActivity under Robolectric and checks its visible behaviour through shadows of the
 * WebView, dialogs, ConnectivityManager and the activity, with no real network or browser
 * involved. Most tests first agree to the privacy notice via started(), because that agreement is
 * what triggers the first page load and the location permission request. The WebViewClient and
 * WebChromeClient callbacks are invoked by hand, so the tests control when pages start, finish or
 * fail. setOnline and request() shape what the activity sees for connectivity and failed requests.
 */
package com.cx.appshell

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import java.security.Permission
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, not a stored value, so each use reads the application of the current Robolectric
     * run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    private val target = "https://www.example.com/"

    /**
     * setup() takes the activity through create, start and resume, so the privacy dialog is
     * already showing when this returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * Takes the most recently shown dialog, so it is the privacy notice only when no other dialog
     * has been shown since the launch.
     */
    private fun privacyDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** First start with the privacy notice agreed to, as a user does. */
    private fun started(launched: ActivityController<MainActivity> = launch()) =
        launched.also { privacyDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() }

    /**
     * These lookups go through the live activity, so after recreate() they find the views of the
     * new instance.
     */
    private val ActivityController<MainActivity>.web: WebView get() = get().findViewById(R.id.webview)
    private fun ActivityController<MainActivity>.view(id: Int): View = get().findViewById(id)
    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private fun ActivityController<MainActivity>.text(id: Int) = (view(id) as TextView).text.toString()

    /**
     * Replaces the active network's capabilities. Leaving out NET_CAPABILITY_INTERNET is what the
     * activity reads as offline, as loadErrors shows by getting the offline hint.
     */
    private fun setOnline(online: Boolean) {
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Every field is fixed except isForMainFrame, the one property the error handling branches on.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(target)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun privacyConsent() {
        val first = launch()
        val dialog = privacyDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        // Collects the text of every visible view in the dialog, so each expected string can
        // appear in any of its views.
        val body = texts(dialog.window!!.decorView).joinToString("\n")
        for (id in listOf(R.string.app_name, R.string.privacy_perm_network, R.string.privacy_perm_network_state,
                R.string.privacy_perm_location, R.string.privacy_perm_media)) {
            assertTrue(body.contains(app.getString(id)))
        }
        // Nothing may load before the user agrees.
        assertEquals(null, shadowOf(first.web).lastLoadedUrl)

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val policy = ShadowDialog.getLatestDialog()
        // single() also asserts the policy dialog contains exactly one visible WebView.
        val policyWeb = shown(policy.window!!.decorView).filterIsInstance<WebView>().single()
        assertEquals("https://www.example.com/privacy", shadowOf(policyWeb).lastLoadedUrl)
        assertFalse(policyWeb.settings.javaScriptEnabled)
        policy.dismiss()

        // checkPermission allows everything, so only System.exit is blocked. checkExit throws
        // instead, so the exit code surfaces as the exception message and the test process keeps
        // running.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            fail("Disagree must exit")
        } catch (e: SecurityException) {
            assertEquals("exit 0", e.message)
        } finally {
            // Reset in finally so later tests can exit normally even if the assertions here fail.
            System.setSecurityManager(null)
        }
        assertTrue(first.get().isFinishing)

        val agreed = started()
        assertFalse(privacyDialog().isShowing)
        assertEquals(target, shadowOf(agreed.web).lastLoadedUrl)
        val asked = shadowOf(agreed.get()).lastRequestedPermission
        assertEquals(1001, asked.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            asked.requestedPermissions)

        // Agreement is remembered, so a further launch shows no new dialog and loads the site at
        // once.
        val dialogs = ShadowDialog.getShownDialogs().size
        val next = launch()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals(target, shadowOf(next.web).lastLoadedUrl)

        // Turned while the notice shows: the saved bundle holds no page, so agreeing loads the site.
        app.getSharedPreferences("shell_privacy", 0).edit().clear().commit()
        // Recreated before agreeing, so the consent click reaches the new activity instance.
        val turned = started(launch().recreate())
        assertEquals(target, shadowOf(turned.web).lastLoadedUrl)
    }

    @Test
    fun loadingTheSite() {
        val controller = started()
        val web = controller.web
        with(web.settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            assertFalse(allowFileAccess)
            assertEquals(WebSettings.LOAD_DEFAULT, cacheMode)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
        }
        val client = shadowOf(web).webViewClient
        // Invoked directly: the progress indicator follows only these callbacks, shown on start
        // and hidden on finish.
        client.onPageStarted(web, target, null)
        assertEquals(View.VISIBLE, controller.view(R.id.progress).visibility)
        client.onPageFinished(web, target)
        assertEquals(View.GONE, controller.view(R.id.progress).visibility)

        // The history entry stands in for navigation. After recreate() the page comes back from
        // the saved state rather than from the start URL.
        shadowOf(web).pushEntryToHistory("${target}news")
        controller.recreate()
        assertEquals("${target}news", controller.web.url)
    }

    @Test
    fun tabs() {
        val controller = started()
        val bar = controller.view(R.id.nav_bar) as LinearLayout
        val tabs = (0 until bar.childCount).map { bar.getChildAt(it) as TextView }
        // Tabs are the nav bar's children in order, so index 1 is "Me".
        assertEquals(listOf("Home", "Me"), tabs.map { it.text.toString() })

        tabs[1].performClick()
        assertEquals("https://www.example.com/#/me", shadowOf(controller.web).lastLoadedUrl)

        val active = ContextCompat.getColor(app, R.color.nav_active)
        val inactive = ContextCompat.getColor(app, R.color.nav_inactive)
        val client = shadowOf(controller.web).webViewClient
        // The highlight follows the finished page URL, not the click. "/me" marks the Me tab,
        // while "/news" matches no tab and leaves both inactive.
        client.onPageFinished(controller.web, "https://www.example.com/me")
        assertEquals(listOf(inactive, active), tabs.map { it.currentTextColor })
        assertEquals(listOf(false, true), tabs.map { it.bold })
        client.onPageFinished(controller.web, "https://www.example.com/news")
        assertEquals(listOf(inactive, inactive), tabs.map { it.currentTextColor })
        assertEquals(listOf(false, false), tabs.map { it.bold })
    }

    /**
     * A null typeface counts as not bold.
     */
    private val TextView.bold get() = typeface?.style == Typeface.BOLD

    @Test
    fun loadErrors() {
        val controller = started()
        val web = controller.web
        val client = shadowOf(web).webViewClient
        val box = controller.view(R.id.error_box)
        setOnline(true)
        // A failure outside the main frame, such as a sub-resource, must leave the page and error
        // box as they were.
        client.onReceivedError(web, request(mainFrame = false), null)
        assertEquals(View.GONE, box.visibility)

        client.onReceivedError(web, request(mainFrame = true), null)
        assertEquals(View.GONE, web.visibility)
        assertEquals(View.VISIBLE, box.visibility)
        assertEquals(app.getString(R.string.load_failed), controller.text(R.id.error_text))

        val offlineHint = "AppShell is offline. Check your network, then retry."
        setOnline(false)
        // Offline retry does not reload. It keeps the error box and switches the text to the
        // offline hint.
        controller.view(R.id.retry_btn).performClick()
        assertEquals(View.VISIBLE, box.visibility)
        assertEquals(offlineHint, controller.text(R.id.error_text))
        assertEquals(0, shadowOf(web).reloadInvocations)

        setOnline(true)
        // Once online, retry hides the box, shows the page again and reloads exactly once.
        controller.view(R.id.retry_btn).performClick()
        assertEquals(View.GONE, box.visibility)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)

        setOnline(false)
        // A main-frame error while offline goes straight to the offline hint, without showing
        // load_failed first.
        client.onReceivedError(web, request(mainFrame = true), null)
        assertEquals(View.GONE, web.visibility)
        assertEquals(View.VISIBLE, box.visibility)
        assertEquals(offlineHint, controller.text(R.id.error_text))
        assertEquals(app.getString(R.string.retry), controller.text(R.id.retry_btn))
    }

    @Test
    fun networkMonitor() {
        val controller = started()
        val web = controller.web
        // single() also asserts the activity registered exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        val network = cm.activeNetwork!!
        callback.onLost(network)
        assertEquals(View.VISIBLE, controller.view(R.id.offline_bar).visibility)
        callback.onAvailable(network)
        assertEquals(View.GONE, controller.view(R.id.offline_bar).visibility)
        // Regaining the network with no error showing only hides the offline bar; it does not
        // reload.
        assertEquals(0, shadowOf(web).reloadInvocations)

        setOnline(false)
        shadowOf(web).webViewClient.onReceivedError(web, request(mainFrame = true), null)
        // With an error showing, regaining the network clears the error and reloads once, unlike
        // the first onAvailable above.
        callback.onAvailable(network)
        assertEquals(View.GONE, controller.view(R.id.error_box).visibility)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)

        controller.destroy()
        // Destroying the activity must unregister its callback.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun back() {
        val controller = started()
        val activity = controller.get()
        shadowOf(controller.web).pushEntryToHistory(target)
        shadowOf(controller.web).pushEntryToHistory("${target}news")
        // With two history entries the first back goes back one page; the second, with no history
        // left, finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(target, controller.web.url)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun geolocation() {
        val chrome = shadowOf(started().web).webChromeClient
        // The callback has to run synchronously inside the prompt, or allowed!! throws.
        fun answer(origin: String): Boolean {
            var allowed: Boolean? = null
            chrome.onGeolocationPermissionsShowPrompt(origin) { o, allow, retain ->
                assertEquals(origin, o)
                assertFalse(retain)
                allowed = allow
            }
            return allowed!!
        }
        // Granted only for the site's own origin: the host is compared case-insensitively and the
        // default port 443 is accepted. retain is always false, so no grant is stored.
        for (own in listOf("https://www.example.com", "https://www.example.com:443", "https://WWW.Example.COM")) {
            assertTrue(own, answer(own))
        }
        // A different host, scheme or port, or a blank origin, is refused.
        for (other in listOf("https://other.example.com", "http://www.example.com", "https://www.example.com:8443", " ")) {
            assertFalse(other, answer(other))
        }
    }

    /**
     * createIntent returns the given intent, so the test knows the exact picker intent the
     * activity should start.
     */
    private fun params(intent: Intent?) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = intent
    }

    private fun answers() = mutableListOf<List<Uri>?>()
    /**
     * Records each callback call, with a null answer stored as null, so the list shows both how
     * many answers came and what they were.
     */
    private fun MutableList<List<Uri>?>.callback() = ValueCallback<Array<Uri>> { add(it?.toList()) }

    @Test
    fun fileUpload() {
        val controller = started()
        val shadowActivity = shadowOf(controller.get())
        val chrome = shadowOf(controller.web).webChromeClient
        val picker = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val picked = Uri.parse("content://media/1")

        val first = answers()
        assertTrue(chrome.onShowFileChooser(controller.web, first.callback(), params(picker)))
        assertEquals(picker, shadowActivity.nextStartedActivityForResult.intent)
        val second = answers()
        // A second chooser while one is pending answers the first with null. The later result then
        // goes only to the second callback.
        assertTrue(chrome.onShowFileChooser(controller.web, second.callback(), params(picker)))
        assertEquals(listOf<List<Uri>?>(null), first)
        shadowActivity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), second)

        val cancelled = answers()
        chrome.onShowFileChooser(controller.web, cancelled.callback(), params(picker))
        // A cancelled picker still answers, with null, so the page's callback is not left waiting.
        shadowActivity.receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<List<Uri>?>(null), cancelled)

        val refused = answers()
        // With no params the chooser is refused and that callback is never called, as the empty
        // list below confirms.
        assertFalse(chrome.onShowFileChooser(controller.web, refused.callback(), null))
        val pending = answers()
        chrome.onShowFileChooser(controller.web, pending.callback(), params(picker))
        // Destroying the activity answers a pending chooser with null.
        controller.destroy()
        assertEquals(listOf<List<Uri>?>(null), pending)
        assertEquals(emptyList<List<Uri>?>(), refused)
        // The earlier result was delivered once and not repeated by destroy.
        assertEquals(1, second.size)
    }
}
