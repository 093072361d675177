/*
 * Binds upload tasks to task_item rows; each row shows a file name, an icon chosen from substrings
 * of that name, a state text and, while the upload runs, a progress bar. The list is read as
 * taskCount in-progress entries followed by finished ones, with a group label on the first row of
 * each part. getView also hands each row's bar and text view to its entity, so progress updates
 * can write into them. Checked rows are kept as positions in selects and changed by onItemClick
 * and setSelectAll.
 */
package net.dorrovel.ddl.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.ProgressEntity;
import net.dorrovel.ddl.android.utils.FileUtils;

public class TaskAdapter extends BaseAdapter {
	private Context mContext;  
    /**
     * Held by reference; getCount and getView read it on every call, so the caller's changes show
     * after notifyDataSetChanged.
     */
    private ArrayList<ProgressEntity> data;
    /**
     * Number of leading entries counted as in progress; it decides where the two group labels
     * appear.
     */
    private int taskCount = 0;
    private ArrayList<Integer> selects = new ArrayList<Integer>();
    static class ViewHolder {  
		TextView tag;
        ProgressBar bar;    
        TextView time; 
        TextView title;  
        ImageView typeIcon; 
        CheckBox optionsIcon;
        ProgressEntity entity;
    }  
    private LayoutInflater inflater; 
    public TaskAdapter(Context context, ArrayList<ProgressEntity> data) {  
        mContext = context;  
        this.data = data;  
        this.inflater = LayoutInflater.from(context);
    }  
  
    @Override  
    public int getCount() {  
        return data.size();  
    }  
  
    @Override  
    public Object getItem(int position) {
        return null;  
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
        	convertView = this.inflater.inflate(R.layout.task_item, null);
        	holder.tag = (TextView) convertView.findViewById(R.id.group_list_item_tag);
        	holder.bar = (ProgressBar) convertView. findViewById(R.id.progress_bar);
    		holder.time = (TextView) convertView.findViewById(R.id.progress_tv);  
    		holder.title = (TextView) convertView.findViewById(R.id.page_title);  
    		holder.typeIcon = (ImageView) convertView.findViewById(R.id.page_type);  
    		holder.optionsIcon = (CheckBox) convertView.findViewById(R.id.options_icon);
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();//当前view,然后获取对象 
        }
        // The checkbox is set from selects on every bind because a recycled row still holds the
        // previous row's checked state.
        if(selects.contains(position)){
        	holder.optionsIcon.setChecked(true);
        }else{
        	holder.optionsIcon.setChecked(false);
        }

        ProgressEntity entity = data.get(position);
        // The entity gets this row's progress bar and text view, so progress updates elsewhere
        // write into whichever row last bound it. The entity this recycled row showed before gives
        // them up, so its progress no longer lands in this row.
        if (holder.entity != null && holder.entity.getBar() == holder.bar) {
        	holder.entity.setBar(null);
        	holder.entity.setTextView(null);
        }
        holder.entity = entity;
        entity.setBar(holder.bar);
        entity.setTextView(holder.time);
        holder.title.setText(FileUtils.getFileName(entity.getPath()));
        holder.typeIcon.setImageResource(this.getFileIcon(FileUtils.getFileName(entity.getPath())));
        holder.tag.setVisibility(View.GONE);
        // With 5 entries and taskCount 2, row 0 reads "正在上传(2)" (uploading) and row 2 reads
        // "上传完成(3)" (finished); with taskCount 0, only the finished label shows, on row 0.
        if(this.taskCount>0&&position==0){
        	holder.tag.setVisibility(View.VISIBLE);
        	holder.tag.setText("正在上传("+this.taskCount+")");
        }
        if(this.taskCount==position){
        	holder.tag.setVisibility(View.VISIBLE);
        	holder.tag.setText("上传完成("+(this.data.size()-this.taskCount)+")");
        }
        // The bar is visible only in STATE_RUNING; each other listed state sets just the text.
        holder.bar.setVisibility(View.GONE);
        switch(entity.getState() ){
        case ProgressEntity.STATE_FAILE:
        	holder.time.setText(R.string.faile);
        	break;
        case ProgressEntity.STATE_FINISH:
        	holder.time.setText(entity.getTime());
        	break;
        case ProgressEntity.STATE_RUNING:
        	holder.time.setText(R.string.desc);
        	holder.bar.setVisibility(View.VISIBLE);
        	break;
        case ProgressEntity.STATE_PREPARE:
        	holder.time.setText(R.string.wait);
        	break;
        case ProgressEntity.STATE_WAIT_NET:
        	holder.time.setText(R.string.wait_net);
        	break;
        case ProgressEntity.STATE_WAIT_WIFI:
        	holder.time.setText(R.string.wait_wifi);
        	break;
        case ProgressEntity.STATE_LIMIT:
        	holder.time.setText(R.string.limit_no);
        	break;
        }
        return convertView;  
    }  
    /**
     * Matches substrings of the lower-cased name in the order below, and the first match wins:
     * "a.pdf.zip" gets the PDF icon, "mydocs.png" gets the doc icon, and null or no match gets the
     * generic file icon.
     */
    public int getFileIcon(String fileType) {
		int icon = R.drawable.d_file;
		if (fileType != null) {
			fileType = fileType.toLowerCase();
			if (fileType.contains("doc"))
				icon = R.drawable.d_doc;
			else if (fileType.contains("ppt"))
				icon = R.drawable.d_ppt;
			else if (fileType.contains("xls"))
				icon = R.drawable.d_xls;
			else if (fileType.contains("pdf"))
				icon = R.drawable.d_pdf;
			else if (fileType.contains("png") || fileType.contains("jpg"))
				icon = R.drawable.d_img;
			else if (fileType.contains("zip") || fileType.contains("rar"))
				icon = R.drawable.d_zip;
			else if (fileType.contains("amr") || fileType.contains("mp3")
					|| fileType.contains("mp4") || fileType.contains("rmvb"))
				icon = R.drawable.d_media;
		}
		return icon;
	}
    
	public int getTaskCount() {
		return taskCount;
	}
	
	public void setTaskCount(int taskCount) {
		this.taskCount = taskCount;
	}
	
	
	/**
	 * Returns the live list, so changes the caller makes show up as checks on the next bind.
	 */
	public ArrayList<Integer> getSelects() {
		return selects;
	}
	/**
	 * Replaces the selection with every position 0..getCount()-1, or with none, then refreshes the
	 * list so every visible checkbox follows.
	 */
	public void setSelectAll(boolean isAll){
		selects.clear();
		if(isAll){
	        for(int i = 0;i<getCount();i++){
	        	selects.add(i);
	        }
		}
		this.notifyDataSetChanged();
    }
	/**
	 * Unlike setSelectAll, this does not refresh the list.
	 */
	public void clearSelect(){
    	this.selects.clear();
    }
	/**
	 * Toggles one row's checkbox and its entry; the Integer argument makes selects.remove remove
	 * by value rather than by index.
	 */
	public void onItemClick(View view,Integer position){

        TaskAdapter.ViewHolder holder = (TaskAdapter.ViewHolder) view.getTag();
        if(this.selects.contains(position)){
        	holder.optionsIcon.setChecked(false);
        	
        	this.selects.remove(position);
        }else{
        	holder.optionsIcon.setChecked(true);
        	
        	this.selects.add(position);
        }
    }
}
