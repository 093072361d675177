package net.dorrovel.ddl.android.adapter;

import android.widget.SectionIndexer;

/**
 * 分组索引：sections[i] 组有 counts[i] 行，各组依次相连
 */
public class MySectionIndexer implements SectionIndexer {
	private final String[] mSections;
	/** first position of each section */
	private final int[] mPositions;
	private final int[] mCounts;
	private final int mCount;

	public MySectionIndexer(String[] sections, int[] counts) {
		this.mSections = sections;
		this.mCounts = counts;
		this.mPositions = new int[counts.length];
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			mPositions[i] = position;
			position += counts[i];
		}
		mCount = position;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	/**
	 * First position of the section; -1 past the last section (or before the first).
	 */
	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= mSections.length) {
			return -1;
		}
		return mPositions[section];
	}

	/**
	 * The section holding the position; -1 outside 0..total-1.
	 */
	@Override
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= mCount) {
			return -1;
		}
		for (int i = 0; i < mSections.length; i++) {
			if (position < mPositions[i] + mCounts[i]) {
				return i;
			}
		}
		return -1;
	}
}
