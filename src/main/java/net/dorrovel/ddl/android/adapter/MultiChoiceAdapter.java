/*
 * Shows file-list entries as checkable rows, each entry a map with icon, isFolder, name and path
 * keys. The caller forwards item clicks to onItemClick, which flips the row's check mark and keeps
 * checkedData in step. getView redraws the check state from checkedData, and getCheckedFilePath
 * reads the path of each checked entry.
 */
package net.dorrovel.ddl.android.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dorrovel.ddl.android.R;

public class MultiChoiceAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> data;
	/**
	 * Holds the map objects taken from data. contains and remove use Map.equals, so two entries
	 * with equal contents count as the same entry.
	 */
	private List<Map<String, Object>> checkedData = new ArrayList<Map<String, Object>>();
	
	public MultiChoiceAdapter(Context context,List<Map<String, Object>> data){
		this.mContext=context;
		mInflater = LayoutInflater.from(context);
		this.data = data;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void onItemClick(View view,int position){
		CheckedTextView chkItem = (CheckedTextView)view.findViewById(R.id.text);
		// The check state is flipped first and then read back, so the change to checkedData always
		// matches what the row now shows.
		chkItem.setChecked(!chkItem.isChecked());
		if(chkItem.isChecked()){
			checkedData.add(data.get(position));
		}else{
			checkedData.remove(data.get(position));
		}
	}
	
	public int getCheckedSize(){
		return checkedData.size();
	}
	
	public List<String> getCheckedFilePath(){
		List<String> paths = new ArrayList<String>();
		for(Map<String, Object> map:checkedData){
			paths.add((String)map.get("path"));
		}
		return paths;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Passing parent with attachToRoot set to false applies the parent's layout params
			// without adding the row to it.
			convertView = mInflater.inflate(R.layout.file_list_item, parent,false);
			holder.icon = (ImageView)convertView.findViewById(R.id.select_icon);
			holder.text = (CheckedTextView)convertView.findViewById(R.id.text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Map<String, Object> map = data.get(position);
		holder.icon.setImageResource((Integer) map.get("icon"));
		boolean isFolder = (Boolean)map.get("isFolder");
		// Folders get no check mark drawable (resource 0), while files use the theme's
		// textCheckMark.
		if(isFolder){
			holder.text.setCheckMarkDrawable(0);
		}else{
			holder.text.setCheckMarkDrawable(getAttrResourceId(android.R.attr.textCheckMark));
		}
		if(checkedData.contains(map)){
			holder.text.setChecked(true);
		}else{
			holder.text.setChecked(false);
		}
		holder.text.setText((String) map.get("name"));
		return convertView;
	}

	public class ViewHolder {
		ImageView icon;
		CheckedTextView text;
	}
	/**
	 * Resolves a theme attribute, following references, to the resource id it finally points at.
	 */
	public int getAttrResourceId(int attrId){
		TypedValue outValue = new TypedValue();
		mContext.getTheme().resolveAttribute(attrId, outValue,true);
		return outValue.resourceId;
	}
}
