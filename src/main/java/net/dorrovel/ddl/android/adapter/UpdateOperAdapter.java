/*
 * Adapts a list of Update.Event to rows of three text views: operation, message and time. Rows are
 * recycled through a ViewHolder kept in the view's tag, so each getView call must rewrite every
 * field it shows.
 */
package net.dorrovel.ddl.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.Update;
import net.dorrovel.ddl.android.utils.URLSpanNoUnderline;

/**
 * 一个文档的全部动态：每行为操作、内容、时间
 */
public class UpdateOperAdapter extends BaseAdapter {
	private List<Update.Event> data;
	private LayoutInflater mInflater;

	public UpdateOperAdapter(Context context, List<Update.Event> data) {
		this.data = data;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return data != null ? data.size() : 0;
	}

	@Override
	public Update.Event getItem(int position) {
		// The position is used as the list index directly, with no header offset, unlike
		// TagMenuAdapter.getItem.
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated once and its three views are cached in a holder; a recycled row
		// gets that holder back through getTag and skips the findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.update_oper_item, null);
			holder.oper = (TextView) convertView.findViewById(R.id.update_oper_oper);
			holder.messge = (TextView) convertView.findViewById(R.id.update_oper_messge);
			holder.time = (TextView) convertView.findViewById(R.id.update_oper_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Update.Event event = data.get(position);
		holder.oper.setText(event.getOper());
		// An empty message hides its line so a recycled row shows no old text.
		if (event.messge == null || "".equals(event.messge)) {
			holder.messge.setVisibility(View.GONE);
		} else {
			holder.messge.setVisibility(View.VISIBLE);
			holder.messge.setText(URLSpanNoUnderline.formatSpan(event.messge));
		}
		// A null time shows as empty text, so a recycled row never keeps the previous row's time;
		// surrounding whitespace is trimmed before display.
		holder.time.setText(event.time == null ? "" : event.time.trim());
		return convertView;
	}

	static class ViewHolder {
		TextView oper;
		TextView messge;
		TextView time;
	}
}
