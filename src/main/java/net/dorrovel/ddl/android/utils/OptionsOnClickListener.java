/*
 * Drives the options menu for one document. A click on the options row or its icon opens a popup
 * whose buttons come back into onClick, and the popup's "more" button opens a list dialog whose
 * rows come back into onItemClick. Each server call (rename, delete, star toggle, star lookup,
 * share link, share cancel, agent file check) runs on a new Thread and returns to the UI thread
 * through a Handler or runOnUiThread. Results are reported by a toast, by a broadcast carrying
 * pos, or through OperateListener. The popup sits in the static dia field, so it is shared by
 * every instance and later dismiss calls close whichever popup was opened last.
 */
package net.dorrovel.ddl.android.utils;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ThemeShareCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.ui.page.PageCommentActivity;
import net.dorrovel.ddl.android.ui.page.PageCopyActivity;
import net.dorrovel.ddl.android.ui.page.PageExportActivity;
import net.dorrovel.ddl.android.ui.page.PageFolderOperActivity;
import net.dorrovel.ddl.android.ui.page.PageMemeberActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件更多操作，点击事件
 */
public class OptionsOnClickListener implements View.OnClickListener,AdapterView.OnItemClickListener {
    
    /**
     * Passed to OperateListener.oper once the server confirms a rename and doc already holds the
     * new title.
     */
    public static final int OPER_RENAME=10000000;
    /**
     * Position of the document in the caller's list, echoed as the "pos" extra of each broadcast
     * and of the move/copy intent so the receiver can find the row.
     */
    private int pos=-1;
    private Document doc;
    /**
     * Broadcast action sent when delete reports status 1; it comes from the caller, so each list
     * screen can listen for its own action.
     */
    private String action;
    private OperateListener mOperListener;
    private AppContext appContext;
    private boolean isDialog=false;
    /**
     * List dialog built by more(); onItemClick closes it before acting on the chosen row.
     */
    private Dialog mMoreDia;
    /**
     * Star box of the current popup, assigned only when the popup is built for a document without
     * a share URL; the star click, loadPageInfo and changeStarmark all read it.
     */
    private CheckBox mStarmark;
    /**
     * Static, so it holds the most recent popup across all instances; most dismiss calls check it
     * for null first, which covers the case where no popup was opened.
     */
    public static Dialog dia;
    public OptionsOnClickListener(Document doc,OperateListener operListener,String action,int pos,boolean isDialog){
        this.isDialog=isDialog;
        this.doc=doc;
        this.pos=pos;
        this.action=action;
        this.mOperListener=operListener;
        // Hands operListener to the app-wide AppContext singleton as well as keeping it in this
        // instance.
        appContext=AppContext.getInstance();
        appContext.setOperateListener(operListener);
    }
    @Override
    public void onClick(View v) {
        // options_icon and options_lay open the popup; every other id is a popup button that gets
        // this same listener while the popup is built.
        switch(v.getId()){
        // The update and notice rows set this listener on the box itself.
        case R.id.options_icon:
        case R.id.options_lay:
            // On options_lay the box is found among the children; on options_icon v is the box
            // itself, and View.findViewById also matches the view it is called on.
            CheckBox checkBox=(CheckBox) v.findViewById(R.id.options_icon);
            checkBox.setChecked(true);
            // A bundle with no share URL skips the popup and goes straight to the list dialog, so
            // the box is unchecked again right away.
            if(doc.isBundle()&&TextUtils.isEmpty(doc.getShareUrl())){
                more();
                checkBox.setChecked(false);
                break;
            }
            dia=DialogUtils.showOptionsDia(v.getContext(),checkBox,isDialog);
            // A share URL marks a shared item: the share button becomes "cancel share", comment,
            // delete, copy and star are hidden, and only the share button gets this listener.
            if(!TextUtils.isEmpty(doc.getShareUrl())){
                dia.findViewById(R.id.options_comment).setVisibility(View.GONE);
                Button shareBtn=(Button) dia.findViewById(R.id.options_share);
                shareBtn.setText(R.string.share_cancel);
                shareBtn.setOnClickListener(this);
                dia.findViewById(R.id.options_dele).setVisibility(View.GONE);
                dia.findViewById(R.id.options_copy).setVisibility(View.GONE);
                dia.findViewById(R.id.options_star).setVisibility(View.GONE);
                break;
            }
            // options_layout only closes the popup when clicked.
            dia.findViewById(R.id.options_layout).setOnClickListener(this);
            dia.findViewById(R.id.options_comment).setOnClickListener(this);
            dia.findViewById(R.id.options_share).setOnClickListener(this);
            dia.findViewById(R.id.options_dele).setOnClickListener(this);
            //不显示副本
            dia.findViewById(R.id.options_copy).setVisibility(View.GONE);
            View mOptionsMore=dia.findViewById(R.id.options_more);
            mOptionsMore.setVisibility(View.VISIBLE);
            // The "more" entry opens the list dialog handled by onItemClick.
            mOptionsMore.setOnClickListener(this);
            //添加星标
            mStarmark = (CheckBox) dia.findViewById(R.id.options_star);
            mStarmark.setOnClickListener(this);
            // The label follows the check state, so it reads "remove star" while checked; this
            // also relabels the box when loadPageInfo later sets the state.
            mStarmark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    if(isChecked){
                        mStarmark.setText(R.string.removeStar);
                    }else{
                        mStarmark.setText(R.string.star);
                    }
                }
            });
            // Runs after the change listener is registered, so the fetched star state also updates
            // the label.
            loadPageInfo();
            break;
        case R.id.options_layout:
            dia.dismiss();
            break;
        case R.id.options_share:
            // The same button either cancels an existing share or starts a new one, depending on
            // whether a share URL exists.
            if(!TextUtils.isEmpty(doc.getShareUrl())){
                deleteShare();
            }else{
                startShare();
            }
            break;
        case R.id.options_dele:
            dia.dismiss();
            // The popup closes before the confirmation appears; delete runs only if the user
            // confirms.
            DialogUtils.showDeleNotify(appContext, doc.isPage(), new DialogUtils.myOnClickListener(){
                @Override
                public void onClick() {
                    delete();
                }
            });
            break;
        case R.id.options_comment:
            startComment();
            break;
        case R.id.options_star:
            // CompoundButton toggles itself before calling the click listener, so isChecked is
            // already the new state the user asked for.
            changeStarmark(mStarmark.isChecked());
            break;
        case R.id.options_more:
            more();
            break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        mMoreDia.dismiss();
        // For pages and bundles the position is shifted by one, so their row 0 runs case 1 (move)
        // and export is never reached from those menus.
        position=(doc.isPage()||doc.isBundle())?position+1:position;
        switch(position){
        case 0:
            starExport();
            break;
        case 1:
            startMoveOrCopy(R.string.move);
            break;
        case 2:
            startMoveOrCopy(R.string.copy);
            break;
        case 3:
            showRename();
            break;
        case 4:
            startShare();
            break;
        case 5:
            // Case 5 acts only for bundles: it confirms, closes any open popup, then deletes.
            if(doc.isBundle()){
                DialogUtils.showDeleNotify(appContext, false, new DialogUtils.myOnClickListener(){
                    @Override
                    public void onClick() {
                        if(dia!=null){
                            dia.dismiss();
                        }
                        delete();
                    }
                });
            }
            break;
        }
    }
    /**
     * Opens the folder picker at the root, using a synthetic Document titled with the team name
     * and rId "0". The picker receives the item's rid and parentRid, and type is the string
     * resource id (move or copy).
     */
    public void startMoveOrCopy(int type){
        Document docment=new Document();
        docment.setTitle(AppContext.getInstance().getTeamName());
        docment.setrId("0");
        Intent intent=new Intent(appContext,PageFolderOperActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is set because the screen is launched through appContext rather
        // than through an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("doc", docment);
        intent.putExtra("type", type);
        intent.putExtra("rid", doc.getrId());
        intent.putExtra("parentRid", doc.getParentRid());
        intent.putExtra("pos", pos);
        appContext.startActivity(intent);
        if(dia!=null){
            dia.dismiss();
        }
    }
    public void showRename(){
        // The rename dialog returns the entered name through an ImageLoader.OnLoaded callback.
        DialogUtils.showRenameDialog(appContext, doc, new ImageLoader.OnLoaded() {
            @Override
            public void onLoaded(String name) {
                rename(name);
            }
        });
    }
    public void deleteShare(){
        // Called only from the share button, which exists only while the popup is open.
        dia.dismiss();
        final Dialog loadingDialog=DialogUtils.showFileDialog(appContext,R.string.share_cancel_ing);
        loadingDialog.show();
        new Thread(new Runnable(){
            @Override
            public void run() {
                List<String> rids=new ArrayList<String>();
                // The server call takes a list of rids; one is sent here.
                rids.add(doc.getrId());
                final boolean isSucc=AppClient.deleteShare(rids,AppContext.isBetaModel);
                // The result goes back to the UI thread of the Activity that appContext currently
                // tracks.
                appContext.getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        if(isSucc){
                            // On success the page list is told through its share action, with pos
                            // identifying the row.
                            Intent intent=new Intent("net.dorrovel.ddl.android.ui.page.PageFragment.share");
                            intent.putExtra("pos", pos);
                            appContext.sendBroadcast(intent);
                        }else{
                            SystemUtils.toastShort(appContext, R.string.share_cancel_failed);
                        }
                    }
                });
            }
        }).start();
    }
    public void rename(final String name){
        // This local dia shadows the static popup, so only the progress dialog is closed below.
        final Dialog dia=DialogUtils.showFileDialog(appContext, R.string.renameing);
        dia.show();
        // A Handler built with no arguments binds to the calling thread's Looper, so handleMessage
        // runs on the UI thread that called rename.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                dia.dismiss();
                // This failure text stays if the reply is null or is not valid JSON.
                String result="重命名失败";
                if(msg.obj!=null){
                    String value=(String) msg.obj;
                    try {
                        JSONObject json=new JSONObject(value);
                        // The reply holds a boolean "result". On true, resource.title is the
                        // server's title, written to doc before OPER_RENAME is signalled; on
                        // false, "message" is shown as the toast.
                        boolean status=json.getBoolean("result");
                        if(status){
                            result="重命名成功";
                            JSONObject resource=json.getJSONObject("resource");
                            String title=resource.getString("title");
                            doc.setTitle(title);
                            mOperListener.oper(OPER_RENAME);
                        }else{
                            result=json.getString("message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Toast.makeText(appContext, result, Toast.LENGTH_SHORT).show();
            }
        };
        new Thread(new Runnable(){
            @Override
            public void run() {
                String result=appContext.rename(doc.getrId(), name);
                Message msg=new Message();
                msg.obj=result;
                handler.sendMessage(msg);
            }
        }).start();
    }
    /**
     * 更多
     */
    public void more(){
        if(dia!=null){
            dia.dismiss();
        }
        List<Map<String,Object>> data=new ArrayList<Map<String,Object>>();
        // Chooses the menu by type: page_more for pages, bundle_more for bundles, options_more
        // otherwise; pages are tested first.
        String[] items=appContext.getResources().getStringArray(doc.isPage()?R.array.page_more:doc.isBundle()?R.array.bundle_more:R.array.options_more);
        for(String item:items){
            // Each row is a map holding its label under the key "name".
            Map<String,Object> map=new HashMap<String,Object>();
            map.put("name", item);
            data.add(map);
        }
        mMoreDia=DialogUtils.showListviewDialog(appContext, data);
        mMoreDia.show();
        ListView lv=(ListView) mMoreDia.findViewById(R.id.dia_lv);
        lv.setOnItemClickListener(this);
    }
    /**
     * 分享
     */
    public void startShare(){
        // The ShareSDK sheet is used only outside beta mode, for documents that are neither pages
        // nor encrypted; every other case opens the member screen.
        if(!AppContext.isBetaModel&&!doc.isPage()&&!doc.isEncrypt()){
            if(dia!=null){
                dia.dismiss();
            }
            // The icon is written to a temp file first because the share sheet takes an image
            // path.
            String iconPath=getIcon();
            showShare(iconPath);
        }else{
            startActivity(PageMemeberActivity.class);
        }
    }
    /**
     * Decodes the share drawable chosen for this document and writes it as PNG to a temp cache
     * file. Returns the absolute path, or null if opening or writing the file fails.
     */
    public  String getIcon(){
        int drawableId=FileUtils.getShareIcon(doc);
        Bitmap bitmap = BitmapFactory.decodeResource(appContext.getResources(), drawableId);
        File file = ImageCache.getTempCachePath(appContext);
        String iconPath = null;
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            iconPath = file.getAbsolutePath();
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return iconPath;
    }
    /**
     * 评论
     */
    public void startComment(){
        startActivity(PageCommentActivity.class);
    }
    /**
     * 复制副本
     */
    public void starCopy(){
        startActivity(PageCopyActivity.class);
    }
    public void starExport(){
        // For an authorized agent, a worker thread first checks whether the agent already has the
        // file, then export decides; otherwise the export screen opens with isAgent false.
        if(AppContext.getInstance().isAuthAgent()){
            // This local progress dialog shadows the static popup.
            final Dialog dia=DialogUtils.showDialog(appContext, R.string.download_pre);
            dia.show();
            new Thread(new Runnable(){
                @Override
                public void run() {
                    final boolean isExits=AppClient.checkAgentFile(doc);
                    AppContext.getInstance().getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            dia.dismiss();
                            export(isExits);
                        }
                    });
                }
            }).start();
        }else{
            startActivity(PageExportActivity.class,false);
        }
    }
    /**
     * Without the agent copy, the user picks proxy or direct: proxy shows a toast that the agent
     * download has started, direct opens export with isAgent false. With the copy, export opens
     * with isAgent true.
     */
    public void export(boolean isExits){
        if(!isExits){
            DialogUtils.showNotify(appContext, R.string.auth_download_notify, R.string.download_proxy,R.string.download_direct, new DialogUtils.myOnClickListener(){
                @Override
                public void onClick() {
                    dia.dismiss();
                    SystemUtils.toastShort(appContext, R.string.agent_down_start);
                }
                @Override
                public void onClickCancel(){
                    startActivity(PageExportActivity.class,false);
                }
            });
        }else{
            startActivity(PageExportActivity.class,isExits);
        }
    }
    /**
     * 
     * @param clazz 要启动的Activity
     */
    public void startActivity(Class<?> clazz){
        startActivity(clazz,false);
    }
    /**
     * Every launched screen receives the document as "doc" and the isAgent flag, and any open
     * popup is closed after launch; the one-argument overload passes false.
     */
    public void startActivity(Class<?> clazz,boolean isAgent){
        Intent intent=new Intent(appContext,clazz);
        intent.putExtra("doc", doc);
        intent.putExtra("isAgent", isAgent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
        if(dia!=null){
            dia.dismiss();
        }
    }
    /**是否收藏*/
    public void loadPageInfo(){
        // Reads the star state off the UI thread; setChecked in the Handler also fires the label
        // listener.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Object obj=msg.obj;
                if(obj!=null){
                    boolean isMark=(Boolean) obj;
                    mStarmark.setChecked(isMark);
                }
            }
        };
        new Thread(new Runnable(){
            @Override
            public void run() {
                // The lookup uses the item id and item type, not rId.
                boolean isMark=appContext.isMark(doc.getItemId(),doc.getItemType());
                Message msg=new Message();
                msg.obj=isMark;
                handler.sendMessage(msg);
            }
        }).start();
    }
    /**删除*/
    public void delete(){
        // This local progress dialog shadows the static popup.
        final Dialog dia=DialogUtils.showDialog(appContext, R.string.deleing);
        dia.show();
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                dia.dismiss();
                // The noun prefix is file, page, or otherwise Bundle; most status cases append
                // their reason to it.
                String message=doc.isFile()?"文件":(doc.isPage()?"页面":"Bundle");
                super.handleMessage(msg);
                // Status codes from delePage: -3 already deleted, -2 does not exist, -1 locked
                // while someone edits, 0 no permission (replaces the noun), 1 success and
                // broadcast action with pos, 2 failure. Any other code closes the dialog without a
                // toast.
                switch(msg.what){
                case -3:
                    message+="已被删除";
                    Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    message+="不存在";
                    Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    message+="有人在编辑，操作被锁定，不能删除";
                    Toast.makeText(appContext,message, Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    message="您没有权限进行该操作";
                    Toast.makeText(appContext,message, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(appContext,"删除成功", Toast.LENGTH_SHORT).show();
                    Intent intent=new Intent(action);
                    intent.putExtra("pos", pos);
                    appContext.sendBroadcast(intent);
                    break;
                case 2:
                    message+="删除失败";
                    Toast.makeText(appContext,message, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        };
        new Thread(new Runnable(){
            @Override
            public void run() {
                int status=appContext.delePage(doc.getrId(),doc.getItemId(),doc.getItemType());
                // The status travels as msg.what.
                handler.sendEmptyMessage(status);
            }
        }).start();
    }
    
    private void showShare(final String iconPath) {
        ShareSDK.initSDK(appContext);
        final OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        oks.setTitle(appContext.getString(R.string.share_title));
        oks.setText(doc.getTitle());
        oks.setImagePath(iconPath);
        oks.setLatitude(23.056082f);
        oks.setLongitude(113.38571f);
        oks.setDialogMode();
        // The share link is created only after a platform is chosen; its url and text are then put
        // into every platform's parameters before oks.share.
        oks.setThemeShareCallback(new ThemeShareCallback(){
            @Override
            public void doShare(final HashMap<Platform, HashMap<String, Object>> data) {
                createShareUrl(new OnLoadedListener(){
                    @Override
                    public void onLoaded(Object obj) {
                        Map<String,String> result=(Map<String, String>) obj;
                        String content=null;
                        // An absent, empty or literal "null" fetch code gives the bare title;
                        // otherwise the title is followed by the formatted fetch code.
                        if(TextUtils.isEmpty(result.get("fetchCode"))||"null".equals(result.get("fetchCode"))){
                            content=doc.getTitle();
                        }else{
                            content=doc.getTitle()+"("+appContext.getString(R.string.fetch_code, result.get("fetchCode"))+")";
                        }
                        for (Map.Entry<Platform, HashMap<String, Object>> entry : data.entrySet()) {
                            entry.getValue().put("url", result.get("url"));
                            entry.getValue().put("text", content);
                            // 朋友圈走title为分享内容
                            Platform platform = entry.getKey();
                            // WechatMoments shows the title field as the shared content, so it
                            // gets the same text.
                            if (platform.getName().equals("WechatMoments")) {
                                entry.getValue().put("title", content);
                            }
                        }
                        oks.share(data);
                    }
                });
            }
        });
        // Two custom entries are added to the sheet: share to team, which opens the member screen,
        // and copy link.
        Bitmap logo = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.share_team);
        String label = appContext.getResources().getString(R.string.share_team);
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                //分享到团队
                startActivity(PageMemeberActivity.class);
                oks.finish();
            }
        };
        oks.setCustomerLogo(logo, label, listener);
        logo = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.share_link);
        label = appContext.getResources().getString(R.string.copy_link);
        listener = new View.OnClickListener() {
            public void onClick(View v) {
                createShareUrl(new OnLoadedListener(){
                    @Override
                    public void onLoaded(Object obj) {
                        Map<String,String> result=(Map<String, String>) obj;
                        String content=null;
                        // Without a fetch code the bare url is copied; with one, copy_link_content
                        // is formatted with the url and the code.
                        if(TextUtils.isEmpty(result.get("fetchCode"))||"null".equals(result.get("fetchCode"))){
                            content=result.get("url");
                        }else{
                            content=appContext.getString(R.string.copy_link_content, result.get("url"),result.get("fetchCode"));
                        }
                        SystemUtils.copy(appContext, content);
                        Toast.makeText(appContext, R.string.copy_link_succ, Toast.LENGTH_SHORT).show();
                    }
                });
                // The sheet closes at once while the link is still being created; the copy and the
                // toast follow when the callback runs.
                oks.finish();
            }
        };
        oks.setCustomerLogo(logo, label, listener);
        oks.show(appContext);
    }
    //创建分享链接
    public void createShareUrl(final OnLoadedListener listener){
        final Dialog dia=DialogUtils.showDialog(appContext, R.string.create_link);
        dia.show();
        new Thread(new Runnable(){
            @Override
            public void run() {
                final Map<String,String> result=AppClient.createShareUrl(doc.getItemId(), false);
                appContext.getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        dia.dismiss();
                        // Success is judged only by the presence of a "url" key; the listener runs
                        // on the UI thread.
                        if(result.containsKey("url")){
                            listener.onLoaded(result);
                        }else{
                            SystemUtils.toastShort(appContext, R.string.create_link_failed);
                        }
                        
                    }
                });
            }
            
        }).start();
    }
    /**
     * 加星标或删除星标
     * @param isChecked
     */
    public void changeStarmark(final boolean isChecked){
        // The Handler runs on the UI thread that called changeStarmark.
        final Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Object obj=msg.obj;
                if(obj!=null){
                    boolean result=(Boolean) obj;
                    if(result){
                        Toast.makeText(appContext, isChecked?"标记星标成功":"移除星标成功", Toast.LENGTH_SHORT).show();
                        // Only a removal broadcasts ACTION_STAR with pos; adding a star sends
                        // nothing.
                        if(!isChecked){
                            Intent intent=new Intent(ACTION_STAR);
                            intent.putExtra("pos", pos);
                            appContext.sendBroadcast(intent);
                        }
                    }else{
                        // On failure the box is set back, and the change listener restores the
                        // matching label.
                        mStarmark.setChecked(!isChecked);
                        Toast.makeText(appContext, isChecked?"标记星标失败":"移除星标失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        new Thread(new Runnable(){
            @Override
            public void run() {
                boolean result=false;
                // The new check state decides whether the star is added or removed.
                if(isChecked){
                    result=appContext.addStarmark(doc.getrId(),doc.getItemId(), doc.getItemType());
                }else{
                    result=appContext.deleStarmark(doc.getrId(),doc.getItemId(), doc.getItemType());
                }
                Message msg=new Message();
                msg.obj=result;
                handler.sendMessage(msg);
            }
        }).start();
    }
    /**
     * Receives operation codes such as OPER_RENAME.
     */
    public static interface OperateListener{
        public void oper(int operation);
    }
    /**
     * createShareUrl passes its result map as Object; the callers in this class cast it to
     * Map<String,String>.
     */
    public static interface OnLoadedListener{
        public void onLoaded(Object obj);
    }
    /**
     * Broadcast action used when a star is removed.
     */
    private final String ACTION_STAR="net.dorrovel.ddl.android.ui.page.PageFragment.star";
}
