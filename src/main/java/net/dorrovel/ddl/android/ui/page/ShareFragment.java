/*
 * Shows the share list from AppClient.loadShareList on top of PageFragment, filling the list,
 * adapter, footers and data lists it inherits. loadDocument fetches the whole list on a worker
 * thread and rebuilds imageData from the pictures not marked deleted. It then replaces data and
 * updates the list on the UI thread. A broadcast with the share action removes the document at its
 * "pos" extra from both lists.
 */
package net.dorrovel.ddl.android.ui.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.GroupListAdapter;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.utils.OptionsOnClickListener;
import net.dorrovel.ddl.android.view.MyPullToRefreshListView;

@SuppressLint("ValidFragment")
public class ShareFragment extends PageFragment {

	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int pos = intent.getIntExtra("pos", -1);
			if (action.equals("net.dorrovel.ddl.android.ui.page.PageFragment.share")) {
				// An out-of-range or missing pos (default -1) removes nothing, but the adapter is
				// still notified.
				if (pos >= 0 && pos < data.size()) {
					Document doc = (Document) data.get(pos);
					if (imageData.contains(doc)) {
						imageData.remove(doc);
					}
					data.remove(pos);
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	public ShareFragment() {
	}

	public ShareFragment(Tag tag) {
		// The tag's page type is cleared and the instance is retained, so it keeps its data across
		// configuration changes.
		this.tag = tag;
		tag.setPageType(null);
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		IntentFilter intentFilter = new IntentFilter("net.dorrovel.ddl.android.ui.page.PageFragment.share");
		intentFilter.addAction("net.dorrovel.ddl.android.ui.page.PageFragment.share");
		getActivity().registerReceiver(broadcastReceiver,intentFilter);
		super.onAttach(activity);
	}
	@Override
	public void onDetach() {
		// The receiver is kept, so a retained instance attached again after a configuration
		// change registers it again in onAttach.
		if (broadcastReceiver != null) {
			getActivity().unregisterReceiver(broadcastReceiver);
		}
		super.onDetach();
	}

	@Override
	public void loadDocument(boolean isLoadMore) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Document> list = AppClient.loadShareList(AppContext.isBetaModel);
				imageData.clear();
				for (Document doc : list) {
					if (doc.isPic() && !doc.isDelete()) {
						imageData.add(doc);
					}
				}
				// If the fragment has been detached in the meantime, the fetched list is dropped
				// and the view is left as it was.
				if (getActivity()!=null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							data.clear();
							data.addAll(list);
							adapter.notifyDataSetChanged();
							refreshLv.onRefreshComplete();
							lv_footer.setVisibility(View.GONE);
							// When there is nothing to show, the no-data view is added as a
							// footer; it is removed first, so it is never added twice.
							refreshLv.removeFooterView(mNodataTv);
							if (adapter.getCount() == 0)
								refreshLv.addFooterView(mNodataTv);
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void initView(final View view) {
		super.initView(view);
		// The parent layout's filter bar and spacer are hidden for this list.
		view.findViewById(R.id.filter_lay).setVisibility(View.GONE);
		view.findViewById(R.id.temp_space).setVisibility(View.GONE);
	}
	@Override
	public void initRefreshView(View view) {
		// Replaces the parent's list setup with a loading footer, a no-data view and a
		// pull-to-refresh that reloads the full list through loadDocument.
		lv_footer = inflater.inflate(R.layout.loading, null);
		refreshLv = (MyPullToRefreshListView) view.findViewById(R.id.doc_lv);
		refreshLv.addFooterView(lv_footer);
		mNodataTv = (TextView)inflater.inflate(R.layout.no_data, null);
		mNodataTv.setText(AppContext.getInstance().getResources().getString(R.string.no_docment));
		refreshLv.setOnItemClickListener(this);
		refreshLv.setOnRefreshListener(new MyPullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadDocument(false);
			}
		});
		adapter = new GroupListAdapter(appContext, "net.dorrovel.ddl.android.ui.page.PageFragment.doc",data);
		// When an operation on a row reports back through the adapter, the list is refreshed
		// through clickRefresh.
		adapter.setListener(new OptionsOnClickListener.OperateListener(){
			@Override
			public void oper(int id) {
				refreshLv.clickRefresh();
			}
		});
		refreshLv.setAdapter(adapter);
	}
}
