/*
 * Points the endpoint URL fields inherited from URLManager at a given host by rebuilding each one
 * from that host in the constructor.
 */
package net.dorrovel.ddl.android.beta;

import net.dorrovel.ddl.android.utils.URLManager;

public class URLBetaManager extends URLManager {
	/**
	 * Paths are appended with no separator, so the host must end with a slash: a host of "x/"
	 * gives "x/api/pan/tags".
	 */
	public URLBetaManager(String host) {
		// Set first because every later value is built from it.
		URL_ROOT = host;

		URL_PAGE 				= URL_ROOT + "api/pan/tagItems";
		URL_TAGS				= URL_ROOT + "api/pan/tags";
		URL_BUNDLE_PAGES 		= URL_ROOT + "api/pan/bundleItems";
		// Page content uses the mobile/pan prefix, while the other endpoints are under api/.
		URL_PAGE_CONTENT 		= URL_ROOT + "mobile/pan/page";

		URL_PAGE_COMMENTS 		= URL_ROOT + "api/pan/pageComments";
		URL_COMMENT 			= URL_ROOT + "api/pan/submitComment";

		URL_TEAM_MEMBER 		= URL_ROOT + "api/pan/pageRecommend/prepare";
		URL_PAGE_SHARE 			= URL_ROOT + "api/pan/pageRecommend/add";
		URL_PAGE_DELE 			= URL_ROOT + "api/pan/pageDelete";
		URL_PAGE_STARMARK 		= URL_ROOT + "api/pan/editStarmark";
		URL_COPY_TEMS 			= URL_ROOT + "api/pan/pageCopy/teams";
		URL_PAGE_COPY 			= URL_ROOT + "api/pan/pageCopy/copy";
		URL_PAGE_INFO 			= URL_ROOT + "api/pan/pageInfo";
		URL_TEAM_UPDATE 		= URL_ROOT + "api/pan/teamUpdates";
		URL_TEAMS 				= URL_ROOT + "api/teams";
		URL_SEARCH 				= URL_ROOT + "api/pan/search";
		URL_UPLOAD 				= URL_ROOT + "api/pan/upload";

		URL_NOTICE_COUNT		= URL_ROOT + "api/pan/myNoticeCount";

		URL_NOTICE_MESSAGE 		= URL_ROOT + "api/pan/myMessages";
		URL_NOTICE_ATTENTION 	= URL_ROOT + "api/pan/myFeeds";
		URL_VERSION 			= URL_ROOT + "api/mobileVersion";
		URL_USER_INFO 			= URL_ROOT + "api/pan/userInfo";
		URL_ROLL_MSG			= URL_ROOT + "api/androidMessgePull";
		URL_MY_STARMARK			= URL_ROOT + "api/pan/myStarmark";
		URL_QUERY_VERSION 		= URL_ROOT + "api/pan/queryfileversion";
		URL_FOLDER				= URL_ROOT + "api/pan/list";
        URL_RESOURCE_OPER       = URL_ROOT + "api/pan/resourceOperate";
        URL_CREATE_SHARE        = URL_ROOT + "api/pan/shareResource";
        // The share list and share delete endpoints use the same path and differ only in the func
        // query parameter; since these values already contain "?", any further parameters must be
        // joined with "&".
        URL_SHARE_LIST          = URL_ROOT + "api/pan/shareResource?func=list";
        URL_SHARE_DELETE        = URL_ROOT + "api/pan/shareResource?func=delete";
	
	}
}
