/*
 * Holds the service addresses as mutable static strings: some are fixed when the class loads,
 * others stay null until an init method runs. initUrls picks one of three host sets by asking
 * OperatorUtils which operator applies. It then calls initApiUrls, which appends fixed script
 * names to the chosen CMS base. initBillingUrls derives the order addresses from downAuthUrl and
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
    public static String portalIndexUrl = "http://content.playhub.example/contentapi/tv/portal/index?";

    public static String devServerUrl = "http://10.38.164.188";

    public static String tabListUrl = "http://content.playhub.example/contentapi/tv/tab/tab_list";

    /**
     * 专题列表
     */
    public static String specialTopicListUrl = "http://content.playhub.example/contentapi/tv/tab/special_topic_list";

    public static String subjectGameListIndexUrl = "http://content.playhub.example/contentapi/tv/subjectgamelist/index?";

    public static String classGameListIndexUrl = "http://content.playhub.example/contentapi/tv/classgamelist/index?";

    public static String rankGameListIndexUrl = "http://content.playhub.example/contentapi/tv/rankgamelist/index?";

    /**
     * Stays null until initApiUrls sets it to cmsBaseUrl plus "portal.php".
     */
    public static String portalUrl = null;

    /** signUrl在initUrls里设定 */
    public static String signUrl = null;

    /** 升级接口， upgradeUrl在initUrls里设定  */
    public static String upgradeUrl = null;

    public static String migcossUrl = null;

    /** 统计地址 */
    public static String statsUrl = "http://stats.playhub.example/log/?";

    /** cms */
    public static String cmsBaseUrl = null;

    /**
     * Each of these short addresses is null until initApiUrls builds it from cmsBaseUrl; for
     * example, gameInfoUrl becomes cmsBaseUrl followed by "gameinfo.php".
     */
    public static String updateDownUrl = null;
    public static String rankGameListUrl = null;
    public static String gameInfoUrl = null;
    public static String subjectGameListUrl = null;
    public static String featuredUrl = null;
    public static String myGameUpdateUrl = null;
    public static String gameNoticeInfoUrl = null;
    public static String guessUrl = null;
    public static String classGameListUrl = null;
    public static String testNetSpeedUrl = null;
    public static String networkInfoUrl = null;

    public static String vipQueryUrl = "http://vip.partner-three.example:8080/MemberQuery/queryAction!memberVIP.do?";

    /** 计费接口 */
    public static String downAuthUrl = "https://billing.playhub.example";
    /**
     * Set only by initBillingUrls, which copies from downAuthUrl at that moment, so a later change
     * to downAuthUrl does not reach these two fields.
     */
    public static String orderCheckUrl = null;
    public static String placeOrderUrl = null;

    public static String appId = "704";

    public static String versionName = "1.0.0.0";

    public static void initUrls() {
        // The first OperatorUtils check is tested before the second, so if both report true the
        // first host set wins. Every branch assigns statsUrl, replacing the value it had when the
        // class loaded.
        if (OperatorUtils.isOperatorIdOne()) {
            cmsBaseUrl = "http://portal.operator-one.example/cms/interface/v5/tv/";
            updateDownUrl = "http://portal.operator-one.example/cms/interface/v5/updatedown.php";
            migcossUrl = "http://portal.operator-one.example/migcoss/coss.htm";
            signUrl = "http://portal.operator-one.example/cms/interface/v5/sign.php";
            upgradeUrl = "http://upgrade.playhub.example/osscontrol/miupgrade.htm";
            statsUrl = "http://stats.playhub.example/log/?";
        } else if (OperatorUtils.isOperatorIdZero()) {
            cmsBaseUrl = "http://portal.operator-two.example/cms/interface/v5/tv/";
            updateDownUrl = "http://portal.operator-two.example/cms/interface/v5/updatedown.php";
            migcossUrl = "http://cms.playhub.example/migcoss/coss.htm";
            signUrl = "http://portal.operator-two.example/cms/interface/v5/sign.php";
            upgradeUrl = "http://upgrade.operator-two.example/osscontrol/miupgrade.htm";
            statsUrl = "http://stats.operator-two.example/log/?";
        } else {
            cmsBaseUrl = "http://cms.playhub.example/cms/interface/v5/tv/";
            updateDownUrl = "http://cms.playhub.example/cms/interface/v5/updatedown.php";
            migcossUrl = "http://static.playhub.example/migcoss/coss.htm";
            signUrl = "http://cms.playhub.example/cms/interface/v5/sign.php";
            upgradeUrl = "http://upgrade.playhub.example/osscontrol/miupgrade.htm";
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
    public static void initBillingUrls(Context context) {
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
        gameInfoUrl = cmsBaseUrl + "gameinfo.php";
        subjectGameListUrl = cmsBaseUrl + "subjectgamelist.php";
        featuredUrl = cmsBaseUrl + "featured.php";
        myGameUpdateUrl = cmsBaseUrl + "mygameupdate.php";
        portalUrl = cmsBaseUrl + "portal.php";
        gameNoticeInfoUrl = cmsBaseUrl + "gamenoticeinfo.php";
        guessUrl = cmsBaseUrl + "guess.php";
        classGameListUrl = cmsBaseUrl + "classgamelist.php";
        testNetSpeedUrl = cmsBaseUrl + "testnetspeed.php";
        networkInfoUrl = cmsBaseUrl + "networkinfo.php";
    }

}
