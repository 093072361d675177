package net.dorrovel.ddl.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.Tag;

/**
 * 侧边菜单的标签列表：分组标题、标签名、文档数，选中项高亮。
 * The list sits under the one header view of MyPullToRefreshListView, so getItem and
 * setSelected take the ListView position (1..size), as GroupListAdapter.getItem does.
 */
public class TagMenuAdapter extends BaseAdapter {
	private List<Object> data;
	private LayoutInflater mInflater;
	private Context mContext;
	/** data index of the highlighted row, -1 for none */
	private int selected = -1;

	public TagMenuAdapter(Context context, List<Object> data) {
		this.mContext = context;
		this.data = data;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	/**
	 * Reads index position-1: position is the ListView position, header included.
	 */
	@Override
	public Tag getItem(int position) {
		return (Tag) data.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Highlights the row at the ListView position (header included), like getItem.
	 */
	public void setSelected(int position) {
		this.selected = position - 1;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.tag_menu_item, null);
			holder.group = (TextView) convertView.findViewById(R.id.tag_menu_group);
			holder.row = convertView.findViewById(R.id.tag_menu_row);
			holder.title = (TextView) convertView.findViewById(R.id.tag_menu_title);
			holder.count = (TextView) convertView.findViewById(R.id.tag_menu_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Tag tag = (Tag) data.get(position);
		// 每组第一个标签显示组名
		if (tag.isShow()) {
			holder.group.setVisibility(View.VISIBLE);
			holder.group.setText(tag.getGroupTag());
		} else {
			holder.group.setVisibility(View.GONE);
		}
		holder.title.setText(tag.getTitle());
		// built-in entries have no count
		if (TextUtils.isEmpty(tag.getCount()) || "null".equals(tag.getCount())) {
			holder.count.setVisibility(View.GONE);
		} else {
			holder.count.setVisibility(View.VISIBLE);
			holder.count.setText(tag.getCount());
		}
		holder.row.setBackgroundColor(mContext.getResources().getColor(
				position == selected ? R.color.core_tag_selected
						: R.color.core_tag_normal));
		return convertView;
	}

	static class ViewHolder {
		TextView group;
		View row;
		TextView title;
		TextView count;
	}
}
