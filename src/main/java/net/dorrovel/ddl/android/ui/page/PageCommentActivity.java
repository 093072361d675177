/*
 * Lists the comments of the Document passed in the "doc" extra, and lets the user post, reply,
 * delete and @-mention. Each server call (loadComments, subitComment, deleComment) runs on a new
 * thread and posts its result to a Handler made on the main thread. That Handler updates the
 * shared data list and notifies CommentAdapter. Mentions come back from PageMemeberActivity as
 * HTML strings kept in atContent. formatSpan shows them as links in the input and records their
 * character ranges in indexs, and unFormatSpan turns the shown text back into that HTML before
 * sending. Comments reload on every onResume.
 */
package net.dorrovel.ddl.android.ui.page;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.dorrovel.ddl.android.BaseActivity;
import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.adapter.CommentAdapter;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.entity.Comment;
import net.dorrovel.ddl.android.entity.Document;
import net.dorrovel.ddl.android.utils.URLSpanNoUnderline;

/**
 * 查看评论
 * 
 */
public class PageCommentActivity extends BaseActivity implements View.OnClickListener {
	private ListView mCommLv;
	private View mSendBtn;
	private EditText mInputEdit;
	private CommentAdapter adapter;
	private Document doc;

	private AppContext appContext;
	/**
	 * The adapter shows this same list, so the handlers change it in place and then call
	 * notifyDataSetChanged.
	 */
	private List<Comment> data = new ArrayList<Comment>();

	private View mLoadView;
	/**
	 * The "回复 name:" prefix from the last reply tap; on send, the comment counts as a reply only
	 * while the input still starts with it.
	 */
	private String mTempStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.doc_comment);
		this.doc = (Document) getIntent().getSerializableExtra("doc");
		this.appContext = (AppContext) getApplicationContext();
		initView();
	}

	public void initView() {
		this.findViewById(R.id.title_left).setOnClickListener(this);
		this.findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
		((TextView) this.findViewById(R.id.title_text)).setText(R.string.comment);
		findViewById(R.id.comm_at).setOnClickListener(this);
		mLoadView = findViewById(R.id.comm_load);
		mInputEdit = ((EditText) findViewById(R.id.comm_input));
		mInputEdit.addTextChangedListener(new TextWatcher() {
			// The position of the latest edit, saved by beforeTextChanged so that afterTextChanged
			// can test whether the edit fell inside a link.
			int start=-1;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				this.start = start;
			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean isFormat = true;
				Object obj = mInputEdit.getTag();
				if(obj==null){
					isFormat = true;
				}else{
					isFormat = (Boolean)obj;
				}
				// The loop keeps the result of the first range that holds the edit, else the last
				// one's false. For example, with a link over [3,10), an edit at 5 reformats, but
				// an edit at 3 or 10 does not.
				for (Integer[] index:indexs) {
					if(index[0]<start&&start<index[1]){
						isFormat = true;
						break;
					}else{
						isFormat = false;
					}
				}
				if(indexs.isEmpty()){
					isFormat = false;
				}
				// isAt is cleared before setText because setText fires this watcher again. In that
				// nested call the edit starts at 0, which lies strictly inside no range, so it
				// does not reformat again.
				if(isFormat||isAt){
					isAt = false;
					mInputEdit.setTag(false);
					int index = mInputEdit.getSelectionStart();
					// Mentions whose shown text is still whole are turned back into HTML and
					// linked again. A mention whose text was edited no longer matches in
					// unFormatSpan, so it stays plain text.
					String content = unFormatSpan(mInputEdit.getText().toString());
					mInputEdit.setText(formatSpan(content));
					// The rebuilt text can be shorter than before, so the saved caret is clamped
					// to keep setSelection within range.
					if(index>mInputEdit.length()){
						index = mInputEdit.length();
					}
					mInputEdit.setSelection(index);
				}else{
					mInputEdit.setTag(true);
				}
				
			}
		});
		mSendBtn = findViewById(R.id.com_send);
		mSendBtn.setOnClickListener(this);

		mCommLv = ((ListView) findViewById(R.id.comm_lv));
		this.adapter = new CommentAdapter(this, this.data, this);
		mCommLv.setAdapter(this.adapter);

		final View mCommLay = findViewById(R.id.comm_lay);
		mCommLay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// A height gap over 100 px is taken as the soft keyboard being open. The list
				// scrolls to the end only when the gap changes, not on every layout pass.
				int heightDiff = mCommLay.getRootView().getHeight() - mCommLay.getHeight();

				if ((heightDiff > 100) && (PageCommentActivity.this.preHeightDiff != heightDiff) && (mCommLv != null)){
					mCommLv.setSelection(mCommLv.getBottom());
				}

				PageCommentActivity.this.preHeightDiff = heightDiff;
			}
		});

	}

	private int preHeightDiff;

	/**
	 * This also runs after returning from the member picker, so the list is rebuilt each time the
	 * screen comes back.
	 */
	protected void onResume() {
		loadComments();
		super.onResume();
	}

	public void loadComments() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				mLoadView.setVisibility(View.GONE);
				Object obj = msg.obj;
				// A null list leaves the shown comments as they were, but the loading view is
				// hidden in either case.
				if (obj != null) {
					List<Comment> list = (List<Comment>) obj;

					PageCommentActivity.this.data.clear();
					PageCommentActivity.this.data.addAll(list);

					if (PageCommentActivity.this.adapter != null) PageCommentActivity.this.adapter.notifyDataSetChanged();

					if (mCommLv != null) mCommLv.setSelection(mCommLv.getBottom());
				}

			}
		};

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The "doc" extra must be present, because its id and type name the comments to
				// fetch.
				List<Comment> list = PageCommentActivity.this.appContext.loadComments(PageCommentActivity.this.doc.getItemId(), PageCommentActivity.this.doc.getItemType());
				Message msg = new Message();
				msg.obj = list;
				handler.sendMessage(msg);
			}
		}).start();
	}

	public void subitComment(String receiver, final String content) {
		final Handler handler = new Handler() {
			@SuppressLint("NewApi")
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Object obj = msg.obj;
				if (obj != null) {
					Comment comm = (Comment) obj;
					
					// The new comment is added to the list locally instead of reloading the whole
					// list.
					PageCommentActivity.this.data.add(comm);
					PageCommentActivity.this.adapter.notifyDataSetChanged();
					mCommLv.setSelection(mCommLv.getBottom());
					mInputEdit.setText(R.string.desc);
				} else {
					Toast.makeText(PageCommentActivity.this.appContext, "发送失败", Toast.LENGTH_SHORT).show();
				}
				// onClick disables the send button before posting, and it is turned back on here
				// whether the post worked or not.
				mSendBtn.setClickable(true);
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only the sent copy is changed; the mention check below still tests the original
				// content.
				String subContent = content.replace("&nbsp", " ");
				ArrayList<String> uid = new ArrayList<String>();
				// atContent grows for the life of the activity, so only the ids whose link stands in
				// this comment are sent. After the prefix is removed, each entry must have an
				// apostrophe after the id, or substring(0, -1) throws.
				for(String atItem :atContent){
					if(!content.contains(atItem)){
						continue;
					}
					atItem = atItem.replace(PageCommentActivity.this.appContext.getFormatPrefix(), "");
					String id = atItem.substring(0,atItem.indexOf("'"));
					uid.add(id.trim());
				}
				
				// receiver is null for a plain comment and holds the reply target's id for a
				// reply.
				Comment comm = PageCommentActivity.this.appContext.subitComment(uid,PageCommentActivity.this.doc.getItemId(),	PageCommentActivity.this.doc.getItemType(), subContent,receiver);
				Message msg = new Message();
				msg.obj = comm;
				handler.sendMessage(msg);
			}
		}).start();
	}

	public void deleComment(final String id, final int pos) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Object obj = msg.obj;
				if (obj != null) {
					boolean isSucc = (Boolean) obj;
					if (isSucc) {
						// pos is the row position taken from the tapped view, and the row is
						// removed only once the server call returns true.
						PageCommentActivity.this.data.remove(pos);
						PageCommentActivity.this.adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(PageCommentActivity.this.appContext, "删除失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean isSucc = PageCommentActivity.this.appContext.deleComent(
						id, PageCommentActivity.this.doc.getItemId(),
						PageCommentActivity.this.doc.getItemType());
				Message msg = new Message();
				msg.obj = isSucc;
				handler.sendMessage(msg);
			}
		}).start();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			this.onBackPressed();
			break;
		case R.id.comm_dele:
			// The comm_dele view's plain tag must be a Boolean: true deletes, while false starts a
			// reply using the keyed tags for the receiver's name and id.
			boolean isDele = (Boolean) v.getTag();
			if (isDele) {
				deleComment((String) v.getTag(R.id.commentid),
						(Integer) v.getTag(R.id.position));
			} else {
				String recevierName = (String) v.getTag(R.id.recevirename);
				mTempStart = "回复 " + recevierName + ":";
				mInputEdit.setText(mTempStart);
				mInputEdit.setSelection(mInputEdit.length());
				// The receiver id is stored on the send button, because the com_send case reads it
				// from the view that was clicked.
				this.mSendBtn.setTag(R.id.recevireid, v.getTag(R.id.recevireid));
			}

			break;
		case R.id.comm_at:
			startAt();
			break;
		case R.id.com_send:
			String content = mInputEdit.getText().toString();
			// Only an exactly empty input is refused; a reply prefix alone still passes.
			if ("".equals(content)) {
				Toast.makeText(this.appContext, "请输入评论内容", Toast.LENGTH_SHORT).show();
			} else {
				content = unFormatSpan(content);
				mSendBtn.setClickable(false);
				String recevierId = null;

				// For example, with mTempStart "回复 X:" and input "回复 X:hi", the comment "hi" is
				// sent to X's id. If the prefix was edited, the whole text goes as a plain comment
				// with a null receiver.
				if ((mTempStart != null) && (content.startsWith(mTempStart))) {
					recevierId = (String) v.getTag(R.id.recevireid);
					subitComment(recevierId,content.substring(mTempStart.length()));
				} else {
					this.subitComment(recevierId, content);
				}

			}
			break;
		}
	}
	/**
	 * Grows with each picked mention and is never cleared, so subitComment and unFormatSpan keep
	 * only the entries that appear in the text.
	 */
	ArrayList<String> atContent = new ArrayList<String>();
	/**
	 * Holds the [start, end) range of each link in the current input; formatSpan rebuilds it on
	 * every call.
	 */
	ArrayList<Integer[]> indexs = new ArrayList<Integer[]>();
	
	boolean isAt = false;
	public void startAt(){
		Intent intent = new Intent(this,PageMemeberActivity.class);
		intent.putExtra("doc", doc);
		intent.putExtra("type", CODE_AT);
		startActivityForResult(intent, CODE_AT);
	}
	private final int CODE_AT=100;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick leaves the input and atContent unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case CODE_AT:
			ArrayList<String> tempContent = data.getStringArrayListExtra("data");
			for(String content:tempContent){
				if(!atContent.contains(content)){
					atContent.add(content);
				}
				isAt = true;
				// current is plain text, so earlier links lose their spans here. isAt makes the
				// watcher fired by this setText unformat and link the whole input again.
				String current = mInputEdit.getText().toString();
				mInputEdit.setText((current+formatSpan(content)));
				
				mInputEdit.setSelection(mInputEdit.length());
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 将@添加的人名转为链接
	 */
	public SpannableString formatSpan(final String content){
		// Cleared because the ranges must describe only the text this call returns.
		this.indexs.clear();
		SpannableString s = new SpannableString(Html.fromHtml(content));
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		// Each parsed link keeps its URL and range but swaps to URLSpanNoUnderline, and its range
		// is recorded for the TextWatcher.
		for(URLSpan span:spans){
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			URLSpan newSpan = new URLSpanNoUnderline(span.getURL());
			s.setSpan(newSpan, start, end, 0);
			Integer[] index = new Integer[]{start,end};
			indexs.add(index);
		}
		return s;
	}
	/**
	 * 将链接转换为原来的内容
	 */
	public String unFormatSpan(final String content){
		String newContent = content;
		// String.replace swaps every place where a mention's shown text appears, not just the
		// first.
		for(String atItem :atContent){
			String html = Html.fromHtml(atItem).toString();
			if(newContent.contains(html)){
				newContent = newContent.replace(html, atItem);
			}
		}
		return newContent;
	}
	
}
