/*
 * Album folder picker for backup, preselecting the folders passed in "albums". Confirm returns the
 * adapter's current selection under "dir" and saves it with savaAlbumBackupDir. Back returns the
 * original list unchanged. Tapping an item flips its thumbnail background level and adds or
 * removes the folder from the adapter's selection.
 */
package net.dorrovel.ddl.android.ui.more;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.ArrayList;

import net.dorrovel.ddl.android.R;
import net.dorrovel.ddl.android.app.AppContext;
import net.dorrovel.ddl.android.ui.input.AlbumSelectActivity;

public class AlbumBackupSelectActivity extends AlbumSelectActivity {
	private Button mRightBtn;
	private ArrayList<String> albums;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		albums = (ArrayList<String>) getIntent().getSerializableExtra("albums");
		// Relies on super.onCreate having created mAdapter.
		mAdapter.addSelected(albums);
	}

	@Override
	public void initTitle() {
		super.initTitle();
		mRightBtn = (Button) findViewById(R.id.title_right_btn);
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setText(R.string.sure);
		mRightBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The parent handles the other title buttons first.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.title_right_btn:
			ArrayList<String> selected = mAdapter.getSelected();
			Intent intent = new Intent();
			intent.putExtra("dir", selected);
			setResult(RESULT_OK, intent);
			finish();

			// Still runs after finish(), which only schedules the close.
			AppContext.getInstance().savaAlbumBackupDir(selected);
			break;
		}

	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Back discards changes by returning the list the screen was opened with.
		intent.putExtra("dir", albums);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Drawable drawable = view.findViewById(R.id.thumbnailBox).getBackground();

		String folderId = mAdapter.getFolderId(position);

		// drawable level toggles between 2 and 3
		if (drawable.getLevel() != 2) {
			drawable.setLevel(2);
			mAdapter.removeSelected(folderId);
		} else {
			drawable.setLevel(3);
			mAdapter.addSelected(folderId);
		}

	}
}
