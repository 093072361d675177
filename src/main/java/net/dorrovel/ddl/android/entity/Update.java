/*
 * Turns a server JSON array of notice events about one item into an Update. Each element becomes
 * an Event, the first element's target becomes the update's Document, and a count per operation
 * display name is kept alongside. Callers then read the events by position, a summary string of
 * those counts, a deletion flag, and a drawable id chosen from the target's type or title. The
 * date and tag flag are only stored here for the caller.
 */
package net.dorrovel.ddl.android.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Update implements Serializable {
    /**
     * Starts as an empty Document, so getDocument and getIcon have a target even before parsing or
     * after an empty array.
     */
    private Document target = new Document();
    public ArrayList<Event> events = new ArrayList<Event>();
    public ArrayList<Event> getEvents() {
		return events;
	}
	/**
	 * Maps each operation display name to how many parsed events carried it; only addOperCount
	 * fills it.
	 */
	public HashMap<String, Integer> operCount = new HashMap<String, Integer>();
    private String date = "";
	/**
	 * Set by parse(JSONArray) once any event's operation display name equals "删除"; nothing here
	 * resets it.
	 */
	public boolean isDele = false;
    private boolean isShowTag = false;
    private Event getEvent(){
    	return new Event();
    }
    
    public static class Event implements Serializable {
    	public String displayType;
		public  String eventId;
    	public  String id;
    	public Document target = new Document();
    	public  String noticeStatus;
    	public  String reason;
    	public  String operName;
    	public  String operDiaplayName;
    	public  String recipient;
    	public  String time;
    	public  String tid;
    	public  String noticeType;
    	public  String userId;
    	public  String userName;
    	public  String userType;
    	public  String userTypeDisplay;
    	public  int targetVersion;
    	public  String messge = "";
    	public String  getOper(){
    		// Example: userName "A", operDiaplayName "编辑", displayType "页面" gives "A  编辑了页面"; the
    		// "@了我" case drops the "了" plus type suffix.
    		if (operDiaplayName.equals("@了我")) {
    			return userName+"  "+operDiaplayName;
			}else {
				return userName + "  "+operDiaplayName+"了"+displayType;
			}
    	}
    }
   
    public  Event getEvent(int pos){
    	return this.events.get(pos);
    }
    
    /**
     * Every key read with getString, getJSONObject or getInt must be present, or the JSONException
     * reaches the caller; only message may be missing or null.
     */
    public static Event parse(JSONObject json) throws JSONException{
    	Event event = new Event();
		Document doc = new Document();
		JSONObject jsonTarget = json.getJSONObject("target");
		doc.setItemId(jsonTarget.getString("id"));
		doc.setrId(jsonTarget.getString("id"));
		doc.setTitle(jsonTarget.getString("name"));
		// targetVersion is read twice, as a string for the Document and as an int below, so it
		// must also parse as an integer.
		doc.setLastVersion(json.getString("targetVersion"));
		String type = jsonTarget.getString("type");
		// Any type other than DPage or DFile, Folder included, is flagged as a bundle.
		if ("DPage".equals(type)) {
			doc.setPage(true);
		}else if ("DFile".equals(type)) {
			doc.setFile(true);
		}else {
			doc.setBundle(true);
		}
		doc.setItemType(type);
		doc.setFileType(jsonTarget.getString("name"));
		event.displayType =(jsonTarget.getString("typeDisplay"));
		event.target = doc;
		event.reason =(json.getString("reason"));
		event.noticeStatus =(json.getString("noticeStatus"));
		event.recipient =(json.getString("recipient"));
		event.time =(json.getString("occurTimeStr"));
		event.id =(json.getString("id"));
		event.eventId =(json.getString("eventId"));
		event.tid =(json.getString("tid"));
		event.targetVersion =(json.getInt("targetVersion"));
		event.noticeType =(json.getString("noticeType"));
		JSONObject jsonOPer = json.getJSONObject("operation");
		event.operName =(jsonOPer.getString("name"));
		event.operDiaplayName =(jsonOPer.getString("displayName"));
		// messge stays "" when message is missing, null or blank; otherwise it is stored wrapped
		// in double quotes, so hi becomes "hi".
		boolean isNull = json.isNull("message");
		if (!isNull) {
			String msg = json.getString("message");
			if (!msg.trim().equals("")) {
				event.messge =("\""+json.getString("message")+"\"");
			}
		}
		JSONObject jsonActor = json.getJSONObject("actor");
		event.userId =(jsonActor.getString("id"));
		event.userTypeDisplay =(jsonActor.getString("typeDisplay"));
		event.userName =(jsonActor.getString("name"));
		event.userType =(jsonActor.getString("type"));
    	return event;
    }
    /**
     * The first malformed element stops the loop: the exception is only printed and the events
     * already added are kept, so a bad third element yields an Update with two events.
     */
    public static Update parse(JSONArray jsonArr){
    	Update update = new Update();
		try {
			int len = jsonArr.length();
    		for (int i = 0; i < len; i++) {
    			JSONObject json=jsonArr.getJSONObject(i);
    			Update.Event event = parse(json);
    			// Later elements' targets never replace the first one.
    			if (i == 0) {
    				update.setDocument(event.target);
				}
    			update.addOperCount(event.operDiaplayName);
    			if (event.operDiaplayName.equals("删除")) {
    				update.isDele = true;
				}
    			update.addEvent(event);
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return update;
    }
    /**
     * Appends the whole list without the duplicate check done by the single-event overload.
     */
    public void addEvent(ArrayList<Event> event){
    	events.addAll(event);
    }
    public void addEvent(Event event){
    	// Event does not override equals, so this only rejects the very same instance; two events
    	// parsed from identical JSON are both kept.
    	if (!events.contains(event)) {
    		events.add(event);
    	}
    }
    public  int getEventSize(){
    	return events.size();
    }
	public void setDocument(Document d) {
		target = d;
	}
	public Document getDocument() {
		return target;
	}
	
	public boolean isDele(){
		return  isDele;
	}
    /**
     * The first occurrence stores 1 and each later one adds 1, so three events with the same name
     * give 3.
     */
    public void addOperCount(String operDisplayName){
    	if (operCount.containsKey(operDisplayName)) {
			operCount.put(operDisplayName, operCount.get(operDisplayName)+1) ;
		}else {
			operCount.put(operDisplayName, 1);
		}
    }
    /**
     * Example: counts {A=2, 删除=1} give "A了2次   "; deletions are left out, and the order follows
     * HashMap iteration, so it is not fixed.
     */
    public String getOperCount(){
    	StringBuilder sb = new StringBuilder();
    	for (Map.Entry<String, Integer> entry: operCount.entrySet()) {
    		if (!entry.getKey().equals("删除")) {
    			sb.append(entry.getKey()+"了"+String.valueOf(entry.getValue())+"次"+"   ");
			}
		}
    	
    	return sb.toString();
    }
    /**
     * Folder is matched here although parse flags it as a bundle; any unlisted type gets the
     * collection drawable.
     */
    public int getIcon() {
        int icon;
        if ("DPage".equals(target.getItemType())) {
            icon = R.drawable.d_page;
        }
        else if ("Folder".equals(target.getItemType())) {
            icon = R.drawable.d_bundle;
        }
        else if ("DFile".equals(target.getItemType())) {
            // File icons come from AppContext.getFileIcon using the title, not from getFileIcon
            // below.
            icon = AppContext.getFileIcon(target.getTitle());
        }
        else icon = R.drawable.d_collection;
        return icon;
    }
	/**
	 * Matches by substring on the lowercased text, and the first hit wins, so "doc.pdf" gets the
	 * doc drawable; null or no match gives the generic file drawable.
	 */
	public int getFileIcon(String fileType) {
        int iconID = R.drawable.d_file;
        if (fileType == null) {
           
        }
        else {
            String type = fileType.toLowerCase();
            if (type.contains("doc")) {
                iconID = R.drawable.d_doc;
            }
            else if (type.contains("ppt")) {
                iconID = R.drawable.d_ppt;
            }
            else if (type.contains("xls")) {
                iconID = R.drawable.d_xls;
            }
            else if (type.contains("pdf")) {
                iconID = R.drawable.d_pdf;
            }
            else if (type.contains("png") || type.contains("jpg") || type.contains("bmp") || type.contains("gif")) {
                iconID = R.drawable.d_img;
            }
            else if (type.contains("zip")||type.contains("rar")) {
                iconID = R.drawable.d_zip;
            }
        }
        return iconID;
    }
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public boolean isShowTag() {
		return isShowTag;
	}
	public void setShowTag(boolean isShowTag) {
		this.isShowTag = isShowTag;
	}
	
}
