/*
 * Lists Team entities in list_item rows in one of two modes chosen by setModel. In switch mode,
 * the default, the rows form a multi-select list. onItemClick toggles a row's position in selects
 * along with its check icon, and getTids and getCovers map the selected positions back to team
 * fields. In the other mode each row marks the team that matches AppContext's current team code.
 * For the notice and update types it also shows a per-team message count with a type icon.
 */
package net.dorrovel.ddl.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Team;
import net.dorrovel.ddl.android.ui.more.SwitchTeamActivity;

public class CopyAdapter extends BaseAdapter {
    private List<Team> data = new ArrayList<Team>();
    private LayoutInflater mInflater;
    private AppContext appContext;
    /**
     * Positions into data, kept in the order they were selected; they point at the right teams
     * only while data keeps its order.
     */
    private ArrayList<Integer> selects = new ArrayList<Integer>();
    private boolean isSwitch = true;
    /**
     * Stays -1 when the two-argument constructor is used; otherwise it holds a SwitchTeamActivity
     * type constant that picks the icon and which count is shown.
     */
    private int type = -1;
    private Drawable drawableRight ;
    public CopyAdapter(Context context, List<Team> data) {
    	init(context, data);
    }
    
    public CopyAdapter(Context context, List<Team> data,int type){
    	init(context, data);
    	this.type=type;
    	int drawableId = -1;
    	if(type == SwitchTeamActivity.TYPE_NOTICE) drawableId = R.drawable.icon_notice_msg;
    	else if(type == SwitchTeamActivity.TYPE_UPDATE) drawableId = R.drawable.icon_update_msg;
    	// Types other than notice and update leave drawableRight null, so no icon is drawn beside
    	// the count.
    	if(drawableId != -1){
    		drawableRight = appContext.getResources().getDrawable(drawableId);
    		// setCompoundDrawables draws nothing until bounds are set, so the icon is sized here
    		// to its intrinsic width and height.
    		drawableRight.setBounds(0, 0,  
    				drawableRight.getIntrinsicWidth(),  drawableRight.getIntrinsicHeight());
    	}
    }
    
    public void init(Context context,List<Team> data){
        mInflater = LayoutInflater.from(context);
        this.data=data;
        appContext = (AppContext) context.getApplicationContext();
    }

    public int getCount() {
        return data.size();
    }

    public Team getItem(int pos) {
        return data.get(pos);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item,null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.text);
            holder.image = (ImageView)convertView.findViewById(R.id.select_icon);
            holder.header = (TextView)convertView.findViewById(R.id.text_header);
            holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
            holder.msgNum = (TextView) convertView.findViewById(R.id.team_msg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Team team = data.get(position);
        holder.name.setText(team.getDisplayName());
        // In switch mode the check icon is redrawn from selects, so recycled rows show the right
        // state after scrolling.
        if(isSwitch){
            if(selects.contains(position)){
                holder.image.setImageResource(R.drawable.selected);
            }else{
                holder.image.setImageResource(R.drawable.unselected);
            }
        }else{
        	// TYPE_SHARE hides the current-team check mark; both -1 and TYPE_SHARE hide the count.
        	if(team.getName().equals(appContext.getTeamCode())&&type!=SwitchTeamActivity.TYPE_SHARE){
        		holder.image.setVisibility(View.VISIBLE);
        		holder.image.setImageResource(R.drawable.item_selected);
        	}else{
        		holder.image.setVisibility(View.INVISIBLE);
        	}
        	if(type!=-1&&type!=SwitchTeamActivity.TYPE_SHARE){
        		holder.msgNum.setVisibility(View.VISIBLE);
        		holder.msgNum.setCompoundDrawables(drawableRight, null, null, null);
        		int num = 0;
        		if(type==SwitchTeamActivity.TYPE_NOTICE) num = team.getNoticeNumber();
        		else if(type==SwitchTeamActivity.TYPE_UPDATE) num = team.getUpdateNumber();
        		// Counts above 99 are capped in the label: 100 shows as "99+", while 99 stays
        		// "99".
        		holder.msgNum.setText(num>99?"99+":String.valueOf(num));
        		changeColor(holder.msgNum, num);
        	}
        }
        return convertView;
    }
    /**
     * Counts above zero are shown in red; zero and below use the platform's dark gray.
     */
    public void changeColor(TextView view,int count){
    	if(count>0){
    		view.setTextColor(appContext.getResources().getColor(R.color.red));
    	}else{
    		view.setTextColor(appContext.getResources().getColor(android.R.color.darker_gray));
    	}
    }
  
    
    /**
     * view must be a row built by getView, because its ViewHolder tag supplies the icon. position
     * is an Integer, so selects.remove removes that value rather than the element at that index.
     */
    public void onItemClick(View view,Integer position){
        ViewHolder holder =  (ViewHolder)view.getTag();
        if(selects.contains(position)){
            holder.image.setImageResource(R.drawable.unselected);
            selects.remove(position);
        }else{
            holder.image.setImageResource(R.drawable.selected);
            selects.add(position);
        }
    }
    /**
     * Returns the team ids of the selected rows in selection order; an empty selection gives an
     * empty list.
     */
    public ArrayList<String> getTids(){
     ArrayList<String> arr = new ArrayList<String>(); 
        for(int in :selects){
            Team team = data.get(in);
            arr.add(team.getId());
        }
        return arr;
    }
    /**
     * Same walk as getTids but collects each selected team's cover value, in the same order.
     */
    public ArrayList<String> getCovers(){
        ArrayList<String> arr = new ArrayList<String>(); 
           for(int in :selects){
               Team team = data.get(in);
               arr.add(team.getNeedCover());
           }
           return arr;
       }
    private static class ViewHolder {
        TextView name;
        TextView header;
        ImageView image;
        TextView msgNum;
        ImageView icon;
    }

    public boolean isSwitch() {
        return isSwitch;
    }

    public void setModel(boolean isSwitch) {
        this.isSwitch = isSwitch;
    }
}
