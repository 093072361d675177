/*
 * Shows document activity, one row per Update, in one of two modes fixed at construction:
 * TYPE_UPDATE or TYPE_NOTICE. Each row shows up to two of its events inline; with more than two, a
 * link opens UpdateOperDetailActivity with the full event list. Notice mode also picks the icon
 * from the first event's operation name, shows its message in a separate content view and can show
 * a date label. Rows whose update is not flagged deleted get an options checkbox; its listener
 * comes from AppContext, and the callback refreshes the list.
 */
package net.dorrovel.ddl.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Update;
import net.dorrovel.ddl.android.ui.update.UpdateOperDetailActivity;
import net.dorrovel.ddl.android.utils.OptionsOnClickListener;
import net.dorrovel.ddl.android.utils.URLSpanNoUnderline;

public class UpdateAdapter extends BaseAdapter {
	private List<Update> data = new ArrayList<Update>();

	private LayoutInflater mInflater;

	private Context mContext;

	public static final int TYPE_UPDATE = 10;
	public static final int TYPE_NOTICE = 11;
	/**
	 * Set once in the constructor; getView depends on it never changing, since the notice-only
	 * views are looked up only for holders created in notice mode.
	 */
	int type;
	String ACTION_NOTICE="net.dorrovel.ddl.android.ui.notice";
	/**
	 * Passed unchanged to each row's options listener.
	 */
	private String action;
	public UpdateAdapter(Context context, List<Update> data,String action, int type) {
		this.data = data;
		
		this.mInflater = LayoutInflater.from(context);
		mContext = context;
		this.type = type;
		this.action = action;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Update getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.update_item, null);

			holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
			holder.title = (TextView) convertView.findViewById(R.id.item_title);
			holder.itemOper = (TextView) convertView
					.findViewById(R.id.item_oper);
			holder.itemMsg = (TextView) convertView
					.findViewById(R.id.item_messge);
			holder.itemDate = (TextView) convertView
					.findViewById(R.id.item_date);

			holder.item1Oper = (TextView) convertView
					.findViewById(R.id.item1_oper);
			holder.item1Msg = (TextView) convertView
					.findViewById(R.id.item1_messge);
			holder.item1Date = (TextView) convertView
					.findViewById(R.id.item1_date);

			holder.operCount = (TextView) convertView
					.findViewById(R.id.item_more);

			holder.optionsIcon = (CheckBox) convertView
					.findViewById(R.id.options_icon);
			holder.item1Lay = convertView.findViewById(R.id.item1_lay);

			// In update mode itemTag and itemContent stay null; the code below touches them only
			// when type is TYPE_NOTICE.
			if (type == TYPE_NOTICE) {
				holder.itemTag = (TextView) convertView
						.findViewById(R.id.item_tag);
				holder.itemContent = (TextView) convertView
						.findViewById(R.id.item_content);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Update update = data.get(position);

		holder.icon.setImageResource(update.getIcon());
		holder.title.setText(update.getDocument().getTitle());

		// The event count picks the layout: 3 events fill both inline rows and show the more link,
		// while 1 event hides both the second row and the link.
		int eventSize = update.getEventSize();
		// operCount

		if (eventSize > 2) {
			holder.operCount.setText(update.getOperCount());
			holder.operCount.setVisibility(View.VISIBLE);
			holder.operCount.setOnClickListener(new MyOnClick(update.getEvents(),update.getDocument().getTitle()));
		} else {
			holder.operCount.setVisibility(View.GONE);
		}

		if (eventSize > 0) {
			Update.Event event = update.getEvent(0);
			holder.itemOper.setText(event.getOper());
			// Update mode shows the first event's message in itemMsg; notice mode shows it in
			// itemContent instead.
			if (type == TYPE_UPDATE)
				holder.itemMsg.setText(URLSpanNoUnderline
						.formatSpan(event.messge));
			if (type == TYPE_NOTICE) {
				//评论
				if(event.operDiaplayName.equals("评论")){
					holder.icon.setImageResource(R.drawable.d_comment);
			    //分享
				}else if(event.operDiaplayName.equals("分享")){
					holder.icon.setImageResource(R.drawable.d_share);
					
			     //上传
				}else if(event.operDiaplayName.equals("上传")){
					holder.icon.setImageResource(R.drawable.d_upload);
					//创建
				}else if(event.operDiaplayName.equals("创建")){
					holder.icon.setImageResource(R.drawable.d_add);
					//修改
				}else if(event.operDiaplayName.equals("修改")){
					holder.icon.setImageResource(R.drawable.d_edit);
				}
				// An empty message hides the content view, which takes no space while GONE.
				if (!"".equals(event.messge)) {
					holder.itemContent.setVisibility(View.VISIBLE);
					holder.itemContent.setText(URLSpanNoUnderline
							.formatSpan(event.messge));
				}else{
					holder.itemContent.setVisibility(View.GONE);
				}
			}
			holder.itemDate.setText(event.time.trim());

		}
		if (eventSize > 1) {
			holder.item1Lay.setVisibility(View.VISIBLE);
			Update.Event event1 = update.getEvent(1);
			holder.item1Oper.setText(event1.getOper());
			holder.item1Msg.setText(URLSpanNoUnderline.formatSpan(event1.messge));
			holder.item1Date.setText(event1.time.trim());
		} else {
			holder.item1Lay.setVisibility(View.GONE);
		}

		if (type == TYPE_NOTICE) {
			if (update.isShowTag()) {
				holder.itemTag.setVisibility(View.VISIBLE);
				holder.itemTag.setText(update.getDate());
			} else {
				holder.itemTag.setVisibility(View.GONE);
			}
		}
		// INVISIBLE keeps the checkbox's space, so rows for deleted documents stay aligned with
		// the others.
		if(update.isDele()){
			holder.optionsIcon.setVisibility(View.INVISIBLE);
		}else{
			holder.optionsIcon.setVisibility(View.VISIBLE);
			// A new listener is built on every bind with this row's document and position,
			// replacing the one left by the recycled row.
			holder.optionsIcon.setOnClickListener(AppContext.getOptionsOnClickListener(update.getDocument(), new OptionsOnClickListener.OperateListener() {
				@Override
				public void oper(int operation) {
					// a rename changed the row's document: show its new title
					notifyDataSetChanged();
				}
			},action, position,false));
		}
		
		return convertView;
	}

	/**
	 * Holds one row's events and title for the detail screen.
	 */
	public class MyOnClick implements View.OnClickListener{
		private ArrayList<Update.Event> data;
		private String title;
		public MyOnClick(ArrayList<Update.Event> data,String title){
			this.data = data;
			this.title = title;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, UpdateOperDetailActivity.class);
			intent.putExtra("data", this.data);
			intent.putExtra("title", this.title);
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}
		
	}
	/**
	 * Views of one update_item row, cached in the row's tag; itemTag and itemContent are set only
	 * in notice mode.
	 */
	public static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView itemOper;
		TextView itemMsg;
		TextView itemDate;

		View item1Lay;
		TextView item1Oper;
		TextView item1Msg;
		TextView item1Date;

		TextView operCount;

		TextView itemTag;
		TextView itemContent;
		CheckBox optionsIcon;

	}
}
