/*
 * Lists the documents an agent account has had downloaded on the server and lets the user export
 * the finished ones. initView builds the list around an adapter that shares the activity's data
 * list, and it calls loadData only when AppContext reports the account as an authorized agent.
 * loadData fetches on a background thread and appends the results on the UI thread. Tapping a row
 * opens PageExportActivity when that document's status is success, and shows a toast otherwise.
 * MyAdapter draws each row's title, an icon guessed from the title, and a status text.
 */
package net.dorrovel.ddl.android.ui.input;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppClient;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.AgentDocument;
import net.dorrovel.ddl.android.ui.page.PageExportActivity;
import net.dorrovel.ddl.android.utils.DialogUtils;
import net.dorrovel.ddl.android.utils.SystemUtils;

/**
 * 本地下载文件列表
 */
public class AgentTaskActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView lv;
	private MyAdapter mAdapter;
	/**
	 * This is the same list instance handed to MyAdapter, so loadData can add to it in place and
	 * then only notify the adapter; assigning a new list here would leave the adapter showing the
	 * old one.
	 */
	private List<AgentDocument> data = new ArrayList<AgentDocument>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_list);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void initView() {
		findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
		findViewById(R.id.title_left).setOnClickListener(this);
		((TextView) findViewById(R.id.title_text))
				.setText(R.string.agent_list);
		lv = (ListView) findViewById(R.id.task_lv);
		TextView mNodataTv = (TextView) LayoutInflater.from(this).inflate(
				R.layout.no_data, null);
		mNodataTv.setText(AppContext.getInstance().getResources()
				.getString(R.string.no_docment));
		lv.setEmptyView(mNodataTv);
		mAdapter = new MyAdapter(this, data);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		findViewById(R.id.task_bottom).setVisibility(View.GONE);
		// Without agent authorization nothing is fetched, so the list stays empty and the
		// no-document view is shown.
		if (AppContext.getInstance().isAuthAgent()) {
			loadData();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes data directly because each adapter row maps one-to-one onto data;
		// the adapter's getItem returns null and can't be used here.
		AgentDocument document = data.get(position);
		// 2: 下载成功
		if (document.getAgent_status() == AgentDocument.STATUS_SUCCED) {
			Intent intent = new Intent(this, PageExportActivity.class);
			// Putting the whole document in an Intent extra requires AgentDocument to be
			// Serializable or Parcelable.
			intent.putExtra("doc", document);
			intent.putExtra("isAgent", true);
			startActivity(intent);
		} else {
			SystemUtils.toastShort(this, "文件下载未完成，不能导出到本地");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			onBackPressed();
			break;
		default:
			break;
		}

	}

	/**
	 * The network call runs off the main thread, and the dialog and adapter are touched only
	 * inside runOnUiThread, as Android views require. A null result leaves data unchanged but
	 * still refreshes. Results are appended, not swapped in, so a second call would add the same
	 * documents again.
	 */
	public void loadData() {
		final Dialog dia = DialogUtils.showLoadingDialog(AppContext
				.getInstance());
		dia.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<AgentDocument> list = AppClient
						.loadAgentList(AppContext.getInstance().getAccount());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dia.dismiss();
						if (list != null) {
							data.addAll(list);
						}
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/**
	 * getItem always returns null and getItemId always returns 0, so callers must read rows from
	 * the list they passed in.
	 */
	public static class MyAdapter extends BaseAdapter {
		private int taskCount = 0;

		private List<AgentDocument> data;
		private Context mContext;

		private LayoutInflater inflater;

		public MyAdapter(Context context, List<AgentDocument> data) {
			this.mContext = context;
			this.data = data;
			inflater = LayoutInflater.from(context);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row inflates the layout once and caches its child views in a ViewHolder tag,
			// and a recycled row reuses that holder instead of calling findViewById again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.task_item, null);
				holder.tag = (TextView) convertView
						.findViewById(R.id.group_list_item_tag);
				holder.bar = (ProgressBar) convertView
						.findViewById(R.id.progress_bar);
				holder.time = (TextView) convertView
						.findViewById(R.id.progress_tv);
				holder.title = (TextView) convertView
						.findViewById(R.id.page_title);
				holder.typeIcon = (ImageView) convertView
						.findViewById(R.id.page_type);
				holder.optionsIcon = (CheckBox) convertView
						.findViewById(R.id.options_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The checkbox, tag and progress bar are hidden on every bind, recycled rows included,
			// because this list never uses them.
			holder.optionsIcon.setVisibility(View.GONE);

			AgentDocument entity = data.get(position);
			holder.title.setText(entity.getTitle());
			holder.typeIcon.setImageResource(getFileIcon(entity.getTitle()));
			holder.tag.setVisibility(View.GONE);
			holder.bar.setVisibility(View.GONE);
			int status = entity.getAgent_status();
			switch (status) {
			case AgentDocument.STATUS_PRE:
				holder.time.setText(R.string.agent_pre);
				break;
			case AgentDocument.STATUS_ING:
				holder.time.setText(R.string.agent_downloading);
				break;
			case AgentDocument.STATUS_SUCCED:
				holder.time.setText(R.string.agent_succced);
				break;
			case AgentDocument.STATUS_FAILED:
				holder.time.setText(R.string.agent_failed);
				break;
			default:
				break;
			}
			return convertView;
		}

		static class ViewHolder {
			TextView title;
			TextView tag;
			TextView time;
			ImageView typeIcon;
			CheckBox optionsIcon;
			ProgressBar bar;
		}

		/**
		 * Matches substrings of the lowercased name in a fixed order, and the first match wins; a
		 * null name gets d_file. For example "Report.DOCX" becomes "report.docx", contains "doc",
		 * and gets d_doc. Because matching looks at the whole name and not only the extension,
		 * "pdf_to_doc.png" also gets d_doc, since "doc" is tested before "pdf" and "png".
		 */
		public int getFileIcon(String fileType) {
			int icon = R.drawable.d_file;
			if (fileType != null) {
				String type = fileType.toLowerCase();
				if (type.contains("doc")) {// doc/docx
					icon = R.drawable.d_doc;
				} else if (type.contains("ppt")) {
					icon = R.drawable.d_ppt;
				} else if (type.contains("xls")) {// xls/xlsx
					icon = R.drawable.d_xls;
				} else if (type.contains("pdf")) {
					icon = R.drawable.d_pdf;
				} else if (type.contains("png") || type.contains("jpg")) {
					icon = R.drawable.d_img;
				} else if (type.contains("zip") || type.contains("rar")) {
					icon = R.drawable.d_zip;
				} else if (type.contains("amr") || type.contains("mp3")) {
					icon = R.drawable.d_media;
				} else if (type.contains("mp4") || type.contains("rmvb")) {
					icon = R.drawable.d_media;
				}
			}
			return icon;

		}
	}
}
