/*
 * Flattens a map of named groups into one list of rows ordered by group name, and serves them to a
 * PinnedHeaderListView with a header on each group's first row and a pinned header naming the
 * group at the top. The constructor builds the row list plus parallel arrays of section names and
 * row counts. A MySectionIndexer built from those arrays answers the position and section lookups
 * used by getView, getPinnedHeaderState and configurePinnedHeader. Multi-selection is kept as a
 * list of row positions in selects, toggled by onItemClick(View, Integer) and read back by
 * getSelected and getAts. Scroll events are forwarded so the list view can reposition its pinned
 * header.
 */
package net.dorrovel.ddl.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.entity.SectionListItem;
import net.dorrovel.ddl.android.view.PinnedHeaderListView;

/**
 * 这是一个带有分组条的列表，使用了PinnedHeaderListView
 *
 */
public class SectionListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        PinnedHeaderListView.PinnedHeaderAdapter, SectionIndexer, AbsListView.OnScrollListener {

	/**
	 * Every group's rows, in sorted group order; positions in selects and in the indexer all index
	 * into this list.
	 */
	ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
    /**
     * Maps a section name to the view currently showing it; kept up to date by
     * replaceSectionViewsInMaps.
     */
    private final Map<String, View> currentViewSections = new HashMap<String, View>();
    protected final LayoutInflater inflater;
    private AdapterView.OnItemClickListener linkedListener;
    private int layoutID = R.layout.list_item;
    private boolean isShowFirst = false;
    /**
     * Selected row positions, in the order they were added; they match rows of data only while
     * data keeps its order.
     */
    private ArrayList<Integer> selects = new ArrayList<Integer>();

	/**
	 * Parallel arrays: mSections[i] is the i-th group name in sorted order and mCounts[i] is that
	 * group's row count.
	 */
	private String[] mSections;
	private int[] mCounts;
	private SectionIndexer mIndexer;
    /**
     * 按分组名排序后合并各分组的数据，并建立分组索引
     *
     * @param context 上下文
     * @param dataMap 分组名到该分组数据的映射
     */
    public SectionListAdapter(Context context,HashMap<String, ArrayList<HashMap<String, Object>>> dataMap) {
        inflater = LayoutInflater.from(context);
        // Keys are sorted in String natural order, so groups {"B": 2 rows, "A": 3 rows} give rows
        // 0-2 from A and rows 3-4 from B, mSections ["A","B"] and mCounts [3,2]; an empty map
        // leaves no rows and empty arrays.
        ArrayList<String> arr = new ArrayList<String>(dataMap.keySet());  
        Collections.sort(arr);
        int i;
        for(i=0;i<arr.size();i++){
        	data.addAll(dataMap.get(arr.get(i)));
        }
		int len = arr.size();
		mSections = new String[len];
		mCounts = new int[len];
		// Uses the same sorted order as the merge above, so each count lines up with where its
		// group's rows sit in data.
		for (i=0; i < len; i++) {
			mSections[i] = arr.get(i);
			mCounts[i] = dataMap.get(arr.get(i)).size();
		}

        // The constructor always sets the indexer, so after construction the null checks in the
        // lookup methods below fall through to it.
        mIndexer = new MySectionIndexer(mSections, mCounts);
    }

	/* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    synchronized public int getCount() {
    	return data.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    synchronized public HashMap<String, Object> getItem(int position) {
    	return data.get(position);
    }

    synchronized public String getSectionName(int position) {
        return null;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    protected Integer getLinkedPosition(int position) {
    	return position;
    }

    /**
     * Removing the view first keeps a recycled view listed under at most one section, as long as
     * every insert goes through here; values().remove drops only one entry holding that view.
     */
    protected synchronized void replaceSectionViewsInMaps(String section, View theView) {
        if (currentViewSections.containsValue(theView)) {
            currentViewSections.values().remove(theView);
        }
        currentViewSections.put(section, theView);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Rows are recycled, so every bind resets the icon, text and header state that the
        // previous row left behind.
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutID, null);

            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.text);
            holder.image = (ImageView) convertView.findViewById(R.id.select_icon);
            holder.header = (TextView) convertView.findViewById(R.id.text_header);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // contains boxes the int position and compares it by value against the stored Integers.
        if(selects.contains(position)){
        	holder.image.setImageResource(R.drawable.selected);
        }else{
        	holder.image.setImageResource(R.drawable.unselected);
        }
        HashMap<String, Object> map=data.get(position);
        holder.name.setText((String)map.get("zname"));
        if(holder.header!=null){
        	holder.header.setText((String)map.get(SORT_KEY));
        	
        }
        // A row is the first of its group when its section's start position equals its own
        // position; with counts [3,2], rows 0 and 3 show the header and rows 1, 2 and 4 hide it.
        int section = getSectionForPosition(position);
		int sectionStart = getPositionForSection(section);
		// 如果索引时section中的第一个，则显示视图为带字母的视图
		// 如果不是section中的第一个，则显示视图为不带字母的视图
		if (sectionStart == position) {			
			holder.header.setVisibility(View.VISIBLE);
			// Row 0 keeps the header's layout space but does not draw it.
			if (position == 0) {
				holder.header.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.header.setVisibility(View.GONE);
		}
        return convertView;
    }

    
    /**
     * Selects every row by position but does not notify the list, so rows already on screen keep
     * their icons until they are rebound or passed to invalidateAll.
     */
    public void setAll(){
    	this.selects.clear();
        for(int i = 0;i<getCount();i++){
        	this.selects.add(i);
        }
    }
    
    public void clear(){
    	this.selects.clear();
    }
    
    /**
     * The Integer parameter makes selects.remove pick remove(Object), so it drops that value and
     * not the element at that index. A position of -1 flips the icon but is never recorded.
     */
    public void onItemClick(View view,Integer position){

        ViewHolder holder = (ViewHolder) view.getTag();
        if(this.selects.contains(position)){
        	holder.image.setImageResource(R.drawable.unselected);
        	this.selects.remove(position);
        }else{
        	holder.image.setImageResource(R.drawable.selected);
        	if(position!=-1)
        		this.selects.add(position);
        }
    }
    
    /**
     * Reads each selected row's "id" value in selection order; a row whose id is not a String
     * throws ClassCastException at the cast.
     */
    public ArrayList<String> getSelected(){
    	ArrayList<String> users = new ArrayList<String>();
    	for(int pos:this.selects){
    		users.add((String)data.get(pos).get("id"));
    	}
        return users;
    }
    
    /**
     * Returns the adapter's own row maps, not copies, so edits to them change what getView shows.
     */
    public ArrayList<Map<String,Object>> getAts(){
    	ArrayList<Map<String,Object>> users = new ArrayList<Map<String,Object>>();
    	for(int pos:this.selects){
    		HashMap<String, Object> map = data.get(pos);
    		
    		users.add(map);
    	}
        return users;
    }
    
    /**
     * Repaints only the icon of an already bound row from selects, because setAll and clear change
     * the selection without notifying the list.
     */
    public void invalidateAll(View view,Integer pos){
        ViewHolder holder = (ViewHolder) view.getTag();
        if(this.selects.contains(pos)){
        	holder.image.setImageResource(R.drawable.selected);
        	
        }else{
        	holder.image.setImageResource(R.drawable.unselected);
        }
    }
    private static class ViewHolder {
        TextView name;
        ImageView image;
        TextView header;
    }
    public int getRealPosition(int pos){
    	return pos-1;
    }
    public synchronized View getTransparentSectionView() {
        return transparentSectionView;
    }

    protected void sectionClicked(String nameSection) {
    }
    private View transparentSectionView;
    /**
     * Passes clicks on to the listener given to setOnItemClickListener, with the position mapped
     * by getLinkedPosition, which subclasses can override; with no listener set, the click is
     * ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (linkedListener != null) {
            linkedListener.onItemClick(parent, view, getLinkedPosition(position), id);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        linkedListener = listener;
    }
    public static String SORT_KEY = "sort_key";
    @Override
	public int getPinnedHeaderState(int position) {
		if (mIndexer == null || position < 0) {
			// GONE is returned when there is no indexer or the position is negative; otherwise the
			// state is VISIBLE or PUSHED_UP.
			return PINNED_HEADER_GONE;
		}

		// The header should get pushed up if the top item shown
		// is the last item in a section for a particular letter.
		int section = getSectionForPosition(position);
		int nextSectionPosition = getPositionForSection(section + 1);
		// PUSHED_UP marks the last row before the next section starts; e.g. if section + 1 starts
		// at 3, position 2 returns it.
		if (nextSectionPosition != -1 && position  == nextSectionPosition - 1) {
			return PINNED_HEADER_PUSHED_UP;
		}

		return PINNED_HEADER_VISIBLE;
	}
    @Override
	public void configurePinnedHeader(View v, int position, int alpha) {
		
		// A negative section leaves the header text as it was.
		int section = getSectionForPosition(position);
		if (section >= 0) {
			String title = (String) mIndexer.getSections()[section];
			((TextView) v.findViewById(R.id.header_text)).setText(title);
		}
	}

	public Object[] getSections() {
		return mIndexer == null ? new String[] { "" } : mIndexer.getSections();
	}

	public int getPositionForSection(int section) {
		return mIndexer == null ? -1 : mIndexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position) {
		return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Each scroll hands the first visible position to PinnedHeaderListView.configureHeaderView so
	 * the pinned header can follow the scroll; other list views are ignored.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
		}
	}
	/**
	 * Returns the live sorted section-name array, not a copy.
	 */
	public String[] getIndexs(){
		return mSections;
	}
	 
	/**
	 * Keeps its own reference to the items array it passes to ArrayAdapter.
	 */
	public class StandardArrayAdapter extends ArrayAdapter<SectionListItem> {
        final SectionListItem[] items;

        public StandardArrayAdapter(Context context, int textViewResourceId, SectionListItem[] objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

    }
	
	

}
