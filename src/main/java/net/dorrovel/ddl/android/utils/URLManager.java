/*
 * Holds the server addresses the client calls, each a fixed path joined to a root. Field
 * initializers build them from a default root passed through host. The String constructor instead
 * rebuilds every URL_ field from the root it is given, and leaves the AGENT_ addresses and
 * SECRET_KEY as initialised. host lets one system property send all host-adjusted addresses to
 * another machine.
 */
package net.dorrovel.ddl.android.utils;

/**
 *           功能：URL管理
 */
public class URLManager {
    
    /**
     * Passed through host as each instance is created, so the property's value at that moment
     * decides it. The URL_ fields below are then built from this value.
     */
    public String URL_ROOT = host("http://docs.example/");
    
    /**
     * Static and not passed through host, so the system property leaves it unchanged, unlike the
     * per-user address from getSecretKeyUrl.
     */
    public static String SECRET_KEY = "https://auth.example/api/certificate";
    
    // 私钥地址
    public String getSecretKeyUrl(String loginId, String access_token){
        // Joins the arguments as given. loginId u1 and token t give the host-adjusted base
        // followed by u1/full?access_token=t.
        return host("https://auth.example/api/certificate/") + loginId + "/full?" + "access_token=" + access_token;
    }
    
    // 需要验证的尾缀
    public final static String CLIENT_ID = "ddltest";
    public final static String REDIRENT_URI = "system/login/"+"token";
    public final static String STATE = "syncclient";
    public final static String THEME = "embed_mobile";
    // 登录
    public String URL_LOGIN = URL_ROOT + "oauth/umt/access_token";
    // 登录
    public String URL_OAUTH_LOGIN = URL_ROOT + "system/login/embed";
    
    /**
     * Reads the instance field, so it follows the root given to the constructor. Root R gives R
     * plus system/login/embed?theme=embed_mobile.
     */
    public String getOAuthUrl() {
        return URL_OAUTH_LOGIN + "?theme=" + THEME;
    }
    // 登出
    public String URL_LOGOUT = URL_ROOT + "system/logout?embed=true";
    // 刷新token
    public String URL_REFRESH_TOKEN = URL_ROOT + "system/clientcode";
    // 注册Url
    public String URL_REGISTER = URL_ROOT + "system/regist";
    // 文档列表
    public String URL_PAGE = URL_ROOT + "api/tagItems";
    // 标签列表
    public String URL_TAGS = URL_ROOT + "api/tags";
    // 捆绑资源列表
    public String URL_BUNDLE_PAGES = URL_ROOT + "api/bundleItems";
    // 文档内容
    public String URL_PAGE_CONTENT = URL_ROOT +"mobile/page";
    // 评论列表
    public String URL_PAGE_COMMENTS = URL_ROOT + "api/pageComments";
    // 文档评论url
    public String URL_COMMENT = URL_ROOT + "api/submitComment";
    // 团队成员
    public String URL_TEAM_MEMBER = URL_ROOT + "api/pageRecommend/prepare";
    // 推送分享成员
    public String URL_PAGE_SHARE = URL_ROOT + "api/pageRecommend/add";
    // 删除文档
    public String URL_PAGE_DELE = URL_ROOT + "api/pageDelete";
    // 文档标记
    public String URL_PAGE_STARMARK = URL_ROOT + "api/editStarmark";
    // 复制文档时可选择的团队
    public String URL_COPY_TEMS = URL_ROOT + "api/pageCopy/teams";
    //  复制文档
    public String URL_PAGE_COPY = URL_ROOT + "api/pageCopy/copy";
    //  文档详细讯息
    public String URL_PAGE_INFO = URL_ROOT +"api/pageInfo";
    //  加载团队更新
    public String URL_TEAM_UPDATE = URL_ROOT + "api/teamUpdates";
    //  加载团队
    public String URL_TEAMS = URL_ROOT + "api/teams";
    //  搜索文档
    public String URL_SEARCH = URL_ROOT + "api/search";
    //  上传文档
    public String URL_UPLOAD = URL_ROOT +"api/upload";
    // 消息和动态讯息数量
    public String URL_NOTICE_COUNT = URL_ROOT + "api/myNoticeCount";
    // 消息
    public String URL_NOTICE_MESSAGE = URL_ROOT + "api/myMessages";
    // 动态
    public String URL_NOTICE_ATTENTION = URL_ROOT + "api/myFeeds";
    // 用户信息
    public String URL_USER_INFO = URL_ROOT + "api/userInfo";
    // 获取版本号
    public String URL_VERSION = URL_ROOT + "api/mobileVersion";
    
    public String URL_ROLL_MSG = URL_ROOT + "api/androidMessgePull";
    // 星标
    public String URL_MY_STARMARK = URL_ROOT + "api/myStarmark";
    // 文档版本验证
    public String URL_QUERY_VERSION = URL_ROOT + "api/queryfileversion";
    // 文件夹列表
    public String URL_FOLDER = URL_ROOT + "api/list";
    
    /*-------分享相关-----------*/
    // 生成分享
    public String URL_CREATE_SHARE = URL_ROOT + "api/shareResource";
    /**
     * These already carry a query string, so further parameters must be added with & rather than
     * ?.
     */
    public String URL_SHARE_LIST = URL_ROOT + "api/shareResource?func=list";
    public String URL_SHARE_DELETE = URL_ROOT + "api/shareResource?func=delete";
    
    // 资源操作接口
    public String URL_RESOURCE_OPER = URL_ROOT + "api/resourceOperate";
    
    // agent 相关地址
    public String AGENT_ROOT = host("http://miwifi.com:1982");
    /**
     * AGENT_ROOT has no trailing slash, so each of these paths starts with one. The String
     * constructor leaves all six unchanged.
     */
    public String AGENT_PRUMB = AGENT_ROOT + "/sayhello";
    public String AGENT_AUTH = AGENT_ROOT + "/auth";
    public String AGENT_UPLOAD = AGENT_ROOT + "/upload";
    public String AGENT_DOWNLOAD_PRE = AGENT_ROOT + "/pre_download";
    public String AGENT_DOWNLOAD = AGENT_ROOT + "/download";
    public String AGENT_LIST = AGENT_ROOT + "/download_state";
    
    /**
     * Leaves every address as the field initializers built it from the host-adjusted default root.
     */
    public URLManager() {
    }
    
    /**
     * With the system property "ddl.server" set (e.g. "http://127.0.0.1:8765"), the scheme, host
     * and port of url are replaced by it, so every address points at that machine.
     */
    public static String host(String url) {
        // Read on each call, so a property set after construction affects only addresses built
        // later.
        String server = System.getProperty("ddl.server");
        if (server == null) {
            return url;
        }
        int end = url.indexOf('/', url.indexOf("://") + 3);
        return server + (end < 0 ? "" : url.substring(end));
    }
    
    /**
     * Initializers run before this body, so each field is first built from the default root and
     * then overwritten. ROOT_URL is not passed through host. It must end with a slash, because the
     * paths have none at the front. A new URL_ field must be added here too, or it keeps the
     * default root.
     */
    public URLManager(String ROOT_URL) {
        URL_ROOT = ROOT_URL;
        URL_LOGIN = URL_ROOT + "oauth/umt/access_token";
        URL_OAUTH_LOGIN = URL_ROOT + "system/login/embed";
        URL_LOGOUT = URL_ROOT + "system/logout?embed=true";
        URL_REFRESH_TOKEN = URL_ROOT + "system/clientcode";
        URL_REGISTER = URL_ROOT + "system/regist";
        URL_PAGE = URL_ROOT + "api/tagItems";
        URL_TAGS = URL_ROOT + "api/tags";
        URL_BUNDLE_PAGES = URL_ROOT + "api/bundleItems";
        URL_PAGE_CONTENT = URL_ROOT +"mobile/page";
        URL_PAGE_COMMENTS = URL_ROOT + "api/pageComments";
        URL_COMMENT = URL_ROOT + "api/submitComment";
        URL_TEAM_MEMBER = URL_ROOT + "api/pageRecommend/prepare";
        URL_PAGE_SHARE = URL_ROOT + "api/pageRecommend/add";
        URL_PAGE_DELE = URL_ROOT + "api/pageDelete";
        URL_PAGE_STARMARK = URL_ROOT + "api/editStarmark";
        URL_COPY_TEMS = URL_ROOT + "api/pageCopy/teams";
        URL_PAGE_COPY = URL_ROOT + "api/pageCopy/copy";
        URL_PAGE_INFO = URL_ROOT +"api/pageInfo";
        URL_TEAM_UPDATE = URL_ROOT + "api/teamUpdates";
        URL_TEAMS = URL_ROOT + "api/teams";
        URL_SEARCH = URL_ROOT + "api/search";
        URL_UPLOAD = URL_ROOT +"api/upload";
        URL_NOTICE_COUNT = URL_ROOT + "api/myNoticeCount";
        URL_NOTICE_MESSAGE = URL_ROOT + "api/myMessages";
        URL_NOTICE_ATTENTION = URL_ROOT + "api/myFeeds";
        URL_VERSION = URL_ROOT + "api/mobileVersion";
        URL_USER_INFO = URL_ROOT + "api/userInfo";
        URL_ROLL_MSG = URL_ROOT + "api/androidMessgePull";
        URL_CREATE_SHARE = URL_ROOT + "api/shareResource";
        URL_SHARE_LIST = URL_ROOT + "api/shareResource?func=list";
        URL_SHARE_DELETE = URL_ROOT + "api/shareResource?func=delete";
        URL_MY_STARMARK = URL_ROOT + "api/myStarmark";
        URL_QUERY_VERSION = URL_ROOT + "api/queryfileversion";
        URL_FOLDER = URL_ROOT + "api/list";
        URL_RESOURCE_OPER = URL_ROOT + "api/resourceOperate";
    }
}
