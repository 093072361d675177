/*
 * Shows one document as a single card: its title, who last edited it and when (or who created it
 * and when, if no editor name is set), an icon picked from its file type, and a button that passes
 * the document to the application context's loadFile. The document arrives through the constructor
 * and is read back from the fragment arguments each time the view is built.
 */
package net.dorrovel.ddl.android.ui.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Document;

@Deprecated
@SuppressLint("ValidFragment")
public class PageFileFragment extends Fragment implements View.OnClickListener {
	/**
	 * Reassigned from the arguments in onCreateView, so the view is built from the serialized copy
	 * stored there.
	 */
	private Document doc;

	/**
	 * Takes the document through the constructor and keeps it in the arguments as well, which
	 * bring it back when the system rebuilds the fragment through the no-argument constructor
	 * after the process was killed.
	 */
	public PageFileFragment(Document doc) {
		this.doc = doc;
		Bundle args = new Bundle();
		args.putSerializable("doc", doc);
		setArguments(args);
		setRetainInstance(true);
	}

	/**
	 * Leaves the document and the arguments unset; onCreateView reads the document from arguments,
	 * so they must be supplied before the view is created.
	 */
	public PageFileFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		doc = (Document) getArguments().getSerializable("doc");
		View view = inflater.inflate(R.layout.page_file, null);
		initView(view);
		return view;
	}

	public void initView(View view) {
		TextView name_tv = (TextView) view.findViewById(R.id.file_name);
		name_tv.setText(doc.getTitle());
		String update;
		if (doc.getLastEditName() != null) {
			update = doc.getLastEditName() + " 修改于 " + doc.getLastEditTime();
		} else {
			update = doc.getCreatorName() + "  创建于 " + doc.getCreateTime();
		}
		TextView datetime_tv = (TextView) view.findViewById(R.id.file_update);
		datetime_tv.setText(update);
		int icon = getFileIcon(doc.getFileType());
		ImageView icon_imv = (ImageView) view.findViewById(R.id.file_icon);
		icon_imv.setImageResource(icon);
		
		Button mDownBtn = (Button)view.findViewById(R.id.file_down);
		mDownBtn.setText("查看");
		mDownBtn.setOnClickListener(this);
	}

	/**
	 * Matches by substring in a fixed order, so the first hit wins: "docx" gets the Word icon,
	 * "xlsx" the spreadsheet icon, and anything unmatched the generic file icon. fileType must be
	 * non-null.
	 */
	public int getFileIcon(String fileType) {
		int icon;
		if (fileType.contains("doc")) {
			icon = R.drawable.d_doc;
		} else if (fileType.contains("ppt")) {
			icon = R.drawable.d_ppt;
		} else if (fileType.contains("xls")) {
			icon = R.drawable.d_xls;
		} else if (fileType.contains("pdf")) {
			icon = R.drawable.d_pdf;
		} else if (fileType.contains("png") || fileType.contains("jpg")) {
			icon = R.drawable.d_img;
		} else if (fileType.contains("zip") || fileType.contains("rar")) {
			icon = R.drawable.d_zip;
		} else {
			icon = R.drawable.d_file;
		}
		return icon;
	}

	@Override
	public void onClick(View v) {
		// Only the view button is wired to this listener; any other id falls through and does
		// nothing.
		switch (v.getId()) {
		case R.id.file_down:
			downFile();
			break;
		default:
			break;
		}
	}

	public void downFile() {
		AppContext.getInstance().loadFile(doc);
	}

}
