/*
 * Hosts the shop's website in one WebView inside a native shell that has bottom navigation,
 * pull-to-refresh and a category bottom sheet. When there is no network it switches to a bundled
 * offline page served from app assets. onCreate wires the views, insets, asset loader, JavaScript
 * bridge, WebView settings and clients, then opens the launch URL or forwards the offline cart,
 * and schedules catalog sync work. openUrl and showOffline share currentUrl, offlineMode and
 * connectionState, and offlineMode decides whether refresh, the back button and the cart tab act
 * on the offline page or on the site. sendCart turns the cart saved in shared preferences into a
 * query string and loads it on the site.
 */
package ru.evrorel.app

import app.web.ActionClickListener
import app.web.ActivityAction
import app.web.ActivityTask
import app.web.BackPressHandler
import app.web.DownloadListenerImpl
import app.web.MainActivityCallbacks
import app.web.MainWebViewClient
import app.web.OfflineBridge
import app.web.OfflineUtils
import app.web.SearchEditorListener
import app.web.SlugClickListener
import app.web.WebViewChromeClient

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewAssetLoader
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Its views and state are public fields because the web clients, listeners and bridge objects
 * below are each constructed with this activity.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Static constants and host checks; resumed lives here too, so it is shared by every instance
     * rather than held per activity.
     */
    companion object {
        /**
         * Ends with a slash so paths are appended by plain concatenation, e.g. HOME_URL +
         * "index.php?route=account/account".
         */
        const val HOME_URL = "https://evrorel.ru/"
        /**
         * Intent action that makes onCreate and onNewIntent call sendCart instead of opening a
         * URL.
         */
        const val ACTION_SEND_CART = "ru.evrorel.app.SEND_CART"

        /** Хосты VK ID */
        @JvmField
        val VK_HOSTS = setOf(
            "id.vk.com", "id.vk.ru"
        )

        /**
         * Label-to-slug pairs, shown in this order by showCategoryMenu; each slug is relative and
         * ends with a slash.
         */
        val CATALOG_CATEGORIES = listOf(
            "Ткани и сетки" to "tkani-dlya-poshiva-ryukzakov-i-sumok/",
            "Стропы и окантовка" to "lenti/",
            "Велкро и резинка" to "lipuchka-i-lenti/",
            "Молния и бегунки" to "molniya-i-begunki-dlya-poshiva/",
            "Фурнитура" to "furnitura-dlya-poshiva-ryukzakov/",
            "Шнур" to "shnury-i-shok-kord/",
            "Нитки" to "nitki-dlja-shitja/",
            "Разное" to "rashodniki/",
            "Закладки" to "wishlist/",
        )

        /** Хосты внешних сервисов (мессенджеры, платежи, магазины приложений) */
        val EXTERNAL_HOSTS = setOf(
            "t.me", "telegram.me",
            "wa.me", "api.whatsapp.com", "whatsapp.com",
            "vk.com", "m.vk.com", "vk.ru", "max.ru", "web.max.ru",
            "qr.nspk.ru", "sub.nspk.ru",
            "youtube.com", "www.youtube.com", "youtu.be",
            "play.google.com", "apps.rustore.ru", "rustore.ru"
        )

        /** Хосты OAuth — не считаются внешними */
        val OAUTH_HOSTS = setOf(
            "id.vk.com", "oauth.vk.com", "id.vk.ru", "oauth.vk.ru",
            "login.vk.com", "login.vk.ru",
            "oauth.yandex.ru", "passport.yandex.ru", "sso.passport.yandex.ru"
        )

        /**
         * Matches exact hosts or their subdomains after lowercasing; a missing host is never
         * external.
         */
        @JvmStatic
        fun isExternalHost(uri: Uri): Boolean {
            val host = uri.host?.lowercase() ?: return false
            // OAuth hosts are checked first because several of them would otherwise match by
            // suffix, e.g. "oauth.vk.com" ends with ".vk.com".
            if (host in OAUTH_HOSTS) return false
            // The leading dot in the suffix test means "m.youtube.com" matches while
            // "notyoutube.com" does not.
            return EXTERNAL_HOSTS.any { it == host || host.endsWith(".$it") }
        }

        /**
         * Same exact-or-subdomain rule as isExternalHost, so a host that only ends in the same
         * letters without a dot before them fails.
         */
        fun isEvrorelHost(uri: Uri): Boolean {
            val host = uri.host?.lowercase() ?: return false
            return host == "evrorel.ru" || host.endsWith(".evrorel.ru")
        }

        /** Выбор пункта навбара по URL */
        @JvmStatic
        fun selectNavItemFor(activity: MainActivity, url: String?) {
            // A null URL leaves the current selection untouched.
            if (url == null) return
            // The first matching branch wins. The offline asset page is tested first so its URL is
            // never classified by the substring rules. Cart comes before account, so a URL
            // containing both "checkout" and "login" selects the cart.
            val itemId: Int = when {
                url.startsWith("https://appassets.androidplatform.net/assets/offline/index.html") ->
                    if (url.endsWith("#cart")) R.id.nav_cart else R.id.nav_catalog
                url.contains("checkout") || url.contains("simplecheckout")
                        || url.contains("/cart") -> R.id.nav_cart
                url.contains("evrorel.ru/account") || url.contains("my_account")
                        || url.contains("account/") || url.contains("route=account")
                        || url.contains("simpleregister") || url.contains("login")
                        || url.contains("/order/") -> R.id.nav_account
                url.trimEnd('/') == HOME_URL.trimEnd('/')
                        || url == "https://evrorel.ru/index.php?route=common/home" -> R.id.nav_home
                else -> R.id.nav_catalog  // дефолт — список, а не home
            }
            // navUpdating is raised around the assignment because setting selectedItemId invokes
            // the item-selected listener during the call. The flag makes that listener return
            // early instead of opening the item's URL again.
            if (activity.nav.selectedItemId != itemId) {
                activity.navUpdating = true
                activity.nav.selectedItemId = itemId
                activity.navUpdating = false
            }
        }

        /** true когда Activity видна (onResume → onPause). Используем из background-потоков. */
        @JvmField
        @Volatile
        var resumed: Boolean = false
    }

    /**
     * Bound in onCreate right after setContentView; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var web: WebView
    lateinit var swipe: SwipeRefreshLayout
    lateinit var progressIndicator: LinearProgressIndicator
    lateinit var offline: View
    lateinit var nav: BottomNavigationView

    @JvmField
    var uploadCallback: ValueCallback<Array<Uri>>? = null
    @JvmField
    var pageError = false
    // Флаг: true пока обновляем nav программно (избегаем рекурсии)
    var navUpdating = false
    // true когда показываем offline/index.html вместо сайта
    @JvmField
    @Volatile
    var offlineMode = false

    /**
     * Serves /assets/ from the APK assets and /data/ from filesDir/offline under the appassets
     * host that the offline page URLs use.
     */
    lateinit var resourceRouter: WebViewAssetLoader
    /**
     * Last site URL requested. openUrl sets it only when the network check passes, and showOffline
     * sets it only for non-asset URLs, so it keeps the site page to return to after offline mode.
     */
    @JvmField
    var currentUrl: String = HOME_URL
    /**
     * Written only by showOffline in this class, from the active network's capabilities.
     */
    @JvmField
    var connectionState: String = "online"   // "online" | "limited" | "none"
    @JvmField
    var startPending: Boolean = true
    /**
     * Delayed ActivityTask posts go through this handler, and onDestroy clears all of them;
     * backgroundExecutor below runs connectivity checks off the main thread and is shut down in
     * onDestroy.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    // Постоянный бэкграунд-поток — не создаём новый каждый раз
    @JvmField
    val backgroundExecutor = Executors.newSingleThreadExecutor()

    /**
     * Registered as field initializers because activity result launchers must be registered before
     * the activity reaches STARTED.
     */
    @JvmField
    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* результат нам не важен */ }

    /**
     * GetMultipleContents hands the chosen content Uris to a MainActivityCallbacks bound to this
     * activity.
     */
    val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents(), MainActivityCallbacks(this))

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Edge-to-Edge: отрисовка под системными барами.
        // Обрабатываем insets вручную чтобы тулбар не заезжал под статус-бар.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false      // белая иконка статус-бара
        windowInsetsController.isAppearanceLightNavigationBars = true   // тёмная иконка навбара (системной)

        // Every listener set up below captures these views, so binding has to come first.
        web                = findViewById(R.id.webView)
        swipe              = findViewById(R.id.swipeRefreshLayout)
        progressIndicator  = findViewById(R.id.progressIndicator)
        offline            = findViewById(R.id.offlineView)
        nav                = findViewById(R.id.bottomNav)

        // Применяем insets: тулбар получает отступ сверху под статус-бар
        val appBar = findViewById<View>(R.id.appBar)
        // Pads the app bar by the status bar height and returns CONSUMED so the app bar's children
        // do not apply the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(appBar) { v, windowInsets ->
            val statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            v.updatePadding(top = statusBarInsets.top)
            WindowInsetsCompat.CONSUMED
        }
        // Системные бары и клавиатура: отступы контента и скрытие навбара
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), MainActivityCallbacks(this))

        // Раздача assets и offline-папки через appassets.androidplatform.net
        resourceRouter = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/data/", WebViewAssetLoader.InternalStoragePathHandler(
                this, File(filesDir, "offline").also { it.mkdirs() }))
            .build()

        // Мост offline → нативный код: window.BZ
        web.addJavascriptInterface(OfflineBridge(this), "BZ")

        // Session cookies are accepted for this WebView and written to disk in onPause.
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(web, true)

        // With multiple windows supported, window.open calls go to the chrome client's
        // onCreateWindow instead of replacing the current page.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            @Suppress("DEPRECATION")
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            mediaPlaybackRequiresUserGesture = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            // MIXED_CONTENT_COMPATIBILITY_MODE: пассивные HTTP-ресурсы в HTTPS грузятся,
            // активные mixed (скрипты/iframe HTTP в HTTPS) блокируются.
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Запрет file: внутри WebView (защита от загрузки локальных файлов через file://)
            allowFileAccess = false
            // Версия приложения в UA
            userAgentString = "${userAgentString} EvroRelApp/1.0.5"
        }

        // Page loading is handled by MainWebViewClient in mode 0, and the chrome client gets this
        // activity.
        web.webViewClient = MainWebViewClient(this, 0)
        web.webChromeClient = WebViewChromeClient(this)

        // Downloads started by the page are handed to DownloadListenerImpl.
        web.setDownloadListener(DownloadListenerImpl(this))

        swipe.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.bz_text_secondary)
        )
        // Тянуть вниз можно только когда WebView прокручен в самый верх
        swipe.setOnChildScrollUpCallback { _, _ ->
            web.scrollY > 0 || web.canScrollVertically(-1)
        }
        // Во время загрузки просто гасим спиннер, не грузим заново
        swipe.setOnRefreshListener {
            // While a page is loading, a pull only cancels the spinner. Both other branches reload
            // currentUrl through openUrl, which shows the offline page again if the network check
            // still fails.
            if (progressIndicator.visibility == View.VISIBLE) {
                swipe.isRefreshing = false
            } else if (offlineMode) {
                // В оффлайн-режиме сначала пробуем онлайн — вдруг вернулась сеть
                currentUrl.let { openUrl(it) }
            } else {
                openUrl(currentUrl)
            }
        }

        // Both buttons share ActionClickListener and differ only by the mode argument.
        findViewById<View>(R.id.reloadBtn).setOnClickListener(ActionClickListener(this, 0))
        findViewById<View>(R.id.callBtn).setOnClickListener(ActionClickListener(this, 1))
        // Retrying goes through openUrl, so with no network it ends in showOffline. Since
        // offlineMode is already true there, that only switches the offline tab.
        findViewById<MaterialButton>(R.id.offlineRetryBtn).setOnClickListener {
            openUrl(currentUrl)
        }
        // In offline mode this calls showOffline(HOME_URL). HOME_URL has neither "/cart" nor
        // "checkout", so the page gets BZ_tab('list') and currentUrl becomes HOME_URL.
        findViewById<MaterialButton>(R.id.offlineBackBtn).setOnClickListener {
            if (offlineMode) {
                // Из offline → home в оффлайн-меню
                showOffline(HOME_URL)
            } else {
                web.goBack()
            }
        }

        // Returning true marks the item selected, and returning false rejects the selection.
        // During programmatic updates the item is accepted without navigating.
        nav.setOnItemSelectedListener { item: MenuItem ->
            if (navUpdating) return@setOnItemSelectedListener true
            when (item.itemId) {
                R.id.nav_home    -> { openUrl(HOME_URL); true }
                R.id.nav_catalog -> { showCategoryMenu(); true }
                // selectNavItemFor maps this URL back to the account item through its
                // "route=account" substring.
                R.id.nav_account -> { openUrl("${HOME_URL}index.php?route=account/account"); true }
                // Offline, the cart is the asset page's #cart section, which selectNavItemFor maps
                // back to the cart item.
                R.id.nav_cart    -> {
                    if (offlineMode) {
                        openUrl("https://appassets.androidplatform.net/assets/offline/index.html#cart")
                    } else {
                        openUrl("${HOME_URL}index.php?route=checkout/simplecheckout")
                    }
                    true
                }
                else -> false
            }
        }

        // Категорию тоже перехватываем: BottomNav показывает "активный экран", а не "последнее нажатие"
        nav.setOnItemReselectedListener { item: MenuItem ->
            when (item.itemId) {
                // The selected listener does not fire when the active item is tapped again, so the
                // sheet is reopened here.
                R.id.nav_catalog -> showCategoryMenu()
                else -> { /* остальные пункты обрабатываются в setOnItemSelectedListener */ }
            }
        }

        // Обработка кнопки/жеста «назад»
        onBackPressedDispatcher.addCallback(this, BackPressHandler(this))

        // restoreState runs only when a bundle exists and returns null when it restored nothing. A
        // fresh start or a failed restore opens the intent instead.
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
            when {
                // The cart action wins over any intent data. Other link hosts fall back to
                // HOME_URL, so a link to a foreign site opens the home page.
                intent?.action == ACTION_SEND_CART -> sendCart()
                else -> openUrl(intent?.data?.toString()?.let {
                    // Входящий intent filter для evrorel.ru → открываем напрямую
                    val uri = Uri.parse(it)
                    // Only evrorel.ru links from the launching intent are opened; any other link
                    // opens HOME_URL.
                    if (isEvrorelHost(uri)) it else HOME_URL
                } ?: HOME_URL)
            }
        }

        // WorkManager: планируем периодическую синхронизацию каталога
        // Every 12 hours; KEEP чтобы не пересоздавать существующую задачу
        val periodic = PeriodicWorkRequestBuilder<SyncWorker>(12, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // The unique name plus KEEP means each onCreate leaves an existing 12-hour schedule as it
        // is, and runs need a connected network.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "sync",
            ExistingPeriodicWorkPolicy.KEEP,   // не пересоздавать если уже запланирован
            periodic
        )
        // offline/catalog.json отсутствует или старше 2ч —
        // сразу скачать каталог в фоне.
        // Одноразовый sync — тоже защищаем от дублирования через uniqueWork.
        val offlineDir = File(filesDir, "offline")
        // mkdirs is harmless when the folder already exists; the asset loader above creates the
        // same folder.
        offlineDir.mkdirs()
        val catalogFile = File(offlineDir, "catalog.json")
        // The threshold is 2 h = 7,200,000 ms. A catalog modified 3 h ago (10,800,000 ms) or a
        // missing file enqueues a sync. Under KEEP, a pending "sync-now" makes this request a
        // no-op.
        if (!catalogFile.isFile || System.currentTimeMillis() - catalogFile.lastModified() > 2L * 60 * 60 * 1000) {
            val oneTime = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            WorkManager.getInstance(this).enqueueUniqueWork(
                "sync-now",
                ExistingWorkPolicy.KEEP,
                oneTime
            )
        }
    }

    /**
     * Checks only the INTERNET capability of the active network, not whether it was validated. No
     * active network gives false.
     */
    fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Hides the native offline view, then either falls back to showOffline or records and loads
     * the URL. Every successful call posts a new ActivityTask (mode 2) for 12 s later, and earlier
     * posts are not removed here.
     */
    fun openUrl(url: String) {
        offline.visibility = View.GONE
        if (!isNetworkAvailable()) {
            // Нет сети — показываем офлайн-страницу
            showOffline(url)
            return
        }
        currentUrl = url
        web.loadUrl(url)
        mainHandler.postDelayed(ActivityTask(this, url, 2), 12_000L)
    }

    /**
     * Any exception, such as an unparsable intent URI or no app for a view or mailto intent, ends
     * in the toast at the bottom.
     */
    fun openExternal(uri: Uri) {
        try {
            if (uri.scheme == "intent") {
                // Adding BROWSABLE and clearing component and selector means the parsed intent can
                // only reach browsable intent filters, not an explicit component.
                val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // Нет такого приложения — открываем fallback-ссылку или RuStore
                    val fallback = intent.getStringExtra("browser_fallback_url")
                    // The fallback URL is loaded inside the WebView. Without it, an app-store page
                    // built from the intent's package is opened, and with neither, nothing
                    // happens.
                    if (fallback != null) {
                        web.loadUrl(fallback)
                    } else {
                        val pkg = intent.`package`
                        if (pkg != null) {
                            startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://apps.rustore.ru/app/$pkg")))
                        }
                    }
                }
            } else {
                // mailto links use SENDTO so that only mail apps handle them.
                val action = if (uri.scheme == "mailto") Intent.ACTION_SENDTO else Intent.ACTION_VIEW
                startActivity(Intent(action, uri))
            }
        } catch (_: Exception) {
            Toast.makeText(this, R.string.error_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    fun reload() {
        // Offline, the WebView shows the asset page, so the remembered site URL is used instead.
        // Null, blank or about: URLs become HOME_URL, e.g. "about:blank" gives HOME_URL.
        val next = if (offlineMode) currentUrl else web.url
        val target = next?.takeIf { !it.isBlank() && !it.startsWith("about:") } ?: HOME_URL
        openUrl(target)
    }

    /** Проверяет связь из офлайн-режима — только если Activity на экране */
    fun reloadIfResumed() {
        // Checked again on the background thread, because offlineMode can change between the hops;
        // the check (ActivityAction mode 1) posts its result to the main thread, where the WebView
        // is touched.
        if (!offlineMode || !resumed || isDestroyed) return
        backgroundExecutor.execute {
            if (!offlineMode) return@execute
            // ActivityAction mode 1 runs synchronously here on the executor thread.
            ActivityAction(this, 1).run()
        }
    }

    /**
     * Needs the main thread because it touches the WebView and views.
     */
    fun sendCart() {
        // Быстрый путь: нет товаров в offline-корзине — нечего пересылать
        if (OfflineUtils.getCartItemCount(this) == 0) {
            // With an empty offline cart it leaves offline mode and reopens the remembered site
            // page, or HOME_URL if the remembered URL is an asset page.
            offlineMode = false
            val target = currentUrl.takeIf { !it.startsWith("https://appassets") } ?: HOME_URL
            openUrl(target)
            return
        }
        // Есть товары — нужна сеть, иначе показываем офлайн-корзину
        if (!isNetworkAvailable()) { showOffline("${HOME_URL}cart"); return }
        offlineMode = false

        // The cart is a JSON object mapping keys to quantities. Missing or malformed data gives an
        // empty object.
        val obj = try {
            val prefs = getSharedPreferences("offline", MODE_PRIVATE)
            JSONObject(prefs.getString("cart", "{}") ?: "{}")
        } catch (_: Exception) { JSONObject() }
        // Keeps only positive quantities, in the object's key iteration order, e.g.
        // {"12":2,"34":0,"56":1} gives "12:2,56:1".
        val cartParam = obj.keys().asSequence()
            .mapNotNull { key -> obj.optInt(key, 0).takeIf { it > 0 }?.let { qty -> "$key:$qty" } }
            .toList()
            .joinToString(",")

        val url = "https://evrorel.ru/app/cart?add=$cartParam"
        // The extra header is sent with this one request only.
        web.loadUrl(url, mapOf("X-EvroRel-App" to "1"))
        // The delayed task gets the site cart URL rather than the add URL.
        mainHandler.postDelayed(ActivityTask(this, "https://evrorel.ru/cart", 2), 12_000L)
    }

    /** Меню категорий — открывается по кнопке Каталог в нижнем навбаре */
    fun showCategoryMenu() {
        val tv = TypedValue()
        // Uses the theme's bottom-sheet theme attribute when defined, otherwise the app's fixed
        // overlay style.
        val themeId = if (theme.resolveAttribute(R.attr.bzBottomSheetTheme, tv, true)) tv.resourceId
                      else R.style.ThemeOverlay_EvroRel_BottomSheet
        // A new dialog and row set are built on each call; nothing is cached between openings.
        val dialog = BottomSheetDialog(this, themeId)
        val sheetView = layoutInflater.inflate(R.layout.bottom_sheet_categories, null)

        sheetView.findViewById<EditText>(R.id.searchInput).setOnEditorActionListener(
            SearchEditorListener(dialog, this)
        )

        val catList = sheetView.findViewById<LinearLayout>(R.id.categoryList)
        // 20 dp converted to pixels, e.g. 40 px at density 2.0; rows get a minimum of 52 dp, 104
        // px at the same density.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val rippleBg = TypedValue()
        // Resolves the theme's selectable background so rows show touch feedback.
        theme.resolveAttribute(android.R.attr.selectableItemBackground, rippleBg, true)

        for ((name, slug) in CATALOG_CATEGORIES) {
            val item = TextView(this).apply {
                text = name
                textSize = 17f
                setTextColor(ContextCompat.getColor(context, R.color.bz_text_primary))
                if (slug == "wishlist/") setTypeface(typeface, Typeface.NORMAL)
                gravity = Gravity.CENTER_VERTICAL
                minHeight = (52 * this@MainActivity.resources.displayMetrics.density).toInt()
                setPadding(pad, 0, pad, 0)
                setBackgroundResource(rippleBg.resourceId)
                // Each row gets its own listener carrying the dialog, this activity and its slug.
                setOnClickListener(SlugClickListener(dialog, this@MainActivity, slug))
            }
            catList.addView(item, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        dialog.setContentView(sheetView)
        dialog.show()
    }

    /** Показывает офлайн-страницу и обновляет состояние сети */
    fun showOffline(url: String) {
        // The offline UI here is the web page loaded below, not the native offline view, so that
        // view stays hidden.
        offline.visibility = View.GONE
        swipe.isRefreshing = false
        // Asset URLs are not stored, so currentUrl keeps the last site page.
        if (!url.startsWith("https://appassets")) currentUrl = url

        // Определяем состояние сети: полное отсутствие vs лимитированное
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // "limited" means the active network still reports internet capability; no active network,
        // e.g. airplane mode, gives "none".
        connectionState = when {
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> "limited"
            else -> "none"
        }

        // Если уже в оффлайн-режиме — только переключаем вкладку через BZ_tab(),
        // не трогаем WebView (избегаем лишней перезагрузки и мигания экрана).
        val hash = when {
            "/cart" in url || "checkout" in url -> "#cart"
            else -> ""
        }

        if (offlineMode) {
            // BZ_tab is a function of the loaded offline page, called with 'cart' or 'list'.
            web.evaluateJavascript("BZ_tab('${if (hash == "") "list" else "cart"}')", null)
            return
        }

        // Set before loading so the next showOffline call takes the tab-switch path above.
        offlineMode = true
        web.loadUrl("https://appassets.androidplatform.net/assets/offline/index.html$hash")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView back/forward list, which onCreate restores with restoreState.
        web.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        // Set before reloadIfResumed because that method returns early while resumed is false.
        resumed = true
        // Снимаем уведомление 7001
        NotificationManagerCompat.from(this).cancel(7001)
        // Starts a connectivity check only when offline mode is on.
        reloadIfResumed()
    }

    override fun onPause() {
        super.onPause()
        // Cleared first so background checks stop treating the activity as visible.
        resumed = false
        // Корзина не пустая — планируем фоновую задачу
        if (OfflineUtils.getCartItemCount(this) > 0) {
            // Watch work is scheduled only when the offline cart holds items.
            OfflineUtils.scheduleWatchWork(this)
        }
        // Гарантируем что cookies сессии записаны на диск перед уходом Activity в background
        CookieManager.getInstance().flush()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Отложенные проверки связи этой Activity больше не нужны, её поток закрываем
        mainHandler.removeCallbacksAndMessages(null)
        backgroundExecutor.shutdown()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Отправка офлайн-корзины или deep link на evrorel.ru
        if (intent.action == ACTION_SEND_CART) {
            // The cart action takes priority over any link data.
            sendCart()
            return
        }
        // Unlike onCreate, links to other hosts are ignored here rather than replaced by HOME_URL,
        // so the current page stays.
        intent.data?.let { uri ->
            if (isEvrorelHost(uri)) openUrl(uri.toString())
        }
    }

}
