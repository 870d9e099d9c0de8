/*
 * Holds the service addresses as mutable static strings: some are fixed when the class loads,
 * others stay null until an init method runs. initUrls picks one of three host sets by asking
 * OperatorUtils which operator applies. It then calls initApiUrls, which appends fixed script
 * names to the chosen CMS base. init derives the order addresses from downAuthUrl and
 * then runs initUrls, so readers should use these fields only after one of the two init methods
 * has been called.
 */
package unnamed;

import android.content.Context;

/**
 * 协议接口地址，在initUrls方法里初始化
 * 
 */
public class ApiUrls {
    /** web引用地址 */
    public static String TAB_CONTENT = "http://content.playhub.example/contentapi/tv/portal/index?";

    public static String devServerUrl = "http://10.38.164.188";

    public static String TABS = "http://content.playhub.example/contentapi/tv/tab/tab_list";

    /**
     * 专题列表
     */
    public static String specialTopicListUrl = "http://content.playhub.example/contentapi/tv/tab/special_topic_list";

    public static String SUBJECT = "http://content.playhub.example/contentapi/tv/subjectgamelist/index?";

    public static String CATEGORY_GAMES = "http://content.playhub.example/contentapi/tv/classgamelist/index?";

    public static String RANK_LIST = "http://content.playhub.example/contentapi/tv/rankgamelist/index?";

    /**
     * Stays null until initApiUrls sets it to cmsBaseUrl plus "portal.php".
     */
    public static String PORTAL_BANNERS = null;

    /** SIGN_URL在initUrls里设定 */
    public static String SIGN_URL = null;

    /** 升级接口， VERSION_UPGRADE_URL在initUrls里设定  */
    public static String VERSION_UPGRADE_URL = null;

    public static String REGISTER = null;

    /** 统计地址 */
    public static String statsUrl = "http://stats.playhub.example/log/?";

    /** cms */
    public static String cmsBaseUrl = null;

    /**
     * Each of these short addresses is null until initApiUrls builds it from cmsBaseUrl; for
     * example, GAME_DETAIL becomes cmsBaseUrl followed by "gameinfo.php".
     */
    public static String UPDATE_DOWNLOAD_COUNT = null;
    public static String rankGameListUrl = null;
    public static String GAME_DETAIL = null;
    public static String subjectGameListUrl = null;
    public static String featuredUrl = null;
    public static String GAME_LIST_URL = null;
    public static String gameNoticeInfoUrl = null;
    public static String RELATED_GAMES = null;
    public static String classGameListUrl = null;
    public static String testNetSpeedUrl = null;
    public static String networkInfoUrl = null;

    public static String VIP_INFO = "http://vip.partner-three.example:8080/MemberQuery/queryAction!memberVIP.do?";

    /** 计费接口 */
    public static String downAuthUrl = "https://billing.playhub.example";
    /**
     * Set only by init, which copies from downAuthUrl at that moment, so a later change
     * to downAuthUrl does not reach these two fields.
     */
    public static String orderCheckUrl = null;
    public static String placeOrderUrl = null;

    public static String BID = "704";

    public static String versionName = "1.0.0.0";

    public static void initUrls() {
        // The first OperatorUtils check is tested before the second, so if both report true the
        // first host set wins. Every branch assigns statsUrl, replacing the value it had when the
        // class loaded.
        if (OperatorUtils.isOperatorIdOne()) {
            cmsBaseUrl = "http://portal.operator-one.example/cms/interface/v5/tv/";
            UPDATE_DOWNLOAD_COUNT = "http://portal.operator-one.example/cms/interface/v5/updatedown.php";
            REGISTER = "http://portal.operator-one.example/migcoss/coss.htm";
            SIGN_URL = "http://portal.operator-one.example/cms/interface/v5/sign.php";
            VERSION_UPGRADE_URL = "http://upgrade.playhub.example/osscontrol/miupgrade.htm";
            statsUrl = "http://stats.playhub.example/log/?";
        } else if (OperatorUtils.isOperatorIdZero()) {
            cmsBaseUrl = "http://portal.operator-two.example/cms/interface/v5/tv/";
            UPDATE_DOWNLOAD_COUNT = "http://portal.operator-two.example/cms/interface/v5/updatedown.php";
            REGISTER = "http://cms.playhub.example/migcoss/coss.htm";
            SIGN_URL = "http://portal.operator-two.example/cms/interface/v5/sign.php";
            VERSION_UPGRADE_URL = "http://upgrade.operator-two.example/osscontrol/miupgrade.htm";
            statsUrl = "http://stats.operator-two.example/log/?";
        } else {
            cmsBaseUrl = "http://cms.playhub.example/cms/interface/v5/tv/";
            UPDATE_DOWNLOAD_COUNT = "http://cms.playhub.example/cms/interface/v5/updatedown.php";
            REGISTER = "http://static.playhub.example/migcoss/coss.htm";
            SIGN_URL = "http://cms.playhub.example/cms/interface/v5/sign.php";
            VERSION_UPGRADE_URL = "http://upgrade.playhub.example/osscontrol/miupgrade.htm";
            statsUrl = "http://stats.playhub.example/log/?";
        }
        // Must come after the branch, because the short addresses are built from the cmsBaseUrl
        // just chosen. Calling it earlier would prefix them with the previous base, or with "null"
        // on the first run.
        initApiUrls();
    }

    /**
     * 设置计费接口的地址
     */
    public static void init(Context context) {
        // These addresses come from downAuthUrl and not from the operator branch, so they are the
        // same for every operator.
        orderCheckUrl = downAuthUrl + "/downloadbilling/doOrderCheck.htm";
        placeOrderUrl = downAuthUrl + "/downloadbilling/doPlaceOrder.htm";
        // Running initUrls here lets one call set both the billing addresses and the
        // operator-specific addresses.
        initUrls();
    }

    /**
     * 设置接口短地址
     */
    private static void initApiUrls() {
        // Each address is plain string concatenation, so cmsBaseUrl must end with "/" for the
        // script name to form its own path segment; all three branch values do.
        rankGameListUrl = cmsBaseUrl + "rankgamelist.php";
        GAME_DETAIL = cmsBaseUrl + "gameinfo.php";
        subjectGameListUrl = cmsBaseUrl + "subjectgamelist.php";
        featuredUrl = cmsBaseUrl + "featured.php";
        GAME_LIST_URL = cmsBaseUrl + "mygameupdate.php";
        PORTAL_BANNERS = cmsBaseUrl + "portal.php";
        gameNoticeInfoUrl = cmsBaseUrl + "gamenoticeinfo.php";
        RELATED_GAMES = cmsBaseUrl + "guess.php";
        classGameListUrl = cmsBaseUrl + "classgamelist.php";
        testNetSpeedUrl = cmsBaseUrl + "testnetspeed.php";
        networkInfoUrl = cmsBaseUrl + "networkinfo.php";
    }

}
