/*
 * Acts as a static client for the document server: each method reads the current access token,
 * team code and account from the AppContext singleton, sends form fields to a URL from the URL
 * manager, and turns the JSON reply into entities, flags, counts or raw strings. Most request
 * methods share one recovery path: if the reply text equals the 401 status string and the shared
 * static oauthCount is below MAX_OAUTH_COUNT, they call updateToken, bump the counter, call
 * themselves once more with the same arguments, and then reset the counter. login must run before
 * the other requests, because it stores the token and refresh token they rely on. loadCertificate
 * must run before decryptCertificate, because it sets the encrypted certificate and the
 * certificate object that decryption fills. Uploads run as AsyncTask subclasses that report
 * progress and then move their ProgressEntity between AppContext's task lists.
 */
package net.dorrovel.ddl.android.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.dorrovel.ddl.android.SignInActivity;
import net.dorrovel.ddl.android.entity.AgentDocument;
import net.dorrovel.ddl.android.entity.Comment;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.DorrovelCertificate;
import net.dorrovel.ddl.android.entity.ProgressEntity;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.entity.Team;
import net.dorrovel.ddl.android.entity.Update;
import net.dorrovel.ddl.android.entity.UserEntity;
import net.dorrovel.ddl.android.net.CustomMultipartEntity;
import net.dorrovel.ddl.android.net.HttpRequest;
import net.dorrovel.ddl.android.utils.FileUtils;
import net.dorrovel.ddl.android.utils.LogUtils;
import net.dorrovel.ddl.android.utils.PinYinUtils;
import net.dorrovel.ddl.android.utils.RSA.AESHelper;
import net.dorrovel.ddl.android.utils.RSA.RSAHelper;
import net.dorrovel.ddl.android.utils.UpdateManger;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state: every field, method and nested class is static. Each request reads token,
 * team code and account from AppContext when it is called, so it uses whatever login or the last
 * token refresh stored.
 */
public class AppClient {
	
	/**
	 * Form field names sent to the server. Several constant names differ from the wire name:
	 * KEY_REQUEST_LIMIT sends "size", KEY_REQUEST_CID sends "tag", KEY_REQUEST_TID sends
	 * "teamCode" and KEY_REQUEST_TYPE sends "func".
	 */
	static final String KEY_REQUEST_USER = "user";
	static final String KEY_REQUEST_ECHO = "msg";
	static final String KEY_REQUEST_OFFSET = "offset";
	static final String KEY_REQUEST_LIMIT = "size";
	static final String KEY_REQUEST_TOKEN = "access_token";
	static final String KEY_REQUEST_TID = "teamCode";
	static final String KEY_REQUEST_BID = "bid";
	static final String KEY_REQUEST_RID = "rid";
	static final String KEY_REQUEST_CID = "tag";
	static final String KEY_REQUEST_PID = "pid";
	static final String KEY_REQUEST_TYPE = "func";
	static final String KEY_REQUEST_TITLE = "title";
	static final String KEY_REQUEST_FILE = "file";
	static final String KEY_REQUEST_QUERY = "keyword";
	static final String KEY_REQUEST_DESC="desc";
	static final String KEY_REQUEST_FILTER = "filter";
	
	/**
	 * Field names used by the item, comment, share and page endpoints to identify one document and
	 * its kind.
	 */
	static final String KEY_ITEM_TYPE="itemType";
	static final String KEY_ITEM_ID="itemId";
	static final String KEY_COMMENT_ID="commentId";
	static final String KEY_COMMENT_CONTENT="content";
	
	
	private static final String TAG = "AppClient";
	static final String FILENAME = "filename";
	static final String CONTENT_TYPE = "contentType";
	static final String STATUS_ERROR = "error";
	static final String STATUS_TOKEN_EXPIRED = "token_expired";
	/**
	 * Replies are compared against this text, so an unauthorized reply is recognised when the
	 * request helper returns the literal string "401" instead of a body; SC_FORBIDDEN plays the
	 * same role for "403" in the upload task.
	 */
	static final String SC_UNAUTHORIZED=String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED);
	static final String SC_FORBIDDEN=String.valueOf(HttpURLConnection.HTTP_FORBIDDEN);
	/**
	 * With a value of 1, the check oauthCount < MAX_OAUTH_COUNT allows exactly one token refresh
	 * and one retry for each outer call.
	 */
	static final int MAX_OAUTH_COUNT=1;
	static final String DEVICE_TOKEN = "deviceToken";
	/**
	 * Shared by every request method and both upload tasks. It goes up before a retry and is set
	 * back to 0 once a reply has been handled, so the next independent call gets its own single
	 * retry.
	 */
	public static int oauthCount = 0;
	
	/**
	 * Every request reads its token, team code, account and URLs through this singleton.
	 */
	public static AppContext getContext(){
		return AppContext.getInstance();
	}
	
	/**
	 * 
	 * @param userName
	 * @param password
	 * @return
	 */
	public static UserEntity login(String userName,String password){
		// Posts the user name and password. A reply containing accessToken counts as success: the
		// tokens are stored in AppContext and copied into the returned entity. A null reply, or a
		// JSON error, returns an entity that was never marked as logged in.
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair("userName",userName));
		items.add(new BasicNameValuePair("password",password));
		String value = HttpRequest.Post(getContext().getUrlManager().URL_LOGIN, items);
		LogUtils.i(TAG, "登录   "+value);
		UserEntity entity = new UserEntity();
		try {
			if(value!=null){
				JSONObject json = new JSONObject(value);
				// Only the presence of accessToken decides success; refreshToken is then read
				// without a check, so a reply that lacks it throws and is caught below.
				if(json.has("accessToken")){
					getContext().setToken(json.getString("accessToken"));
					getContext().setRefreshToken(json.getString("refreshToken"));
					if(json.has("DisplayName")){
						AppContext.setUserName(json.getString("DisplayName"));
						entity.setName(json.getString("DisplayName"));
					}
					entity.setToken(json.getString("accessToken"));
					entity.setRefreshToken(json.getString("refreshToken"));
					// When the server sends no uid, the name the user typed becomes the account.
					if(json.has("uid")){
						entity.setAccount(json.getString("uid"));
					}else{
						entity.setAccount(userName);
					}
					entity.setPassword(password);
					entity.setLoginSucc(true);
					
					// A successful real login switches the app out of beta mode.
					AppContext.isBetaModel = false;
				}else{
					// Failure branch. If "message" is missing, the JSONException is caught and the
					// entity comes back with no message set.
					entity.setMessage(json.getString("message"));
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	/**
	 * AES-decrypts the stored encrypted certificate with key, parses the result as an XML-encoded
	 * RSA private key, and attaches it to the current certificate. Returns false when
	 * loadCertificate has stored no encrypted certificate, or when decryption yields null. It
	 * relies on AppContext.getCertificate() having been set by loadCertificate.
	 */
	public static boolean decryptCertificate(String key){
		boolean succ=false;
		if(AppContext.certificateEncrypt!=null){
			String decryptingCode = AESHelper.decrypt(key, AppContext.certificateEncrypt);
			if(decryptingCode!=null){
				PrivateKey priKey = RSAHelper.decodePrivateKeyFromXml(decryptingCode);
				AppContext.getCertificate().setPriKey(priKey);
				succ=true;
			}
		}
		return succ;
	}
	
	public static String loadCertificate(){
		// Asks for the user's secret key by account and token. Any failure, including a null or
		// malformed reply, is caught and printed, and the method returns null in every path; its
		// results show up only through AppContext.
		String jsontext = HttpRequest.Get(getContext().getUrlManager().getSecretKeyUrl(getContext().getAccount(), getContext().getToken()),null);
		try {
			JSONObject json = new JSONObject(jsontext);
			// Only code 200 stores anything. The full certificate is kept encrypted, and a new
			// certificate object carrying just the DN is installed.
			if(json.getInt("code")==200){
				JSONObject jsonObject = json.getJSONObject("result");
				String encrypt = jsonObject.getString("fullCert");
				AppContext.certificateEncrypt = encrypt;
				DorrovelCertificate certificate = new DorrovelCertificate();
				certificate.setDN(jsonObject.getString("dn"));
				AppContext.setCertificate(certificate);
				// If an AES key was saved earlier, the certificate is unlocked right away; a key
				// that fails to decrypt is removed, so the user is asked for it again.
				String key = AppContext.getAESKey();
				if(key!=null){
					if(!decryptCertificate(key)){
						AppContext.removeAESKey();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static int loadDocument(AppContext context,List<Document> list,Tag tag,int num,int begin){
		// Loads one page of documents for a tag into list and returns the server's total. For
		// example, num=20 and begin=40 send maxPageSize=20 and begin=40.
		int status = 0;
		String team=context.getTeamCode();
		String token=context.getToken();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, team));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair("maxPageSize",String.valueOf(num)));
		// A negative tag id marks a tag that is queried by its pinyin through tagFilter; otherwise
		// the numeric id goes under the "tag" field.
		if(tag.getId()<0){
			items.add(new BasicNameValuePair("tagFilter", tag.getPinyin()));
		}else{
			items.add(new BasicNameValuePair(KEY_REQUEST_CID, String.valueOf(tag.getId())));
		}
		items.add(new BasicNameValuePair("queryType", tag.getQueryType()));
		items.add(new BasicNameValuePair("begin", String.valueOf(begin)));
		items.add(new BasicNameValuePair("sortType", tag.getOrderValue()));
		items.add(new BasicNameValuePair("fileType", tag.getPageType()));
		// The date filter is sent only when the tag carries a time range.
		if(tag.getTimeRange()!=null){
			items.add(new BasicNameValuePair("date", tag.getTimeRange()));
		}
		String value = HttpRequest.Post(context.getUrlManager().URL_FOLDER, items);
		// Retry pattern shared across this class: refresh once, raise the counter so the nested
		// call cannot refresh again, then repeat the same request with the new token from
		// AppContext.
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			status = loadDocument(context, list, tag, num, begin);
		}else{
			// Parsed documents get the tag's group id as their parent rid, and isFolder=true makes
			// parseDoc return the server's total.
			status = parseDoc(list, value,tag.getGroupId(),true);
		}
		LogUtils.i(TAG, "加载文档信息  "+value+"    "+context.getTeamCode());
		// Cleared on both paths, so the next call may refresh again.
		oauthCount=0;
		return status;
	}
	
	public static int loadBundle(AppContext context,List<Document> list,Tag tag,int begin){
		// Lists the contents of the bundle whose rid is tag.getTid(), starting at begin. No page
		// size is sent, and each document's parent rid becomes that tid.
		int status = 0;
		String token=context.getToken();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, context.getTeamCode()));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair(KEY_REQUEST_RID, tag.getTid()));
		items.add(new BasicNameValuePair("begin", String.valueOf(begin)));
		items.add(new BasicNameValuePair("fileType", tag.getPageType()));
		String value = HttpRequest.Post(context.getUrlManager().URL_FOLDER, items);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			status = loadBundle(context, list, tag,begin);
		}else{
			status = parseDoc(list, value,tag.getTid(),true);
		}
		LogUtils.i(TAG, "加载bundle信息  "+value+"   "+status);
		oauthCount=0;
		
		return status;
	}
	
	public static ArrayList<String> loadBackupFiles(AppContext context,Tag tag){
		// Fetches every entry of a folder in one request (begin 0, maxPageSize "all", recordFormat
		// "lite") and returns only their rids, for comparing against local backup files.
		ArrayList<String> list = new ArrayList<String>();
		String token=context.getToken();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, context.getTeamCode()));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair(KEY_REQUEST_RID, tag.getTid()));
		items.add(new BasicNameValuePair("begin", String.valueOf(0)));
		items.add(new BasicNameValuePair("fileType", tag.getPageType()));
		items.add(new BasicNameValuePair("recordFormat", "lite"));
		items.add(new BasicNameValuePair("maxPageSize", "all"));
		String value = HttpRequest.Post(context.getUrlManager().URL_FOLDER, items);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			list = loadBackupFiles(context, tag);
		}else{
			list = parseBackupFile(value);
		}
		LogUtils.i(TAG, "加载备份文件信息  "+value);
		oauthCount=0;
		return list;
	}
	
	/**
	 * Returns the rid of each element of "children". When the reply has success=false, the server
	 * message goes to UpdateManger.checkUpdate and the list stays empty; a null reply also gives
	 * an empty list.
	 */
	public static ArrayList<String> parseBackupFile(String value){
		ArrayList<String> list = new ArrayList<String>();
		try {
			if(value!=null){
				JSONObject json = new JSONObject(value);
				if(json.has("success")&&!json.getBoolean("success")){
					UpdateManger.getUpdateManger(getContext()).checkUpdate(true, json.getString("message"));
				}else{
					JSONArray jsonArr = json.getJSONArray("children");
					int len = jsonArr.length();
					for(int i = 0;i<len;i++){
						list.add(jsonArr.getJSONObject(i).getString("rid"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static int loadFolder(AppContext context,List<Document> list,String tid,String rid){
		// Lists the subfolders of rid in team tid (taken from the argument, not from the context),
		// appends them to list and returns the reply's "total".
		int status = 0;
		String token=context.getToken();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair(KEY_REQUEST_TYPE, "getChildrenFolder"));
		items.add(new BasicNameValuePair(KEY_REQUEST_RID, rid));
		String value = HttpRequest.Post(context.getUrlManager().URL_FOLDER, items);
		LogUtils.i(TAG, "加载文件夹 loadFolder "+value);
		// oauthCount is reset only in the else branch: after a retry, the nested call clears it
		// when it handles its own reply.
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			status = loadFolder(context, list, tid, rid);
		}else{
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					// total is read before the array, so a reply without "total" adds no folders.
					status = json.getInt("total");
					JSONArray jsonArr = json.getJSONArray("childrenFolder");
					int len = jsonArr.length();
					for(int i = 0;i<len;i++){
						JSONObject jsonObj = jsonArr.getJSONObject(i);
						Document doc = Document.parse(jsonObj);
						list.add(doc);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			oauthCount=0;
		}
		
		
		return status;
	}
	
	/**
	 * Appends every element of "children" to list with groupId as its parent rid. Returns the
	 * reply's total only when isFolder is true, otherwise 0. For example, total=57 with 20
	 * children adds 20 documents and returns 57.
	 */
	public static int parseDoc(List<Document> list,String value,String groupId,boolean isFolder){
		int totalSum = 0;
		try {
			if(value!=null){
				JSONObject json = new JSONObject(value);
				// A reply flagged success=false is passed to UpdateManger as a message instead of
				// being parsed, and 0 is returned.
				if(json.has("success")&&!json.getBoolean("success")){
					UpdateManger.getUpdateManger(getContext())
							.checkUpdate(true, json.getString("message"));
				}else{
					JSONArray jsonArr = json.getJSONArray("children");
					if(isFolder){
						totalSum = json.getInt("total");
					}
					int len = jsonArr.length();
					for(int i = 0;i<len;i++){
						JSONObject jsonObj = jsonArr.getJSONObject(i);
						Document doc = Document.parse(jsonObj);
						doc.setParentRid(groupId);
						list.add(doc);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return totalSum;
		
	}

	public static String operResource(AppContext context,String type,Map<String,String> items){
		// Generic resource operation: func=type plus every entry of items. Returns the raw reply,
		// so a caller can still receive "401" when the refreshed token is also rejected on the
		// single retry.
		String team=context.getTeamCode();
		String token=context.getToken();
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair(KEY_REQUEST_TID, team));
		values.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		values.add(new BasicNameValuePair(KEY_REQUEST_TYPE, type));
		// Map entries are appended after the fixed fields, in the map's iteration order.
		Iterator<Map.Entry<String, String>> iterable = items.entrySet().iterator();
		while(iterable.hasNext()){
			Map.Entry<String, String> entry =iterable.next();
			values.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		String value = HttpRequest.Post(context.getUrlManager().URL_RESOURCE_OPER, values);
		LogUtils.i(TAG, "文件操作 operResource "+value);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			value = operResource(context, type, items);
		}else{
			oauthCount=0;
		}
			
		return value;
	}
	
	public static String getBackupFolderId(AppContext context,String name){
		// Asks the resource endpoint about a folder by name and returns the raw reply string;
		// reading the id from it is left to the caller.
		String token = context.getToken();
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair(KEY_REQUEST_TID, context.getTeamCode()));
		values.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		values.add(new BasicNameValuePair("folderName", name));
		String value = HttpRequest.Post(context.getUrlManager().URL_RESOURCE_OPER, values);
		AppLogger.i("检查文件夹 "+value);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			value = getBackupFolderId(context, name);
		}else{
			oauthCount=0;
		}
			
		return value;
	}
	
	public static List<Tag> loadDocTags(AppContext context){
		// Builds a flat tag list from a JSON array of group objects. Every key except "groupTag"
		// holds an array of tags for that group, and each tag's query type is fixed to "tagQuery".
		String token=context.getToken();
		BasicNameValuePair teamCode = new BasicNameValuePair(KEY_REQUEST_TID, context.getTeamCode());
		BasicNameValuePair accessToken = new BasicNameValuePair(KEY_REQUEST_TOKEN, token);
		String value = HttpRequest.Post(context.getUrlManager().URL_TAGS, teamCode,accessToken);
		LogUtils.i(TAG, "加载标签信息  "+value);
		List<Tag> list = new ArrayList<Tag>();
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context);
			oauthCount++;
			list = loadDocTags(context);
		}else{
			try {
				if(value!=null){
					JSONArray json = new JSONArray(value);
					int groupCount = json.length();
					for(int i = 0;i<groupCount;i++){
						JSONObject jsonObj = json.getJSONObject(i);
						Iterator<String> keyIterator = jsonObj.keys();
						while(keyIterator.hasNext()){
							String key = keyIterator.next();
							if(!key.equals("groupTag")){
								JSONArray jsonArr = jsonObj.getJSONArray(key);
								int len = jsonArr.length();
								for(int j=0;j<len;j++){
									JSONObject jsonTag = jsonArr.getJSONObject(j);
									Tag tag = new Tag();
									// Marks the first tag of each group other than "common" for
									// display. For example, {"common":[a,b],"project":[c,d]}
									// yields four tags and only c is shown.
									if(j==0&&(!key.equals("common"))){
										tag.setShow(true);
									}
									tag.setGroupTag(key);
									tag.setCount(jsonTag.getString("count"));
									tag.setCreateTime(jsonTag.getString("createTime"));
									tag.setCreator(jsonTag.getString("creator"));
									tag.setGroupId(jsonTag.getString("groupId"));
									// id is read as an int; loadDocument later treats a negative
									// id as a pinyin-filtered tag.
									tag.setId(jsonTag.getInt("id"));
									tag.setPinyin(jsonTag.getString("pinyin"));
									tag.setSequence(jsonTag.getString("sequence"));
									tag.setTid(jsonTag.getString("tid"));
									tag.setTitle(jsonTag.getString("title"));
									tag.setQueryType("tagQuery");
									list.add(tag);
								}
							}
						}
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			oauthCount=0;
		}
		return list;
	}
	
	public static String formatUrl(AppContext context,String pid,String itemType,String tid){
		// Builds a GET URL for page content that carries the current token; no request is made
		// here, so the URL stops working once that token is replaced.
		String token=context.getToken();
		Map<String, String> items = new HashMap<String, String>();
		items.put(KEY_REQUEST_TID, tid);
		items.put(KEY_REQUEST_TOKEN, token);
		items.put(KEY_REQUEST_PID, pid);
		items.put(KEY_ITEM_TYPE, itemType);
		return HttpRequest.getFullUrl(context.getUrlManager().URL_PAGE_CONTENT,items);
	}
	
	public static Map<String, Object> downFile(Document doc,String teamCode,long begin,long end,HttpRequest.AbortGet abort){
		// Downloads the byte range begin..end of a document's content for the given team through
		// the generic downFile below.
		AppContext context = AppContext.getInstance();
		String token=context.getToken();
		Map<String, String> items = new HashMap<String, String>();
		items.put(KEY_REQUEST_TID, teamCode);
		items.put(KEY_REQUEST_TOKEN, token);
		items.put(KEY_REQUEST_PID, doc.getItemId());
		items.put(KEY_ITEM_TYPE, doc.getItemType());
		return downFile(context.getUrlManager().URL_PAGE_CONTENT, items, begin, end,abort);
	}
	
	public static Map<String, Object> downOriginalFile(Document doc,HttpRequest.AbortGet abort){
		// Asks for the full-size image by adding imageType=original, with a 0,0 range.
		AppContext context = AppContext.getInstance();
		String token=context.getToken();
		Map<String, String> items = new HashMap<String, String>();
		items.put(KEY_REQUEST_TID, context.getTeamCode());
		items.put(KEY_REQUEST_TOKEN, token);
		items.put(KEY_REQUEST_PID, doc.getItemId());
		items.put(KEY_ITEM_TYPE, doc.getItemType());
		items.put("imageType", "original");
		return downFile(context.getUrlManager().URL_PAGE_CONTENT, items, 0, 0,abort);
	}
	public static Map<String, Object> downAgentFile(Document doc,HttpRequest.AbortGet abort){
		// Downloads through the agent endpoint, identified by uid and file name instead of an
		// access token.
		AppContext context = AppContext.getInstance();
		Map<String, String> items = new HashMap<String, String>();
		items.put(KEY_REQUEST_TID, context.getTeamCode());
		items.put(KEY_REQUEST_PID, doc.getItemId());
		items.put(KEY_ITEM_TYPE, doc.getItemType());
		items.put(FILENAME, doc.getTitle());
		items.put("uid", context.getAccount());
		return downFile(context.getUrlManager().AGENT_DOWNLOAD, items, 0, 0,abort);
	}
	

	public static Map<String, Object> downFile(String url,Map<String, String> items,long begin,long end,HttpRequest.AbortGet abort){
		// Unauthorized is signalled here by an "oauth" key in the map returned by
		// HttpRequest.DownLoad, not by the "401" string; the retry passes the same items map and
		// range again.
		Map<String, Object> map =HttpRequest.DownLoad(url, items,begin,end,abort);
		if(map!=null&&map.containsKey("oauth")&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(AppContext.getInstance()); //重新授权
			oauthCount++;
			map = downFile(url, items, begin, end,abort);
		}else{
			oauthCount=0;
		}
		
		return map;
	}
	
	public static List<Comment> loadComments(AppContext context,String itemId,String itemType){
		// Parses "commentList" into comments; entries that Comment.pars rejects (returns null for)
		// are skipped.
		String token=context.getToken();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, context.getTeamCode()));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair(KEY_ITEM_ID, itemId));
		items.add(new BasicNameValuePair(KEY_ITEM_TYPE, itemType));
		String value = HttpRequest.Post(context.getUrlManager().URL_PAGE_COMMENTS, items);
		LogUtils.i(TAG, "加载评论信息  "+value);
		List<Comment> list = new ArrayList<Comment>();
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			list = loadComments(context, itemId, itemType);
		}else{
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					JSONArray jsonArr = json.getJSONArray("commentList");
					int len = jsonArr.length();
					for(int i = 0;i<len;i++){
						JSONObject jsonObj = jsonArr.getJSONObject(i);
						Comment com = Comment.pars(jsonObj);
						if(com!=null){
							list.add(com);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			oauthCount=0;
		}
		return list;
	}
	
	public static boolean deleComment(AppContext context,String commentId,String itemId,String itemType){
		// Sends func=removeComment for one comment; returns true only when the reply's status is
		// "success".
		boolean success = false;
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair(KEY_ITEM_ID, itemId));
		items.add(new BasicNameValuePair(KEY_ITEM_TYPE, itemType));
		items.add(new BasicNameValuePair(KEY_REQUEST_TYPE, "removeComment"));
		items.add(new BasicNameValuePair(KEY_COMMENT_ID, commentId));
		String value = HttpRequest.Post(context.getUrlManager().URL_COMMENT, items);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			success = deleComment(context, commentId, itemId, itemType);
		}else{
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					String result = json.getString("status");
					if("success".equals(result)){
						success = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogUtils.i(TAG,"删除评论信息  "+value);
			oauthCount=0;
		}
		return success;
	}
	
	public static Comment subitComment(AppContext context,ArrayList<String> mentionUserId,String itemId,String itemType,String content,String receiver){
		// Each mentioned user id is sent as a repeated "mentionUserId[]" field, and receiver only
		// when non-null. The reply is parsed as the created comment; null is returned when there
		// is no reply or it does not parse.
		Comment comment =null;
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair(KEY_ITEM_ID, itemId));
		items.add(new BasicNameValuePair(KEY_ITEM_TYPE, itemType));
		items.add(new BasicNameValuePair(KEY_COMMENT_CONTENT, content));
		for(String  user : mentionUserId){
			items.add(new BasicNameValuePair("mentionUserId[]", user));
		}
		if(receiver!=null){
			items.add(new BasicNameValuePair("receiver", receiver));
		}
		String value = HttpRequest.Post(context.getUrlManager().URL_COMMENT, items);
		LogUtils.i(TAG, "提交评论信息  "+value+"     "+content);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			comment = subitComment(context, mentionUserId, itemId, itemType, content,receiver);
		}else{
			if(value!=null){
				try {
					JSONObject json = new JSONObject(value);
					comment = Comment.pars(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			oauthCount=0;
		}
		
		return comment;
	}
	
	public static HashMap<String,ArrayList<HashMap<String,Object>>> loadTeamMember(AppContext context,String bid,String itemType){
		// Groups team members by the upper-cased initial that PinYinUtils gives for their name.
		// For example, two names with initial "Z" produce one key "Z" whose list holds both user
		// maps, each with sort_key, zname, userExtId and id.
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair(KEY_ITEM_ID, bid));
		items.add(new BasicNameValuePair(KEY_ITEM_TYPE, itemType));
		String value = HttpRequest.Post(context.getUrlManager().URL_TEAM_MEMBER, items);
		LogUtils.i(TAG, "加载团队成员信息  "+value);
		HashMap<String,ArrayList<HashMap<String,Object>>> map = new HashMap<String,ArrayList<HashMap<String,Object>>>();
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			map = loadTeamMember(context, bid, itemType);
		}else{
			try {
				if(value!=null){
					JSONArray jsonArr = new JSONArray(value);
					int len = jsonArr.length();
					for(int i=0;i<len;i++){
						JSONObject json = jsonArr.getJSONObject(i);
						HashMap<String,Object> user = new HashMap<String, Object>();
						String key = json.getString("name");
						key = PinYinUtils.getInital(context, key).toUpperCase();
						user.put("sort_key",key );
						user.put("zname", json.getString("name"));
						user.put("userExtId", json.getString("userExtId"));
						user.put("id", json.getString("id"));
						if(map.containsKey(key)){
							map.get(key).add(user);
						}else{
							ArrayList<HashMap<String,Object>> members = new ArrayList<HashMap<String,Object>>();
							members.add(user);
							map.put(key, members);
						}
						
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			oauthCount=0;
		}
		
		return map;
	}
	
	public static boolean share(AppContext context,ArrayList<String> users,String message,String itemId,String itemType){
		// Shares an item with several users plus a remark; returns true only for status "success".
		boolean success = false;
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair(KEY_ITEM_ID, itemId));
		items.add(new BasicNameValuePair(KEY_ITEM_TYPE, itemType));
		// Joins user ids with commas and then cuts the trailing comma: ["a","b"] becomes "a,b".
		StringBuilder sb = new StringBuilder(); 
		for(String str :users){
			sb.append(str).append(",");
		}
		items.add(new BasicNameValuePair("users", sb.toString().substring(0,sb.length()-1)));
		items.add(new BasicNameValuePair("remark", message));
		String value = HttpRequest.Post(context.getUrlManager().URL_PAGE_SHARE, items);
		LogUtils.i(TAG, "分享    "+value);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			success = share(context, users, message, itemId, itemType);
		}else{
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					String result = json.getString("status");
					if("success".equals(result)){
						success = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			oauthCount=0;
		}
		
		return success;
	}
	
	public static int delePage(AppContext context,String rid,String itemId,String itemType){
		// Returns 2 when there is no reply or the reply text lacks "succ"; otherwise it returns
		// the integer the server sends under "succ". The text check avoids parsing replies that
		// cannot hold the field.
		int success = 2;
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		if(rid!=null){
			items.add(new BasicNameValuePair(KEY_REQUEST_RID, rid));
		}
		items.add(new BasicNameValuePair(KEY_ITEM_ID, itemId));
		items.add(new BasicNameValuePair(KEY_ITEM_TYPE, itemType));
		String value = HttpRequest.Post(context.getUrlManager().URL_PAGE_DELE, items);
		LogUtils.i(TAG, "删除    "+value);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			success = delePage(context, rid, itemId, itemType);
		}else{
			if(value!=null&&value.contains("succ")){
				try {
					JSONObject json = new JSONObject(value);
					success = json.getInt("succ");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			oauthCount=0;
		}
		
		return success;
	}
	
	public static boolean changeStarmark(AppContext context,String rid,String itemId,String itemType,String operate){
		// Sets or clears a document's star mark; operate is passed through unchanged and success
		// means status "success".
		boolean success = false;
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		if(rid!=null){
			items.add(new BasicNameValuePair(KEY_REQUEST_RID, rid));
		}
		items.add(new BasicNameValuePair(KEY_ITEM_ID, itemId));
		items.add(new BasicNameValuePair(KEY_ITEM_TYPE, itemType));
		items.add(new BasicNameValuePair("operate", operate));
		String value = HttpRequest.Post(context.getUrlManager().URL_PAGE_STARMARK, items);
		LogUtils.i(TAG, "星标    "+value);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			success = changeStarmark(context, rid, itemId, itemType, operate);
		}else{
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					String result = json.getString("status");
					if("success".equals(result)){
						success = true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			oauthCount=0;
		}
		
		return success;
	}
	
	public static Map<String,Object> getPageInfo(AppContext context,String itemId,String itemType){
		// Returns a map with "ismark" (Boolean) and "size" (Long). The map is empty with no reply,
		// and holds only ismark if "size" is missing, because the puts run in order inside one
		// try.
		Map<String,Object> map= new HashMap<String, Object>();
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair(KEY_ITEM_ID, itemId));
		items.add(new BasicNameValuePair(KEY_ITEM_TYPE, itemType));
		String value = HttpRequest.Post(context.getUrlManager().URL_PAGE_INFO, items);
		LogUtils.i(TAG, "文件标志信息    "+value);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			map = getPageInfo(context, itemId, itemType);
		}else{
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					map.put("ismark", json.getBoolean("marked"));
					map.put("size",json.getLong("size"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			oauthCount=0;
		}
		
		return map;
	}
	
	public static List<Team> loadCopyTeams(AppContext context,String itemId){
		// Lists the teams a resource can be copied to. Each record's "team" object is parsed with
		// that record's needCover value, and null results are dropped.
		List<Team> list = new ArrayList<Team>();
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair(KEY_REQUEST_RID, itemId));
		items.add(new BasicNameValuePair("api", "getTeams"));
		String value = HttpRequest.Post(context.getUrlManager().URL_COPY_TEMS, items);
		LogUtils.i(TAG, "获取复制团队    "+value);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			list = loadCopyTeams(context, itemId);
		}else{
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					JSONArray jsonArr =json.getJSONArray("records");
					int len = jsonArr.length();
					for(int i=0;i<len;i++){
						JSONObject record = jsonArr.getJSONObject(i);
						JSONObject teamJson = record.getJSONObject("team");
						Team team = Team.parse(teamJson,record.getString("needCover"));
						if(team!= null){
							list.add(team);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			oauthCount=0;
		}
		return list;
	}

	public static boolean pageCopy(AppContext context,String rid,String itemId,String itemType,ArrayList<String> tids,ArrayList<String> covers,String version){
		// A null version is sent as "-1". Target team codes and cover flags are joined into comma
		// lists, so ["t1","t2"] with ["true","false"] sends "t1,t2" and "true,false". Success is
		// the reply's "succ" boolean.
		boolean success = false;
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		if(rid!=null){
			items.add(new BasicNameValuePair(KEY_REQUEST_RID, rid));
		}
		items.add(new BasicNameValuePair(KEY_ITEM_ID, itemId));
		items.add(new BasicNameValuePair(KEY_ITEM_TYPE, itemType));
		
		items.add(new BasicNameValuePair("version", version==null?String.valueOf(-1):version));
		StringBuilder toTids = new StringBuilder();
		for(String str : tids){
			toTids.append(str).append(",");
		}
		items.add(new BasicNameValuePair("toTids", toTids.toString().substring(0,toTids.length()-1)));
		StringBuilder cover = new StringBuilder();
		for(String str : covers){
			cover.append(str).append(",");
		}
		items.add(new BasicNameValuePair("cover", cover.toString().substring(0,cover.length()-1)));
		String value = HttpRequest.Post(context.getUrlManager().URL_PAGE_COPY, items);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			success = pageCopy(context, rid, itemId, itemType, tids, covers, version);
		}else{
			LogUtils.i(TAG, "复制    "+value);
			
			if(value!=null){
				try {
					JSONObject json = new JSONObject(value);
					success = json.getBoolean("succ");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			oauthCount=0;
		}
		
		
		return success;
	}
	
	
	public static List<Update> loadTeamUpdate(AppContext context,String date,int limit){
		// Reads records → compositeArray → records; each innermost array becomes one Update
		// stamped with the date of its outer record. The offset is fixed at 0, so only the newest
		// limit entries are requested.
		List<Update> list=new ArrayList<Update>();
		String token = context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_LIMIT, String.valueOf(limit)));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair("date", date));
		items.add(new BasicNameValuePair(KEY_REQUEST_OFFSET, String.valueOf(0)));
		items.add(new BasicNameValuePair("api", "teamUpdate"));
		String value = HttpRequest.Post(context.getUrlManager().URL_TEAM_UPDATE, items);
		LogUtils.i(TAG, "团队更新   "+value);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			list = loadTeamUpdate(context, date, limit);
		}else{
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					JSONArray jsonArr = json.getJSONArray("records");
					int len = jsonArr.length();
					LogUtils.i(TAG, "团队更新      "+len);
					for(int i=0;i<len;i++){
						JSONObject temp = jsonArr.getJSONObject(i);
						String recordDate = temp.getString("date");
						JSONArray tempArr = temp.getJSONArray("compositeArray");
						int length = tempArr.length();
						for(int j=0;j<length;j++){
							JSONObject tempJson = tempArr.getJSONObject(j);
							JSONArray jsonUpdateArr = tempJson.getJSONArray("records");
							Update update = Update.parse(jsonUpdateArr);
							update.setDate(recordDate);
							if(update!=null){
								list.add(update);
							}
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			oauthCount=0;
		}
		return list;
	}
	
	public static List<Team> loadTeams(AppContext context){
		// Unlike most methods, this retries only when updateToken reports success; a failed
		// refresh returns the empty list.
		List<Team> list = new ArrayList<Team>();
		String token=context.getToken();
		BasicNameValuePair accessToken = new BasicNameValuePair(KEY_REQUEST_TOKEN, token);
		BasicNameValuePair user = new BasicNameValuePair(KEY_REQUEST_USER, context.getAccount());
		String value = HttpRequest.Post(context.getUrlManager().URL_TEAMS, accessToken,user);
		LogUtils.i(TAG, "加载团队   "+value);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			if(updateToken(context)){ //重新授权
				oauthCount++;
				list = loadTeams(context);
			}
		}else{
			try {
				if(value!=null){
					JSONArray jsonArr = new JSONArray(value);
					int len = jsonArr.length();
					for(int i=0;i<len;i++){
						JSONObject json = jsonArr.getJSONObject(i);
						// These teams come with no copy context, so an empty cover value is
						// passed.
						Team team = Team.parse(json,"");
						if(team!= null){
							list.add(team);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			oauthCount=0;
		}
		return list;
	}
	
	public static int loadNoticeCount(AppContext context){
		// Returns the reply's totalCount, or 0 with no reply.
		int num = 0;
		String token=context.getToken();
		BasicNameValuePair accessToken = new BasicNameValuePair(KEY_REQUEST_TOKEN, token);
		BasicNameValuePair teamCode = new BasicNameValuePair(KEY_REQUEST_TID, context.getTeamCode());
		BasicNameValuePair api = new BasicNameValuePair("api", "noticeCount");
		String value = HttpRequest.Post(context.getUrlManager().URL_NOTICE_COUNT, accessToken,teamCode,api);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
				updateToken(context); //重新授权
				oauthCount++;
				num = loadNoticeCount(context);
		}else{
			LogUtils.i(TAG, "加载通知个数   "+value);
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					num = json.getInt("totalCount");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			oauthCount=0;
		}
		
		return num;
	} 
	
	public static int searchPage(AppContext context,List<Document> list,String keyWord,int size,int offset){
		// Appends the matches to list. Every top-level key whose value is not blank and not "null"
		// is read as an array of documents; a key whose value is not an array throws and ends
		// parsing, keeping what was added so far.
		int num = 0;
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_LIMIT, String.valueOf(size)));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair(KEY_REQUEST_QUERY, keyWord));
		items.add(new BasicNameValuePair(KEY_REQUEST_OFFSET, String.valueOf(offset)));
		String value = HttpRequest.Post(context.getUrlManager().URL_SEARCH, items);
		LogUtils.i(TAG, "搜索页面   "+value);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
					updateToken(context); //重新授权
					oauthCount++;
					num = searchPage(context, list, keyWord, size, offset);
		}else{
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					Iterator<String> keyIterator = json.keys();
					while(keyIterator.hasNext()){
						String key = keyIterator.next();
								String keyValue = json.getString(key);
								if(keyValue!=null&&!"".equals(keyValue.trim())&&!"null".equals(keyValue)){
									JSONArray jsonArr = json.getJSONArray(key);
									int len =jsonArr.length();
									for(int i=0;i<len;i++){
										JSONObject jsonObj = jsonArr.getJSONObject(i);
										Document doc = Document.parse(jsonObj);
										if(doc!=null){
											list.add(doc);
										}
									}
								}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			oauthCount=0;
		}
		return num;
	}
	
	public static HttpMultipartPost upload(AppContext context,ProgressEntity entity,HttpRequest.AbortPost abort){
		// Picks the agent proxy upload for agent entities and starts the task at once.
		// AsyncTask.execute must be called on the main thread, and onPostExecute calls this again
		// on that thread for retries.
		HttpMultipartPost post = null;
		if(entity.isAgentProxy()){
			post = new HttpMultipartProxyPost(context, entity,abort);
		}else{
			post = new HttpMultipartPost(context, entity,abort);
		}
		
		post.execute();
		return post;
	}
	
	public static int loadNotice(AppContext context,List<Update> list,String url,String api,String type,int size){
		// Loads notices from a caller-chosen url and api, filtered by messageType, and returns
		// totalCount. Unlike loadTeamUpdate, each event becomes its own Update.
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair(KEY_REQUEST_LIMIT, String.valueOf(size)));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		items.add(new BasicNameValuePair("api", api));
		items.add(new BasicNameValuePair("messageType", type));
		String value = HttpRequest.Post(url, items);
	
		LogUtils.i(TAG, api+" 加载通知    "+value);
		int num=0;
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			// The retry happens only if the token refresh succeeded.
			if(updateToken(context)){
				oauthCount++;
				num = loadNotice(context, list, url, api, type, size);
			}
		}else{
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					JSONArray jsonArr = json.getJSONArray("records");
					num = json.getInt("totalCount");
					int len = jsonArr.length();
					for(int i=0;i<len;i++){
						JSONObject temp = jsonArr.getJSONObject(i);
						String recordDate = temp.getString("date");
						JSONArray tempArr = temp.getJSONArray("compositeArray");
						int length = tempArr.length();
						for(int j=0;j<length;j++){
							JSONObject tempJson = tempArr.getJSONObject(j);
							JSONArray jsonUpdateArr = tempJson.getJSONArray("records");
							int count = jsonUpdateArr.length();
							List<Update> lsUpdates = new ArrayList<Update>();
							boolean isDele = false;
							for(int k=0;k<count;k++){
								JSONObject jsonUpdate = jsonUpdateArr.getJSONObject(k);
								Update update = new Update();
								Update.Event event = Update.parse(jsonUpdate);
								update.setDocument(event.target);
								update.addOperCount(event.operDiaplayName);
								// An event whose display name is "删除" marks its group as deleted;
								// after the inner loop, every update of that group gets isDele.
								// For example, a group of three events whose second is "删除" yields
								// three deleted updates.
								if(event.operDiaplayName.equals("删除")){
									isDele = true;
									update.isDele=true;
								}
								update.addEvent(event);
								update.setDate(recordDate);
								// Only the first event of the first group under each date record
								// gets the show tag, so a list view can draw one date header per
								// record.
								if(j==0&&k==0){
									update.setShowTag(true);
								}
								lsUpdates.add(update);
							}
							if(isDele){
								for(Update upadate : lsUpdates){
									upadate.isDele = true;
								}
							}
							list.addAll(lsUpdates);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			oauthCount=0;
		}
		return num;
	}
	
	public static String checkVersion(AppContext context){
		// Posts type=android with the token and returns the raw reply. Because updateToken sits
		// inside the condition, the refresh runs only after a 401 with retries left, and a failed
		// refresh returns "401".
		String token=context.getToken();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair("type", "android"));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		String value = HttpRequest.Post(context.getUrlManager().URL_VERSION, items);
		LogUtils.i("test", "检查版本   "+value);
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT&&updateToken(context)){ //重新授权
			oauthCount++;
			value = checkVersion(context);
		}else{
			oauthCount=0;
		}
		return value;
	}
	
	public static UserEntity loadUserInfo(AppContext context,String userId){
		// Returns null when there is no reply. The entity is created before the fields are read,
		// so a missing key throws partway through and returns a partly filled entity.
		UserEntity entity = null;
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair("id", userId));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		String value = HttpRequest.Post(context.getUrlManager().URL_USER_INFO, items);
		LogUtils.i("test", "加载用户资料   "+value+"    "+tid+"   "+context.getAccount());
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT&&updateToken(context)){ //重新授权
			oauthCount++;
			entity = loadUserInfo(context, userId);
		}else{
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					entity = new UserEntity();
					entity.setAddress(json.getString("address"));
					entity.setDepart(json.getString("department"));
					entity.setEmail(json.getString("email"));
					entity.setMobilePhone(json.getString("mobile"));
					entity.setName(json.getString("name"));
					entity.setPhone(json.getString("telephone"));
					entity.setQQ(json.getString("qq"));
					entity.setUnit(json.getString("orgnization"));
					entity.setWeibo(json.getString("weibo"));
					entity.setAccount(json.getString("uid"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			oauthCount=0;
		}
		return entity;
	}
	
	public static Map<String, String> rollMsg(AppContext context){
		String token=context.getToken();
		BasicNameValuePair accessToken = new BasicNameValuePair(KEY_REQUEST_TOKEN, token);
		String value = HttpRequest.Post(context.getUrlManager().URL_ROLL_MSG, accessToken);
		LogUtils.i("test", "拉取消息   "+value);
		Map<String, String> map = new HashMap<String, String>();
		// Passes isJump=false, so a failed refresh during message polling does not close the
		// session and open sign-in.
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT&&updateToken(context,false)){ //重新授权
			oauthCount++;
			map = rollMsg(context);
		}else{
			// A reply containing "no_message" leaves the map empty.
			if(value!=null&&!value.contains("no_message")){
				try {
					JSONObject json = new JSONObject(value);
					map.put("msg", json.getString("message"));
					map.put("allMsg", json.getString("allMessage"));
					map.put("newMsg", json.getString("latestMessage"));
					map.put("msgType", json.getString("messageType"));
					// Team name and code are added only when the reply has latestMesageTeamCode;
					// the key spelling is the one read from the server.
					if(json.has("latestMesageTeamCode")){
						map.put("teamName", json.getString("latestMesageTeamName"));
						map.put("teamCode", json.getString("latestMesageTeamCode"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			oauthCount=0;
		}
		return map;
	}
	
	public static Map<String, String> createShareUrl(String rid,boolean needPwd) {
		// Creates a share link for rid with a GET request. needPwd becomes "true" or "false" for
		// isCreateFetchCode, and the result holds url and fetchCode. The map is empty when there
		// is no reply or it fails to parse.
		AppContext context = AppContext.getInstance();
		String token = context.getToken();
		String teamCode = context.getTeamCode();
		Map<String, String> params = new HashMap<String, String>();
		params.put(KEY_REQUEST_TYPE, "share");
		params.put(KEY_REQUEST_TID, teamCode);
		params.put(KEY_REQUEST_RID, rid);
		params.put("isCreateFetchCode", String.valueOf(needPwd));
		params.put(KEY_REQUEST_TOKEN, token);
		String value = HttpRequest.Get(AppContext.getInstance()
				.getUrlManager().URL_CREATE_SHARE, params);
		Map<String, String> result = null;
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context); //重新授权
			oauthCount++;
			result = createShareUrl(rid,needPwd);
		}else{
			result = new HashMap<String, String>();
			if(value!=null){
				try {
					JSONObject json = new JSONObject(value);
					result.put("url", json.getString("url"));
					result.put("fetchCode", json.getString("fetchCode"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			oauthCount=0;
		}
		
		return result;
	}

	public static List<Document> loadShareList(final boolean isPanShaare) {
		// The flag picks which parser reads each "list" entry, because the two share lists use
		// different keys. A parse error ends the loop and keeps the documents already added.
		AppContext context = AppContext.getInstance();
		String token = context.getToken();
		String teamCode = context.getTeamCode();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(KEY_REQUEST_TID, teamCode));
		params.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		String value = HttpRequest.Post(AppContext.getInstance()
				.getUrlManager().URL_SHARE_LIST, params);
		List<Document> result = null;
		if (SC_UNAUTHORIZED.equals(value) && oauthCount < MAX_OAUTH_COUNT) {
			updateToken(context); // 重新授权
			oauthCount++;
			result = loadShareList(isPanShaare);
		} else {
			result = new ArrayList<Document>();
			if (value != null) {
				try {
					JSONObject json = new JSONObject(value);
					JSONArray jsonArray = json.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Document doc = null;
						if(isPanShaare){
							doc = parsePanShareData(jsonObject);
						}else {
							doc = parseShareData(jsonObject);
						}
						result.add(doc);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			oauthCount = 0;
		}

		return result;
	}

	/**
	 * Share id comes from "id", while rid fills item id, tId and rId. "folder" chooses bundle
	 * versus file, and valid=false marks the share as deleted.
	 */
	private static Document parsePanShareData(final JSONObject jsonObject) throws JSONException {
		Document doc = new Document();
		String id = jsonObject.getString("id");
		doc.setShareId(id);
		String rid = jsonObject.getString("rid");
		doc.setItemId(rid);
		doc.settId(rid);
		doc.setrId(rid);
		doc.setBundle(jsonObject.getBoolean("folder"));
		doc.setFile(!jsonObject.getBoolean("folder"));
		doc.setPage(false);
		doc.setTitle(jsonObject.getString("title"));
		doc.setFileType(jsonObject.getString("fileType"));
		doc.setIsDelete(!(jsonObject.getBoolean("valid")));
		doc.setLength(jsonObject.getLong("size"));
		// "size" is stored twice: as raw length, and as a display string formatted by FileUtils.
		doc.setSize(FileUtils.getFileSize(jsonObject
				.getDouble("size")));
		doc.setShareName(jsonObject.getString("shareUserName"));
		doc.setShareUrl(jsonObject.getString("shareUrl"));
		doc.setShareUid(jsonObject.getString("shareUid"));
		doc.setSharePassword(jsonObject.getString("password"));
		doc.setLastVersion(jsonObject
				.getString("lastVersion"));
		doc.setItemType(jsonObject.getString("itemType"));
		doc.setShareTime(jsonObject.getString("shareTime"));
		return doc;
	}

	private static Document parseShareData(final JSONObject jsonObject)
			throws JSONException {
		Document doc = new Document();
		// This list has no separate share id, so rid serves as share id as well as item id.
		String id = jsonObject.getString("rid");
		doc.setShareId(id);
		doc.setItemId(id);
		doc.settId(id);
		doc.setrId(id);
		doc.setBundle(jsonObject.getBoolean("folder"));
		doc.setFile(!jsonObject.getBoolean("folder"));
		doc.setPage(false);
		doc.setTitle(jsonObject.getString("title"));
		doc.setCreateTime(jsonObject
				.getString("createTime"));
		doc.setFileType(jsonObject.getString("fileType"));
		doc.setIsDelete(!(jsonObject.getBoolean("valid")));
		doc.setLastEditTime(jsonObject
				.getString("lastEditTime"));
		// No share time is read for this list; the last edit time fills it.
		doc.setShareTime(jsonObject.getString("lastEditTime"));
		doc.setLastEditor(jsonObject.getString("lastEditor"));
		doc.setLength(jsonObject.getLong("size"));
		doc.setSize(FileUtils.getFileSize(jsonObject.getDouble("size")));
		doc.setShareName(jsonObject.getString("shareUserName"));
		doc.setShareUrl(jsonObject.getString("shareUrl"));
		doc.setShareUid(jsonObject.getString("shareUid"));
		doc.setSharePassword(jsonObject.getString("password"));
		doc.setLastVersion(jsonObject.getString("lastVersion"));
		doc.setItemType(jsonObject.getString("itemType"));
		return doc;
	}
	
	public static boolean deleteShare(final List<String> ids,final boolean isPanShaare) {
		// The field name depends on the list type: "ids[]" for one kind of share, "rids[]" for the
		// other, matching what the two parsers store as the share id.
		if(isPanShaare){
			return deleteShare(ids, "ids[]");
		}
		return deleteShare(ids, "rids[]");
	}
	
	public static boolean deleteShare(final List<String> ids,String param) {
		// Sends each id as a repeated field and returns the reply's "success" boolean; false when
		// there is no reply or it does not parse.
		AppContext context = AppContext.getInstance();
		String token = context.getToken();
		String teamCode = context.getTeamCode();
		boolean success = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(KEY_REQUEST_TID, teamCode));
		params.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		for (String id : ids) {
			params.add(new BasicNameValuePair(param, id));
		}
		String value = HttpRequest.Post(AppContext.getInstance()
				.getUrlManager().URL_SHARE_DELETE, params);
		if (SC_UNAUTHORIZED.equals(value) && oauthCount < MAX_OAUTH_COUNT) {
			updateToken(context); // 重新授权
			oauthCount++;
			success = deleteShare(ids, param);
		} else {
			if (value != null) {
				try {
					JSONObject json = new JSONObject(value);
					return json.getBoolean("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			oauthCount = 0;
		}
		
		return success;
	}
	
	public static String queryVersion(AppContext context,String rid){
		// Sends the file id as "fid" and returns "latestVesion" (spelled as the server sends it);
		// "" when there is no reply.
		String token=context.getToken();
		String tid = context.getTeamCode();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TID, tid));
		items.add(new BasicNameValuePair("fid", rid));
		items.add(new BasicNameValuePair(KEY_REQUEST_TOKEN, token));
		String value = HttpRequest.Post(context.getUrlManager().URL_QUERY_VERSION, items);
		LogUtils.i("test", "查询文件版本  "+value);
		String result ="";
		if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
			updateToken(context);
			oauthCount++;
			result= queryVersion(context, rid);
		}else{
			try {
				if(value!=null){
					JSONObject json = new JSONObject(value);
					result = json.getString("latestVesion");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			oauthCount=0;
		}
		return result;
	}
	
	/**
	 * The default refresh sends the user to sign-in if the refresh fails.
	 */
	public static boolean updateToken(AppContext context){
		return updateToken(context, true);
	}
	
	/**
	 * 验证token是否有效
	 * @return true:成功   false:失败
	 */
	public static boolean VerifyToken(){
		// Probes the team list request with the current token. Only a literal "401" counts as
		// invalid; a null or error reply still returns true.
		AppContext context = getContext();
		String token = context.getToken();
		BasicNameValuePair accessToken = new BasicNameValuePair(KEY_REQUEST_TOKEN, token);
		BasicNameValuePair user = new BasicNameValuePair(KEY_REQUEST_USER, context.getAccount());
		String value = HttpRequest.Post(context.getUrlManager().URL_TEAMS, accessToken,user);
		LogUtils.i(TAG, "验证 token   "+value);
		if(SC_UNAUTHORIZED.equals(value)){
			return false;
		}
		return true;
	}
	
	public static boolean updateToken(AppContext context,boolean isJump){
		// Exchanges the refresh token for new tokens. The reply keys here are capitalised
		// (AccessToken, RefreshToken), unlike login's.
		String refreshToken = context.getRefreshToken();
		List<NameValuePair> items = new ArrayList<NameValuePair>();
		items.add(new BasicNameValuePair(KEY_REQUEST_TYPE, "refreshToken"));
		items.add(new BasicNameValuePair("refreshtoken",refreshToken));
		String value = HttpRequest.Post(context.getUrlManager().URL_REFRESH_TOKEN, items);
		Log.i("test", "重新验证  *******  "+value);
		// Any reply other than "401" is tried as JSON; a null reply or missing key throws, the
		// exception is swallowed, and control falls through to the failure path.
		if(!SC_UNAUTHORIZED.equals(value)){
			try {
				JSONObject json = new JSONObject(value);
				context.setToken(json.getString("AccessToken"));
				context.setRefreshToken(json.getString("RefreshToken"));
				if(json.has("DisplayName")){
					AppContext.setUserName(json.getString("DisplayName"));
				}
				return true;
			} catch (Exception e) {
			}
		}
		
		// On failure with isJump, exits the session and starts SignInActivity;
		// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a non-activity context.
		if(isJump){
			context.exit();
			Intent intent = new Intent(context,SignInActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		return false;
	}
	
	/**
	 * Upload task: doInBackground returns a code string that onPostExecute turns into task state.
	 * "1" means uploaded, "2" forbidden, "-2" retry after a token refresh, "-3" service shut down,
	 * "-1" failure, and any other text is the server's message.
	 */
	public static class HttpMultipartPost extends AsyncTask<String, Integer, String>{
		String path;
		String title;
		AppContext appContext;
		
		ProgressEntity entity;
		HttpRequest.AbortPost abort;
		/**
		 * Set to the multipart body length just before posting, and read by the progress listener
		 * to turn bytes sent into a percentage; pro keeps the last published percentage.
		 */
		long totalSize ;
		int pro=0;
		
		public HttpMultipartPost(AppContext appContext,ProgressEntity content,HttpRequest.AbortPost abort){
			this.path = content.getPath();
			this.title = content.getTitle();
			this.entity = content;
			this.abort = abort;
			this.appContext = appContext;
		}
		@Override  
        protected void onPreExecute() {   
			
		}  
		
		/**
		 * Progress is published only when the whole percentage changes. For example, with
		 * totalSize 1000, num 505 publishes 50, and a later num 509 (still 50) publishes nothing.
		 */
		public MultipartEntity getMultipartEntity(){
			CustomMultipartEntity mEntity = new CustomMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
					null,Charset.forName("UTF-8"),new CustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {  
			    				long result=(long)(((float)num / totalSize)*100);
			    				if(pro!=result){
			    					pro = (int)result;
									publishProgress((int) (((float) num / totalSize) * 100));
			    				}
							}  
					});
			return mEntity;
		}
		
		/**
		 * MIME type and file name both come from the local path.
		 */
		public FileBody getFileBody(){
			String type = FileUtils.getFileMimeType(path);
			String name = FileUtils.getFileName(path);
			FileBody fileBody = new FileBody(new File(path), name,type,"UTF-8");
			return fileBody;
		}

		@Override  
		protected String doInBackground(String... params) {
			// The entity is marked running as soon as the background work starts, before any
			// request.
			entity.setSate(ProgressEntity.STATE_RUNING);
			try {
				FileBody fileBody = getFileBody();
				MultipartEntity mEntity = getMultipartEntity();
				
				ContentBody cbToken = new StringBody(appContext.getToken(),  
	                    Charset.forName("UTF-8"));
				ContentBody cbTitle = new StringBody(title,  
	                    Charset.forName("UTF-8"));
				ContentBody cbType = new StringBody(entity.getType(),  
	                    Charset.forName("UTF-8"));
				ContentBody cbRid= new StringBody(entity.getParentRid(),  
	                    Charset.forName("UTF-8"));
				ContentBody cbTeamCode= new StringBody(entity.getTeamCode(),  
	                    Charset.forName("UTF-8"));
				mEntity.addPart(KEY_REQUEST_FILE, fileBody);
				mEntity.addPart(KEY_REQUEST_TOKEN,cbToken);
				mEntity.addPart(KEY_REQUEST_TITLE,cbTitle);
				mEntity.addPart(KEY_REQUEST_TYPE, cbType);
				mEntity.addPart("parentRid", cbRid);
				mEntity.addPart(KEY_REQUEST_TID, cbTeamCode);
				// Measured after all parts are added, so the length covers the token, title, type,
				// parent and team fields as well as the file.
				totalSize = mEntity.getContentLength();
				// teamCode goes in the query string as well as in the body.
				String value = HttpRequest.Post(appContext.getUrlManager().URL_UPLOAD+"?teamCode="+entity.getTeamCode(), mEntity,abort);
				if(SC_UNAUTHORIZED.equals(value)&&oauthCount<MAX_OAUTH_COUNT){
					updateToken(appContext); //重新授权
					oauthCount++;
					// The upload is not retried in this task; onPostExecute sees -2 and starts a
					// new upload task, which sends the new token.
					return "-2";
				}else{
					
					if(value!=null){
						// Forbidden maps to "2" and the text "shutdown" to "-3", both checked
						// before JSON parsing.
						if(SC_FORBIDDEN.equals(value)){
							return "2";
						}else if("shutdown".equals(value)){
							return "-3";
						}
						
						JSONObject json = new JSONObject(value);
						LogUtils.i("test", "上传文件   "+value);
						// Any reply with a "success" key counts as uploaded, whatever its value;
						// otherwise the message is returned, which onPostExecute cannot parse and
						// so treats as a failure.
						if(json.has("success")){
							return "1";
						}else{
							return json.getString("message");
						}
					}
				}
			} catch (Exception e) {  
				e.printStackTrace();
			}
			// Reached on a null reply or any exception.
			oauthCount=0;
			return "-1";
		}  
		@Override
		protected void onProgressUpdate(Integer... values) {  
			// Runs on the main thread, so the entity can update its progress directly.
			entity.updateProgress(values[0]);
		}  

		@Override  
		protected void onPostExecute(String result) {
			System.out.println("result: " + result);
			if(result!=null){
				// Text that is not a number, such as a server message, stays -1 and falls to the
				// failure state.
				int code = -1;
				try{
					code = Integer.valueOf(result);
				}catch(Exception e){
					
				}
				switch (code) {
				
				case 1:
					//上传成功
					entity.setSate(ProgressEntity.STATE_FINISH);
					break;
				case 2:entity.setSate(ProgressEntity.STATE_LIMIT);
					break;
				case -2:
					upload(appContext, entity, abort);
					break;
				default:entity.setSate(ProgressEntity.STATE_FAILE);
					break;
				}
			
				// Forbidden stops the whole queue: every waiting task is marked limited and moved
				// to the front of performTaskList. For example, taskList [A,B] puts B then A at
				// the front, because each one is inserted at index 0.
				if(code==2){
					for(ProgressEntity item : AppContext.taskList){
						item.setSate(ProgressEntity.STATE_LIMIT);
						AppContext.performTaskList.add(0,item);
					}
					AppContext.taskList.clear();
					appContext.saveTaskList();
					Intent intent = new Intent("net.dorrovel.ddl.android.task");
					appContext.sendBroadcast(intent);
					Toast.makeText(appContext, "任务失败，无操作权限", Toast.LENGTH_SHORT).show();
				}else if(code==-3||code==-2){
					// 服务关闭或重新上传时不处理任务列表
				}else{
					// Success and failure both move this entity to the finished list and start the
					// next task. When the queue is empty, the notification is cleared and a
					// completion toast shown.
					AppContext.performTaskList.add(0,entity);
					AppContext.taskList.remove(entity);
					appContext.saveTaskList();
					Intent intent = new Intent("net.dorrovel.ddl.android.task");
					appContext.sendBroadcast(intent);
					appContext.runTask();
					if(AppContext.taskList.size()==0){
						appContext.notif(false);
						Toast.makeText(appContext, "上传完成", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}  
	  
		@Override  
		protected void onCancelled() {  
			System.out.println("cancle");   
		}  
	   
	}

	/**
	 * Upload through the agent endpoint. It keeps the progress counting and the result handling of
	 * the parent, but builds its own body with plain Content-Disposition headers, identifies the
	 * user by uid in the URL and sends no access token.
	 */
	public static class HttpMultipartProxyPost extends HttpMultipartPost{

		public HttpMultipartProxyPost(AppContext appContext,ProgressEntity content,HttpRequest.AbortPost abort) {
			super(appContext,content,abort);
		}

		@Override  
        protected void onPreExecute() {   
			
		} 
		/**
		 * Wraps a body so its part header is only form-data with the field name, without the
		 * filename the default header would add.
		 */
		public FormBodyPart formatFormBodyPart(String name,ContentBody body){
			FormBodyPart customBodyPart = new FormBodyPart(name, body){
				@Override
				protected void generateContentDisp(ContentBody body){
				        addField(MIME.CONTENT_DISPOSITION, "form-data; name=\"" + getName() + "\"");
				    }
			};
			return customBodyPart;
		}
		
		@Override 
		protected String doInBackground(String... params) {
			entity.setSate(ProgressEntity.STATE_RUNING);
			try {
				FileBody fileBody = this.getFileBody();
				ContentBody cbRid= new StringBody(entity.getParentRid(),  
	                    Charset.forName("UTF-8"));
				ContentBody cbTeamCode= new StringBody(entity.getTeamCode(),  
	                    Charset.forName("UTF-8"));
				// The same time-based boundary is given to both the entity and PostTest, so the
				// boundary in the request header matches the one in the body.
				final String BOUNDARY = "----------"+System.currentTimeMillis();
				CustomMultipartEntity mEntity = new CustomMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
						BOUNDARY,Charset.forName("UTF-8"),new CustomMultipartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {  
				    			long result=(long)(((float)num / totalSize)*100);
				    			if(pro!=result){
				    				pro = (int) result;
									publishProgress((int) (((float) num / totalSize) * 100));
				    			}
								}  
						});
				// The file part keeps its filename in the disposition, because the receiving side
				// needs it to name the stored file.
				FormBodyPart customBodyPart = new FormBodyPart(KEY_REQUEST_FILE, fileBody){
					@Override
					protected void generateContentDisp(ContentBody body){
						String fieldName = getName();
						String fileNamePart = "; filename=\"" + getBody().getFilename() + "\"";
						addField(MIME.CONTENT_DISPOSITION, "form-data; name=\"" +fieldName+"\""+fileNamePart);
					    }
				};
				mEntity.addPart(customBodyPart);
				mEntity.addPart(formatFormBodyPart("serialName",new StringBody("true")));
				mEntity.addPart(formatFormBodyPart("parentRid",cbRid));
				mEntity.addPart(formatFormBodyPart(KEY_REQUEST_TID,cbTeamCode));
				// Measured after the four parts are added, so progress percentages cover the whole
				// body.
				totalSize = mEntity.getContentLength();
				String value = HttpRequest.PostTest(appContext.getUrlManager().AGENT_UPLOAD+"?uid="+AppContext.getInstance().getAccount(), mEntity,BOUNDARY,abort);
				if(value!=null){
					if("shutdown".equals(value)){
						return "-3";
					}
					
					JSONObject json = new JSONObject(value);
					LogUtils.i("test", "上传文件   "+value);
					// The agent server reports success as code 0; any other code returns its "msg"
					// text, which the parent's onPostExecute treats as a failure. There is no 401
					// check on this path.
					int code = json.getInt("code");
					if(code==0){
						return "1";
					}else{
						return json.getString("msg");
					}
				}
			} catch (Exception e) {  
				e.printStackTrace();
			}
			oauthCount=0;
			return "-1";
		}
		
	}

	public static int plumbAgent(String email) {
		return 404;
	}
	
	public static boolean authAgent(String email) {
		return false;
	}

	/**
	 * 检查文件是否存在 
	 */
	public static boolean checkAgentFile(Document doc) {
		// Asks the agent service whether the file is available before downloading. The item type
		// is sent under "func" here, with uid and title; true only when the reply parses and has
		// code 0.
		boolean isSucc = false;
		Map<String, String> items = new HashMap<String, String>();
		items.put(KEY_REQUEST_PID, doc.getItemId());
		items.put(KEY_REQUEST_TID, AppContext.getInstance().getTeamCode());
		items.put(KEY_REQUEST_TYPE, doc.getItemType());
		items.put("uid", AppContext.getInstance().getAccount());
		items.put(FILENAME, doc.getTitle());
		String value = HttpRequest.Get(AppContext.getInstance().getUrlManager().AGENT_DOWNLOAD_PRE,items );
		if(value!=null&&!"".equals(value)){
			try {
				JSONObject json = new JSONObject(value);
				int code = json.getInt("code");
				if(code==0){
					isSucc = true;
				}
			} catch (Exception e) {
			}
		}
		
		return isSucc;
	}
	
	/**
	 * 获取穿透列表
	 */
	public static List<AgentDocument> loadAgentList(String user){
		// Lists agent files for user. Each entry becomes an AgentDocument with item type "DFile"
		// and the status the server sends; a parse error keeps the entries read so far.
		List<AgentDocument> list = new ArrayList<AgentDocument>();
		String value = HttpRequest.Get(AppContext.getInstance().getUrlManager().AGENT_LIST, "uid", user);
		if(value!=null&&!"".equals(value)){
			try {
				JSONObject json = new JSONObject(value);
				JSONArray jsonArray = json.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					AgentDocument doc = new AgentDocument();
					doc.setTitle(jsonObject.getString("file_name"));
					doc.setItemId(jsonObject.getString("rid"));
					doc.setItemType("DFile");
					doc.setAgent_status(jsonObject.getInt("status"));
					list.add(doc);
				}
			} catch (Exception e) {
			}
		}
		return list;
	}
}
