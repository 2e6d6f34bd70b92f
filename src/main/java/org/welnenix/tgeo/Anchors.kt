/*
 * Gathers fully qualified class names and method, field and key names in one place, grouped by
 * area: splash ads, upgrade prompts, personal page and tab bar, map widgets and tool lists. Each
 * const val is inlined where it is used. The arrays cannot be const, so they carry JvmField and
 * appear to Java as plain static fields.
 */
package org.welnenix.tgeo

/**
 * Names of target classes, methods, fields and keys.
 */
internal object Anchors {

    /**
     * Splash-ad SDK classes: the ad itself, its manager and its preloader.
     */
    const val TG_SPLASH = "com.qq.e.tg.splash.TGSplashAD"
    const val GDT_MANAGER = "com.qq.e.comm.managers.GDTADManager"
    const val TG_SPLASH_PRELOADER = "com.qq.e.tg.splash.TGSplashPreloader"

    /**
     * Personal page and its card manager. LOOK_RENDER and LOOK_ATTR name classes under the
     * poidetail package.
     */
    const val MINE_PAGE = "com.tencent.map.personalCenter.PersonalCenter"
    const val MINE_CARD_MANAGER = "com.tencent.map.personalCenter.hooks.useCardManager"
    const val M_SET_TAB_VIEWS = "setTabViews"
    const val M_UPDATE_STILL_WATCHING = "updateFromStillWatchingData"
    const val LOOK_RENDER = "com.tencent.map.kuiklyPoi.pages.poidetail.components.render.RenderPeopleStillWatchingKt"
    const val LOOK_ATTR = "com.tencent.map.kuiklyPoi.pages.poidetail.components.LookAndLook.RecommendationViewAttr"

    // ── Splash ────────────────────────────────────────────────────────────────

    const val SPLASH_REQUEST_TASK = "com.tencent.map.init.tasks.optional.SplashRequestTask"
    /**
     * M_PARSE_CARDS is a method name, not a class like its neighbours.
     */
    const val SPLASH_CHECK_TASK   = "com.tencent.map.init.tasks.optional.CheckAndDeleteSplashTask"
    const val M_PARSE_CARDS = "parseCardListResponse"

    /**
     * Remaining splash pieces are a manager init task, a decode task, two broadcast receivers and
     * the entity class.
     */
    const val SPLASH_MGR_TASK     = "com.tencent.map.launch.v2.task.t2.SplashManagerInitTask"
    const val M_IS_HOME_PAGE = "isHomePage"
    const val SPLASH_DECODE_TASK  = "com.tencent.map.init.tasks.DecodeSplashTask"
    const val SPLASH_BCAST_TIMER  = "com.tencent.map.ama.splash.SplashTimerBroadcastReceiver"
    const val SPLASH_BCAST_REQUEST = "com.tencent.map.ama.splash.SplashBroadcastReceiver"
    const val SPLASH_ENTITY       = "com.tencent.map.ama.splash.SplashEntity"

    // ── Upgrade ────────────────────────────────────────────────────────────────

    const val UPGRADE_INFO        = "com.tencent.map.ama.upgrade.AppUpgradeInfo"
    const val UPGRADE_TASK        = "com.tencent.map.init.tasks.UpgradeInitTask"
    const val UPGRADE_SLIDE_DIALOG = "com.tencent.map.ama.upgrade.slidedialog.SlideDialog"
    /**
     * M_ON_CLICK and M_SET_VISIBLE are method names, each listed after the dialog class it goes
     * with.
     */
    const val M_ON_CLICK = "onClick"
    const val UPGRADE_DIALOG      = "com.tencent.map.ama.upgrade.view.AppUpgradeDialog"
    const val M_SET_VISIBLE = "setVisible"

    // ── Tab bar ───────────────────────────────────────────────────────────────

    const val TAB_BAR_LIQUID = "com.tencent.map.ama.mainpage.frame.tab.LiquidTabBarGroup"
    const val TAB_BAR_LEGACY = "com.tencent.map.ama.mainpage.frame.tab.TabPageGroup"
    /**
     * CARD_TEMPLATES and CARD_LABELS are parallel arrays, so index i of one matches index i of the
     * other. Both must stay eight entries long and in the same order; for example, template 80 at
     * index 3 pairs with the fourth label.
     */
    @JvmField
    val CARD_TEMPLATES = intArrayOf(12, 41, 76, 80, 81, 82, 83, 84)
    @JvmField
    val CARD_LABELS = arrayOf("工具栏", "活动专区", "我的小程序", "订单", "积分中心", "个性化设置", "我的店铺", "我的车辆")

    /**
     * Method names only; the classes that own them are not named here.
     */
    const val M_GET_PAGE = "getPage"
    const val M_ON_CREATE_VIEW = "onCreateView"
    const val M_SET_CARD_DATA = "setCardData"
    const val M_UPDATE_ADDRESS = "updateAddressList"
    const val M_READ_FROM = "readFrom"

    // ── Map UI ──────────────────────────────────────────────────────────────────

    const val MAP_TOOLBAR = "com.tencent.map.api.view.ToolBar"
    const val MAP_BASE_VIEW = "com.tencent.map.api.view.MapBaseView"
    /**
     * Some widgets appear under two getter spellings, such as getShare and getShareView.
     */
    @JvmField
    val ICON_GETTERS = arrayOf(
        "getToolBar", "getSceneSwitch", "getCompass", "getZoomView", "getLocateBtn",
        "getScreenshotView", "getShare", "getShareView", "getDayNightView",
        "getCopyrightView", "getScale", "getScaleView",
    )
    @JvmField
    val ICON_RESHUFFLE = arrayOf(
        "showViews", "updateZoomStatus", "setToolBarElementVisible",
        "showZoomContral", "showZoomButton", "setCompassVisibility",
    )
    /**
     * Key strings are kept exactly as written, including the trailing underscore.
     */
    @JvmField
    val MAP_ENGINE_STYLE_KEYS = arrayOf(
        "map_icon_4.1", "map_icon_version", "map_icon_poi_8_7_",
    )
    const val F_TOOLS_CACHE = "cache_tools"
    const val HOME_FAV_COMP = "com.tencent.map.ama.newhome.component.HomeFavComponentImpl"
    const val HOME_FAV_VIEW = "com.tencent.map.ama.newhome.widget.HomePlaceView"

    // ── Tools ───────────────────────────────────────────────────────────────────

    const val TOOL_GROUP = "com.tencent.map.jce.MapTools.Group"
    const val TOOL_ITEM = "com.tencent.map.jce.MapTools.Tool"
    const val TOOL_RESP = "com.tencent.map.jce.MapTools.GetHomepageGroupToolsResponse"
    const val F_TOOLS = "tools"
    const val F_GROUPS = "groups"

    /**
     * Field names, paired with the F_TOOLS and F_GROUPS names above.
     */
    const val F_OPERATION = "operation"
    const val F_PREFER = "prefer"
    const val F_NAME = "name"
    const val F_TITLE = "title"
    const val F_SELECT = "select"
}
