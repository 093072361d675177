/*
 * Renders a mixed list of Document and Tag objects as group_list_view_row rows. A document row
 * shows an optional time header, its title (marked when deleted), an update line from
 * formatUpdate, a type icon and a star. When options are enabled it also gets an options area,
 * whose click handler comes from AppContext with MyOperateListener as its callback. That callback
 * edits data in place and refreshes the list, or forwards -1 to a listener set by the caller. The
 * action string given to the constructor decides whether update lines use a short separator or a
 * full phrase.
 */
package net.dorrovel.ddl.android.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppConfig;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.utils.OptionsOnClickListener;

public class GroupListAdapter extends BaseAdapter {
	private String action;
	private List<Object> data = null;
	private Context mContext;
	private LayoutInflater inflater;
	private boolean isDialog = false;
	private boolean isShowOptions = true;
	private boolean isDoc = false;
	private OptionsOnClickListener.OperateListener listener = null;

	public GroupListAdapter(Context mContext,String action,List<Object> data){
		this.mContext=mContext;
		this.data=data;
		this.action = action;
		inflater = LayoutInflater.from(mContext);
		// isDoc is true only for the doc, search and bundle page actions, and it switches
		// formatUpdate to the compact separator.
		if(action.equals("net.dorrovel.ddl.android.ui.page.PageFragment.doc")|action.equals("net.dorrovel.ddl.android.ui.page.PageFragment.search")|action.equals("net.dorrovel.ddl.android.ui.page.PageFragment.bundle")){
			isDoc=true;
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		 if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.group_list_view_row, null);
			holder.tag = (TextView) convertView.findViewById(R.id.group_list_item_tag);
			holder.title = (TextView) convertView.findViewById(R.id.page_title);
			holder.updateBy = (TextView) convertView.findViewById(R.id.page_editor);
			holder.starIcon = (ImageView) convertView.findViewById(R.id.page_star);
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.page_type);
			holder.optionsIcon = (CheckBox) convertView.findViewById(R.id.options_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		 // A position past the end of data leaves the row exactly as it was inflated or recycled.
		 if(position<data.size()){
		Object obj = data.get(position);
		if(obj instanceof Document){
			Document doc = (Document)obj;
			if(doc.isShow()){
				holder.tag.setVisibility(View.VISIBLE);
				holder.tag.setText(doc.getLastEditTime());
			}else{
				holder.tag.setVisibility(View.GONE);
			}
			if(doc.isDelete()){
				// A deleted document's title is prefixed with the failure string, highlighted
				// through AppConfig and rendered as HTML.
				holder.title.setText(Html.fromHtml(AppConfig.highLightRed("("+mContext.getString(R.string.failure)+")")+doc.getTitle()));
			}else{
				holder.title.setText(doc.getTitle());
			}
			// getLastVersion must hold a decimal integer string, because Integer.valueOf throws
			// NumberFormatException otherwise.
			int version = Integer.valueOf(doc.getLastVersion());
			if(doc.isBundle()){
				String time = doc.getLastEditTime();
				// For bundles, a missing edit time (null, the text "null" or empty) keeps the
				// parsed version; any other time sets it to 2.
				if(time==null||time.equals("null")||time.equals("")){
				}else{
					version = 2;
				}
			}
			String update = formatUpdate(doc, version);
			holder.updateBy.setText(update);
			
			int icon;
			// The type checks run in the order page, bundle, file, so a document that matches more
			// than one takes the first; anything else gets the collection icon.
			if(doc.isPage()){
				icon = R.drawable.d_page;
			}else if(doc.isBundle()){
				icon = R.drawable.d_bundle;
			}else if(doc.isFile()){
				icon =AppContext.getFileIcon(doc.getTitle());
			}else{
				icon = R.drawable.d_collection;
			}
			holder.typeIcon.setImageResource(icon);
			// Any status other than null or the text "null" counts as starred.
			if(doc.getStatus()!=null&&!"null".equals(doc.getStatus())){
				icon = R.drawable.star_check;
			}else{
				icon = R.drawable.star_uncheck;
			}
			holder.starIcon.setImageResource(icon);
			if(!isShowOptions){
				holder.optionsIcon.setVisibility(View.INVISIBLE);
			}else{
				holder.optionsIcon.setVisibility(View.VISIBLE);
				// A new listener is made on every bind so that it carries this row's document and
				// position.
				convertView.findViewById(R.id.options_lay).setOnClickListener(AppContext.getOptionsOnClickListener(doc,new MyOperateListener(),action,position,isDialog));
			}
		}else if(obj instanceof Tag){
			Tag tag = (Tag)obj;
			holder.title.setText(tag.getTitle());
			// A recycled document row keeps nothing of its document: no header, update line,
			// star, type or options.
			holder.tag.setVisibility(View.GONE);
			holder.updateBy.setText(R.string.desc);
			holder.typeIcon.setImageResource(R.drawable.d_collection);
			holder.starIcon.setImageResource(R.drawable.star_uncheck);
			holder.optionsIcon.setVisibility(View.INVISIBLE);
			convertView.findViewById(R.id.options_lay).setOnClickListener(null);
		}
		 }
		return convertView;
	}
	/**
	 * Picks the actor and time by priority. A non-empty share URL uses the sharer and share time;
	 * otherwise a non-empty last editor uses the edit time; otherwise the creator and create time
	 * are used. With isDoc the name and time are joined by " · ", otherwise by a shared, modified
	 * or created phrase.
	 */
	public String formatUpdate(Document doc,int version){
		String update = "" ;
		String time ="";
		if(!TextUtils.isEmpty(doc.getShareUrl())){
			update = doc.getShareName()+(isDoc ? " · ":" 分享于 ");
			time = doc.getShareTime();
		}else if(!TextUtils.isEmpty(doc.getLastEditName())){
			update = doc.getLastEditName()+(isDoc ? " · ":" 修改于 ");
			time = doc.getLastEditTime();
		}else{
			update = doc.getCreatorName()+(isDoc ? " · ":"  创建于 ");
			time = doc.getCreateTime();
		}
		// Times longer than 16 characters are cut at their last colon, so a 19-character date plus
		// hh:mm:ss loses its ":ss". A 16-character time, or one with no colon, is kept whole.
		int index = time==null?-1:time.lastIndexOf(":");
		String size = doc.getSize();
			// A non-empty size is appended after " · ", but never for bundles.
			if (!size.equals("")) {
				size = " · " + size;
			} 
		return update+(index==-1||time.length()<=16?time:time.substring(0, index)) + (doc.isBundle() ? "" : size);
	}
	@Override
	public int getCount() {
		return data!=null ? data.size() : 0;
	}

	@Override
	public Document getItem(int position) {
		return (Document) data.get(position-1);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public boolean isDialog() {
		return isDialog;
	}

	public void setDialog(boolean isDialog) {
		this.isDialog = isDialog;
	}

	static class ViewHolder {
		TextView tag;
		TextView title;
		TextView updateBy;
		ImageView starIcon;
		ImageView typeIcon;
		CheckBox optionsIcon;
	}
	public class MyOperateListener implements OptionsOnClickListener.OperateListener{

		@Override
		public void oper(int pos) {
			if(pos!=-1){
				// OPER_RENAME only refreshes the list and keeps the item
				if(pos!=OptionsOnClickListener.OPER_RENAME)
					data.remove(pos);
				notifyDataSetChanged();
			}else if(listener!=null){
				listener.oper(-1);
			}
		}
		
	}
	
	/**
	 * The flag only affects rows bound after the change; visible rows follow only once the list is
	 * redrawn, for example through notifyDataSetChanged.
	 */
	public void setShowOptions(boolean isShowOptions){
		this.isShowOptions = isShowOptions;
	}
	public OptionsOnClickListener.OperateListener getListener() {
		return listener;
	}

	public void setListener(OptionsOnClickListener.OperateListener listener) {
		this.listener = listener;
	}
	
}
