/*
 * A search screen hosted as a fragment. The user enters a keyword, and the search button starts a
 * query, or goes back while the field is empty. Results are fetched on a worker thread in pages of
 * 100 and shown through a GroupListAdapter. searchData holds the shown results and imageData the
 * picture documents among them, which the gallery opens on; both are cleared on a new search,
 * extended by each further page and trimmed by the delete broadcast. Scrolling the loading footer
 * into view requests the next page, guarded by a state kept in the list view's tag. Tapping a
 * result opens a folder fragment, a file or picture (with a certificate password prompt first for
 * unverified .dsf files), or a page detail screen.
 */
package net.dorrovel.ddl.android.ui.page;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.GroupListAdapter;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.beta.PageBetaActivity;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.entity.Tag;
import net.dorrovel.ddl.android.slidingmenu.FragmentChangeActivity;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.SystemUtils;
import net.dorrovel.ddl.android.view.MyPullToRefreshListView;

public class PageSearchFrgment extends Fragment implements View.OnClickListener,
	AdapterView.OnItemClickListener {
	private LayoutInflater mInflater;
	private EditText mSearchInput;
	private TextView mSearchNodataTv;
	private MyPullToRefreshListView searchLv;
	private View search_footer;
	/**
	 * Set back to true by each new search and to false once a page comes back empty, which stops
	 * further paging.
	 */
	private boolean isSearchHasMore = true;
	/**
	 * Stored as the list view's tag: MORE lets the scroll listener request a page, and LOADING
	 * blocks it until the result Handler restores MORE.
	 */
	private final int LISTVIEW_DATA_MORE = 0x09;
	private final int LISTVIEW_DATA_LOADING = 0x08;
	private List<Object> searchData = new ArrayList<Object>();
	private GroupListAdapter searchAdapter;
	private final int REQUEST_CODE = 10;
	private ArrayList<Document> imageData = new ArrayList<Document>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.mInflater = inflater;
		View contentView = inflater.inflate(R.layout.search_lay, null);
		// Consuming every touch on the root keeps touches from passing to views laid out beneath
		// this fragment.
		contentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		initView(contentView);
		return contentView;
	}

	@Override
	public void onAttach(Activity activity) {
		IntentFilter intentFilter = new IntentFilter(
				"net.dorrovel.ddl.android.ui.page.PageFragment.search");
		// Registered here and unregistered in onDetach; the action matches the string the adapter
		// is given in initView.
		getActivity().registerReceiver(receiver, intentFilter);
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDetach();
	}

	@Override
	public void onPause() {
		SystemUtils.hideInputSoft(getActivity(), mSearchInput.getWindowToken());
		super.onPause();
	}

	@Override
	public void onResume() {
		// The keyboard comes up only while there are no results, so coming back to a result list
		// does not cover it.
		if (searchData.size() == 0) {
			SystemUtils.showInputSoft(mSearchInput);
		}
		super.onResume();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int pos = intent.getIntExtra("pos", -1);
			if (action.equals("net.dorrovel.ddl.android.ui.page.PageFragment.search")) {
				// pos is checked against the current list, so a stale or missing index (default
				// -1) removes nothing. The picture is dropped from imageData too, so gallery
				// positions keep matching.
				if (pos >= 0 && pos < searchData.size()) {
					Document doc = (Document) searchData.get(pos);
					if (imageData.contains(doc)) {
						imageData.remove(doc);
					}
					searchData.remove(pos);
				}
				searchAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 
	 * 函数介绍：初始化试图
	 * 输入参数：N/A
	 * 输出参数：N/A
	 * 返回类型：void
	 */
	public void initView(View contentView) {
		
		final Button searchBtn = (Button) contentView.findViewById(R.id.search_btn);
		searchBtn.setText(R.string.cancle);
		searchBtn.setOnClickListener(this);
		
		final Button searchClear = (Button) contentView
				.findViewById(R.id.search_clear);
		searchClear.setOnClickListener(this);
		mSearchInput = (EditText) contentView
				.findViewById(R.id.search_input);
		mSearchInput.requestFocus();
		mSearchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The button doubles as cancel and confirm; onClick decides between them by the
				// trimmed input text.
				if (s.length() > 0) {
					searchClear.setVisibility(View.VISIBLE);
					searchBtn.setText(R.string.sure);
				} else {
					searchClear.setVisibility(View.GONE);
					searchBtn.setText(R.string.cancle);
				}

			}
		});
		searchLv = (MyPullToRefreshListView) contentView
				.findViewById(R.id.search_lv);
		searchLv.setHeaderInvisible();
		search_footer = mInflater.inflate(R.layout.loading, null);
		searchLv.addFooterView(search_footer);
		search_footer.setVisibility(View.GONE);
		mSearchNodataTv = (TextView) mInflater
				.inflate(R.layout.no_data, null);
		mSearchNodataTv.setText("无搜索结果");
		searchLv.setOnItemClickListener(this);
		searchLv.setOnRefreshListener(new MyPullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh only closes the header, which is kept hidden; results are not
				// reloaded.
				searchLv.onRefreshComplete();
			}
		});
		searchLv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				searchLv.onScrollStateChanged(view, scrollState);
				// Paging applies only once a search has shown results and while the last page was
				// not empty.
				if (searchData.isEmpty())
					return;
				if (!isSearchHasMore)
					return;
				boolean scrollEnd = false;
				try {
					// getPositionForView can throw for a view that is not in the list; that is
					// treated as not being at the end.
					if (view.getPositionForView(search_footer) == view
							.getLastVisiblePosition()) {
						scrollEnd = true;
					}
				} catch (Exception e) {
					scrollEnd = false;
				}

				// Each search result resets this to MORE; LOADING in between prevents a second
				// request for the same page while scrolling continues.
				int lvDataState = (Integer) searchLv.getTag();
				if (scrollEnd && lvDataState == LISTVIEW_DATA_MORE) {
					searchLv.setTag(LISTVIEW_DATA_LOADING);
					search_footer.setVisibility(View.VISIBLE);
					// Uses the keyword stored in the input's tag at search time, so text typed
					// since then does not change the paged query.
					searchPage((String) mSearchInput.getTag(), true);// String query,boolean
																// isMore
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				searchLv.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		// The action string is the one this fragment's receiver listens for.
		searchAdapter = new GroupListAdapter(getActivity(),
				"net.dorrovel.ddl.android.ui.page.PageFragment.search", searchData);
		searchAdapter.setDialog(true);
		searchLv.setAdapter(searchAdapter);
	}

	/**
	 * 
	 * 函数介绍：搜索页面
	 * 输入参数：
	 * @param keyWord 查询关键字
	 * @param isMore 是否翻页
	 * 输出参数：N/A
	 * 返回类型：void
	 */
	public void searchPage(final String keyWord, final boolean isMore) {
		SystemUtils.hideInputSoft(getActivity(), mSearchInput.getWindowToken());
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					List<Document> list = (List<Document>) msg.obj;
					if (!isMore)
						searchData.clear();
					searchData.addAll(list);
					if (searchAdapter != null)
						searchAdapter.notifyDataSetChanged();

					search_footer.setVisibility(View.GONE);
					// An empty page is the only signal that no more results exist.
					if (list.isEmpty())
						isSearchHasMore = false;

					// Removing first means the no-data footer is present at most once, and only
					// while the adapter is empty.
					searchLv.removeFooterView(mSearchNodataTv);
					if (searchAdapter.getCount() == 0) {
						searchLv.addFooterView(mSearchNodataTv);
					}
					searchLv.setTag(LISTVIEW_DATA_MORE);
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Document> list = new ArrayList<Document>();
				// Asks for up to 100 results starting at offset searchData.size(). After two full
				// pages the next request starts at 200, while a new search starts at 0 because
				// onClick cleared the list first.
				AppContext.getInstance().searchPage(list, keyWord, 100,
						searchData.size());
				Message msg = new Message();
				msg.obj = list;
				handler.sendMessage(msg);
				// imageData is rebuilt on a new search and extended on paging, matching what the
				// Handler does to searchData.
				if(!isMore)
					imageData.clear();
				for (Document doc : list) {
					if(doc.isPic()){
						imageData.add(doc);
					}
				}
			}
		}).start();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_clear:
			mSearchInput.setText(R.string.desc);
			break;
		case R.id.search_btn:
			String keyString = mSearchInput.getText().toString();
			if ("".equals(keyString.trim())) {
				getActivity().onBackPressed();
			} else {
				// The keyword is kept in the tag for later pages, and clearing the results
				// re-enables paging.
				mSearchInput.setTag(keyString);
				searchData.clear();
				isSearchHasMore = true;
				searchAdapter.notifyDataSetChanged();
				search_footer.setVisibility(View.VISIBLE);
				searchPage(keyString, false);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		loadPage(parent, position);
	}

	/**
	 * 
	 * 函数介绍：加载页面
	 * 输入参数：
	 * @param parent 互动空间
	 * @param position 加载位置
	 * 输出参数：N/A
	 * 返回类型：void
	 */
	public void loadPage(AdapterView<?> parent, int position) {
		// Footer views on the list make the parent's adapter a HeaderViewListAdapter, so the
		// GroupListAdapter is unwrapped to read the document.
		HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) parent
				.getAdapter();
		GroupListAdapter adapter = (GroupListAdapter) headerAdapter
				.getWrappedAdapter();
		if (position <= adapter.getCount()) {
			final Document doc = adapter.getItem(position);
			if (doc.isBundle()) {// 文件夹选中状态默认为0
				searchLv.setCurrentScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				switchFragment(new PageFolderFragment(doc));
			} else if (doc.isFile()) {

				// Encrypted .dsf files need the certificate. If it is not verified yet, a password
				// dialog opens, and the file opens only after that password decrypts the
				// certificate and is stored as the AES key.
				if (doc.getTitle().endsWith(".dsf")
						&& !AppContext.verfiyCertificate()) {
					DialogUtils
							.showCertificateKeyDialog(
									AppContext.getInstance(),
									new DialogUtils.onPositiveClickListener() {

										@Override
										public boolean onClick(String password) {
											if (AppClient
													.decryptCertificate(password)) {
												AppContext
														.setAESKey(password);
												if (doc.isPic()) {
													AppContext
															.getInstance()
															.starGallery(
																	new Tag(),
																	imageData,
																	imageData
																			.indexOf(doc),
																	4);
												} else {
													AppContext.getInstance()
															.loadFile(doc);
												}
												return true;
											}
											// A password that does not decrypt the certificate
											// returns false to the dialog, and nothing is opened.
											return false;
										}
									});
				} else {
					// Pictures open in the gallery over imageData, starting at this document's
					// index in that list; other files go to loadFile.
					if (doc.isPic()) {
						AppContext
								.getInstance()
								.starGallery(new Tag(), imageData, imageData
										.indexOf(doc), 4);
					} else {
						AppContext.getInstance().loadFile(doc);
					}
				}
			} else if (doc.isPage()) {
				loadContent(doc);
			}
		}

	}

	/**
	 * Only the two known host activities can swap fragments; with any other host, or none, nothing
	 * happens.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() != null) {
			if (getActivity() instanceof FragmentChangeActivity) {
				FragmentChangeActivity fca = (FragmentChangeActivity) getActivity();
				fca.changeFragment(fragment);
			}
			if(getActivity() instanceof PageBetaActivity){
				PageBetaActivity.changeFragment(fragment);
			}
		}
	}

	/**
	 * 
	 * 函数介绍：加载文档内容
	 * 输入参数：
	 * @param doc 文档
	 * 输出参数：N/A
	 * 返回类型：void
	 */
	public void loadContent(Document doc) {
		Intent intent = new Intent(getActivity(), PageDetailActivity.class);
		intent.putExtra("doc", doc);
		// The document travels as the "doc" extra, with request code 10.
		startActivityForResult(intent, REQUEST_CODE);
	}

}
