/*
 * Hosts a web app in one full-screen WebView and gates first use behind a privacy consent dialog,
 * whose agreement is kept in shared preferences. onCreate finds the views and configures the
 * WebView. It installs a chrome client for geolocation and file picking, and a page client for
 * progress, errors and tab highlighting. It also builds the bottom tabs from a string resource and
 * starts watching connectivity. Only after consent does startApp load or restore the page and ask
 * for location. Page events, tab clicks and network changes all drive the same shared views:
 * progress bar, error box, offline bar and tab colors.
 */
package com.cx.appshell

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar
    private lateinit var errorBox: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var retryBtn: Button
    private lateinit var navBar: LinearLayout
    private lateinit var offlineBar: TextView

    /**
     * Set while a page's file chooser is open. It is cleared after the launcher answers it,
     * answered with null when a newer chooser replaces it, and answered with null in onDestroy.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Kept so onDestroy can unregister the same callback instance that registerNetworkMonitor
     * registered.
     */
    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * tabViews and tabPaths are parallel lists filled together in buildNavBar, so index i in each
     * belongs to the same tab; syncActiveTab relies on that pairing.
     */
    private val tabViews = mutableListOf<TextView>()
    private val tabPaths = mutableListOf<String>()

    // 文件选择回调（处理 <input type="file"> —— Android WebView 默认不处理）
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val cb = filePathCallback ?: return@registerForActivityResult
            // The field is cleared before delivering, so a later onDestroy cannot answer the same
            // callback a second time.
            filePathCallback = null
            // parseResult turns the picker's result code and intent into the Uri array handed back
            // to the page.
            cb.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            )
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        progress = findViewById(R.id.progress)
        errorBox = findViewById(R.id.error_box)
        errorText = findViewById(R.id.error_text)
        retryBtn = findViewById(R.id.retry_btn)
        navBar = findViewById(R.id.nav_bar)
        offlineBar = findViewById(R.id.offline_bar)

        // Retry reloads only when isOnline reports internet. Otherwise the error box stays up, and
        // only its message changes to the offline hint.
        retryBtn.setOnClickListener {
            if (isOnline()) {
                errorBox.visibility = View.GONE
                webView.visibility = View.VISIBLE
                webView.reload()
            } else {
                errorText.text = offlineHint()
            }
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true            // localStorage / sessionStorage
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Pages loaded over https may not pull in http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowContentAccess = true
            allowFileAccess = false
            setGeolocationEnabled(true)         // 允许 H5 调用定位
        }

        // chrome client：地理定位授权、文件选择
        webView.webChromeClient = object : WebChromeClient() {
            // 授权 H5 地理定位（仅限 target_url 所在站点）
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // The third argument, false, means the decision is not retained, so each later
                // prompt for an origin runs through isAppOrigin again.
                callback?.invoke(origin, isAppOrigin(origin), false)
            }

            // 处理 H5 <input type="file"> 触发的文件/图片选择
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                this@MainActivity.filePathCallback?.onReceiveValue(null) // 先清掉上一次未完成的回调
                this@MainActivity.filePathCallback = filePathCallback
                return try {
                    // createIntent builds the picker intent from the page's accept types. A null
                    // params object or a failed launch lands in the catch, which drops the stored
                    // callback and reports false.
                    fileChooserLauncher.launch(fileChooserParams!!.createIntent())
                    true
                } catch (e: Exception) {
                    this@MainActivity.filePathCallback = null
                    false // 无法打开文件选择器时返回 false
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progress.visibility = View.GONE
                // Runs after every finished page, including back navigation and in-page links, so
                // the highlighted tab follows whatever URL is actually shown.
                syncActiveTab(url)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only a failure of the top-level document replaces the page; failed images or
                // scripts leave it visible.
                if (request?.isForMainFrame == true) {
                    progress.visibility = View.GONE
                    // Offline, the offline hint is shown. Online, the generic load_failed text is
                    // used and the retry label is left as it was.
                    if (!isOnline()) {
                        showOfflinePage()
                    } else {
                        webView.visibility = View.GONE
                        errorText.text = getString(R.string.load_failed)
                        errorBox.visibility = View.VISIBLE
                    }
                }
            }
        }

        // At this point no page has loaded, so the first syncActiveTab sees a null URL and
        // highlights nothing until onPageFinished.
        buildNavBar()
        // Registered before consent, so the offline bar can already appear while the privacy
        // dialog is open.
        registerNetworkMonitor()

        // 返回键：网页能 goBack 就退回上一页，否则退出 App
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

        // 已同意隐私则直接启动；否则先弹隐私弹窗，同意后再加载网页与申请权限
        if (hasAgreedPrivacy()) {
            // savedInstanceState is passed on so that a rotation after consent restores history
            // instead of reloading target_url.
            startApp(savedInstanceState)
        } else {
            showPrivacyDialog(savedInstanceState)
        }
    }

    /** 真正启动应用：加载网页（首次）+ 申请定位权限 */
    private fun startApp(savedInstanceState: Bundle?) {
        // A fresh start loads target_url, and so does a bundle that holds no WebView state (saved
        // while the privacy dialog showed). Otherwise the saved history and page are restored.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(getString(R.string.target_url))
        }
        requestLocationPermission()
    }

    /** 判断 origin 是否与 target_url 同源（scheme + host + port） */
    private fun isAppOrigin(origin: String?): Boolean {
        if (origin.isNullOrBlank()) return false
        val o = Uri.parse(origin)
        val t = Uri.parse(getString(R.string.target_url))
        val oHost = o.host ?: return false
        val tHost = t.host ?: return false
        return o.scheme.equals(t.scheme, ignoreCase = true) &&
            oHost.equals(tHost, ignoreCase = true) &&
            portOf(o) == portOf(t)
    }

    /**
     * An explicit port wins, otherwise the scheme's default is used. Two URIs with an unknown
     * scheme and no port both give -1 and therefore compare equal on port.
     */
    private fun portOf(u: Uri): Int = when {
        u.port != -1 -> u.port
        u.scheme.equals("https", ignoreCase = true) -> 443
        u.scheme.equals("http", ignoreCase = true) -> 80
        else -> -1
    }

    /**
     * A missing key counts as not agreed, so a fresh install or cleared app data shows the dialog.
     */
    private fun hasAgreedPrivacy(): Boolean =
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean(KEY_PRIVACY_AGREED, false)

    private fun markPrivacyAgreed() {
        // apply() writes to disk in the background, but the in-memory value changes at once, so
        // hasAgreedPrivacy returns true right away.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
            .putBoolean(KEY_PRIVACY_AGREED, true).apply()
    }

    /** 离线提示文案 */
    private fun offlineHint(): String =
        getString(R.string.offline_hint, getString(R.string.app_name))

    /** 隐私弹窗里“权限及用途”一行的内容，按配置启用的能力拼接。 */
    private fun permissionUsageText(): String {
        val sb = StringBuilder()
        sb.append(getString(R.string.privacy_perm_network)).append('\n')
        sb.append(getString(R.string.privacy_perm_network_state)).append('\n')
        // The value must equal "1" after trimming; anything else omits the location line.
        // requestLocationPermission uses the same test, so the text and the actual request stay
        // consistent.
        if (getString(R.string.needs_location).trim() == "1") {
            sb.append(getString(R.string.privacy_perm_location)).append('\n')
        }
        // The media line is always present and comes last, with no trailing newline.
        sb.append(getString(R.string.privacy_perm_media))
        return sb.toString()
    }

    /**
     * 启动时弹出隐私声明，写清应用信息、所需权限及用途。
     * 用户同意后才进入主流程并触发权限申请；拒绝则退出 App。
     */
    private fun showPrivacyDialog(savedInstanceState: Bundle?) {
        val density = resources.displayMetrics.density
        // 20dp in pixels. For example, density 3.0 gives 60px side padding and 30px top and bottom
        // padding for the body.
        val pad = (20 * density).toInt()

        // 正文（用 TextView 而非系统默认 message：可以更好控制行距，弹窗内容较长时可滚动）
        val body = TextView(this).apply {
            text = getString(R.string.privacy_body, getString(R.string.app_name), permissionUsageText())
            textSize = 14f                         // sp
            setLineSpacing(0f, 1.25f)              // 行距（倍数）
            setTextColor(android.graphics.Color.parseColor("#333333"))
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        // 长篇正文放进 ScrollView，小屏/横屏时不至于被截断
        val scroll = ScrollView(this).apply { addView(body) }

        // Each button gets a null listener so that it exists and can be fetched with getButton
        // once the dialog is shown.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.privacy_title)
            .setView(scroll)
            .setCancelable(false) // 必须明确点“同意/不同意”
            .setPositiveButton(R.string.privacy_positive, null)
            .setNegativeButton(R.string.privacy_negative, null)
            .setNeutralButton(R.string.privacy_view_full, null)
            .create()

        dialog.setCanceledOnTouchOutside(false)
        // show() must come first, because getButton only returns the buttons after the dialog has
        // been shown.
        dialog.show()

        // 事后重新绑定三个按钮的点击，避免点击后弹窗自动 dismiss 的默认行为。
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Consent is persisted before the app starts. The bundle captured in onCreate is
            // reused, so state saved before the dialog still applies.
            markPrivacyAgreed()
            dialog.dismiss()
            startApp(savedInstanceState)
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            // 不同意：退出应用（不保留后台任务）
            finishAffinity()
            System.exit(0)
        }

        // 完整隐私政策按钮：
        // - 没配链接时直接禁用；
        // - 配了就弹一个内嵌 WebView 承载，不强制用户离开当前页面。
        val viewFullBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        val policyUrl = getString(R.string.privacy_url)
        if (policyUrl.isBlank()) {
            viewFullBtn.isEnabled = false
        } else {
            viewFullBtn.setOnClickListener { showPrivacyFullText() }
        }
    }

    /** 点“完整隐私政策”：用内嵌的 WebView 显示在线隐私政策（无地址时不应被调用，由 showPrivacyDialog 控制）。 */
    private fun showPrivacyFullText() {
        val url = getString(R.string.privacy_url)
        // Repeats the blank check so a direct call without a configured URL does nothing.
        if (url.isBlank()) return

        // 纯展示场景，单开一个简单的 WebView 即可，
        // 避免影响主 webView 的状态（如当前页面的返回栈）。JS 关闭。
        val policyView = WebView(this).apply {
            settings.javaScriptEnabled = false
            webViewClient = WebViewClient() // 阻止跳出到外部浏览器，全在弹窗内容器内完成
            loadUrl(url)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.privacy_title)
            .setView(policyView)
            .setPositiveButton(R.string.privacy_close, null)
            .setOnDismissListener { policyView.destroy() }
            .show()
    }

    /** 用 strings.xml 中的 nav_tabs 动态生成底部导航按钮，格式 "名称|path;名称|path" */
    private fun buildNavBar() {
        // Example: "Home|#/home;Me|#/me" yields two tabs. Pieces like "A|b|c" or "|x" are dropped
        // because they lack exactly two non-blank parts.
        val raw = getString(R.string.nav_tabs)
        if (raw.isBlank()) {
            navBar.visibility = View.GONE
            return
        }
        val entries = raw.split(";").mapNotNull {
            val p = it.split("|")
            if (p.size == 2 && p[0].isNotBlank() && p[1].isNotBlank()) p else null
        }
        if (entries.isEmpty()) {
            navBar.visibility = View.GONE
            return
        }

        val heightPx = (56 * resources.displayMetrics.density).toInt()
        // The bar is sized to 56dp only when at least one valid tab exists; otherwise it stays
        // hidden.
        navBar.layoutParams.height = heightPx
        // Only the layout's children are cleared, not the two lists. buildNavBar is called only
        // from onCreate, so the lists start empty.
        navBar.removeAllViews()

        for ((name, path) in entries) {
            tabPaths.add(path)
            val tab = TextView(this).apply {
                text = name
                gravity = Gravity.CENTER
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.nav_inactive))
                // Zero width with weight 1 gives every tab an equal share of the bar.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                isClickable = true
                isFocusable = true
                setOnClickListener { onTabClicked(path) }
            }
            navBar.addView(tab)
            tabViews.add(tab)
        }

        syncActiveTab(webView.url)
    }

    private fun onTabClicked(path: String) {
        val base = getString(R.string.target_url).trimEnd('/')
        webView.loadUrl("$base/$path")
    }

    /** 根据当前 URL 包不包含 tab.path 来决定哪个按钮高亮，非精确匹配以兼容 "#/home" 这类 hash 路由 */
    private fun syncActiveTab(url: String?) {
        if (tabViews.isEmpty()) return
        val u = url ?: ""
        var activeIndex = -1
        for (i in tabPaths.indices) {
            // The leading "#" is dropped and a substring match is used, so the first matching tab
            // in configuration order wins. A short key such as "/" would match nearly every URL.
            val key = tabPaths[i].removePrefix("#")
            // Example: tabs "#/home" and "#/me" with URL ".../#/me". The key "/home" is not
            // contained, "/me" is, so index 1 becomes active.
            if (key.isNotBlank() && u.contains(key)) {
                activeIndex = i
                break
            }
        }
        // Every tab is repainted. When activeIndex stays -1, all tabs show as inactive and normal
        // weight.
        for (i in tabViews.indices) {
            val active = i == activeIndex
            tabViews[i].setTextColor(
                ContextCompat.getColor(
                    this,
                    if (active) R.color.nav_active else R.color.nav_inactive
                )
            )
            tabViews[i].setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    // ---- 网络状态 ----

    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // A device with no active network, or with no capabilities for it, counts as offline.
        // Beyond that, only the INTERNET capability is checked.
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun registerNetworkMonitor() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks do not arrive on the main thread, so all view changes are
                // posted to it.
                runOnUiThread {
                    offlineBar.visibility = View.GONE
                    // A reload happens only while the error box is showing, so a returning network
                    // never reloads a page that loaded fine.
                    if (errorBox.visibility == View.VISIBLE) {
                        errorBox.visibility = View.GONE
                        webView.visibility = View.VISIBLE
                        webView.reload()
                    }
                }
            }

            override fun onLost(network: Network) {
                // Losing the network only shows the bar; the current page is left untouched.
                runOnUiThread { offlineBar.visibility = View.VISIBLE }
            }
        }
        connectivityCallback = cb
        try {
            // If registration throws, the exception is swallowed and the field stays set, so
            // onDestroy still tries, guarded, to unregister it.
            cm.registerDefaultNetworkCallback(cb)
        } catch (_: Exception) {
            // 注册失败时忽略
        }
    }

    private fun showOfflinePage() {
        webView.visibility = View.GONE
        errorText.text = offlineHint()
        // Resets the button label, since the error box is shared between the offline and
        // load-failed cases.
        retryBtn.text = getString(R.string.retry)
        errorBox.visibility = View.VISIBLE
    }

    // ---- 定位权限 ----

    private fun requestLocationPermission() {
        if (getString(R.string.needs_location).trim() != "1") return
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Both permissions are requested only when neither is granted; holding either one skips
        // the request.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQ_LOCATION
            )
        }
    }

    // ---- 旋转/切后台状态恢复 ----

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView writes its history into the same bundle that onCreate later hands to
        // startApp for restoreState.
        webView.saveState(outState)
    }

    override fun onDestroy() {
        // Answering with null before teardown keeps a page's pending file input from waiting on a
        // destroyed activity.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        connectivityCallback?.let {
            try {
                (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        // The WebView is destroyed before super.onDestroy, after the callbacks that could still
        // touch it are released.
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val REQ_LOCATION = 1001
        /**
         * Renaming the file or the key makes hasAgreedPrivacy return false for every existing
         * install, which shows the dialog again.
         */
        private const val PREFS_NAME = "shell_privacy"
        private const val KEY_PRIVACY_AGREED = "privacy_agreed"
    }
}
