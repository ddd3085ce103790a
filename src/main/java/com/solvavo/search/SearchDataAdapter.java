package com.solvavo.search;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.util.Log;

import com.solvavo.vm.Function;

import java.util.Locale;

/**
 * The app's search data for the suggestion provider: items of a first and a second line, and the
 * callback that the app registers to hear of each new search text.
 */
public class SearchDataAdapter {
	private static final String TAG = "SearchDataAdapter";
	private static final String[] COLUMNS = { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_QUERY };
	private static SearchDataAdapter sInstance = null;

	private volatile String[][] mSearchData = new String[0][];
	private volatile Function mOnTextChangeCallback = null;

	/**
	 * Synchronized so that concurrent first calls share a single instance.
	 */
	public static synchronized SearchDataAdapter getInstance() {
		if (sInstance == null) {
			sInstance = new SearchDataAdapter();
		}
		return sInstance;
	}

	/** Each item is { first line, second line }. */
	public void setSearchData(String[][] searchData) {
		this.mSearchData = searchData;
	}

	public void setOnTextChangeCallback(Function callback) {
		this.mOnTextChangeCallback = callback;
	}

	public void raiseOnTextChangeCallback(String text) {
		// The field is read once, so a concurrent reset to null cannot slip in between the check
		// and the call.
		Function callback = this.mOnTextChangeCallback;
		if (callback == null) {
			return;
		}
		try {
			callback.execute(new Object[] { text });
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	public Cursor getDataCursor(String text) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// Locale.ROOT keeps matching the same on every device locale. Empty text matches every
		// item.
		String needle = text.toLowerCase(Locale.ROOT);
		int id = 0;
		for (String[] item : this.mSearchData) {
			if (item[0].toLowerCase(Locale.ROOT).contains(needle)) {
				// Ids count matches only, from 0. The query column repeats the first line.
				cursor.addRow(new Object[] { id++, item[0], item[1], item[0] });
			}
		}
		return cursor;
	}
}
