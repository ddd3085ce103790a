package com.fenlenix.ts.starter.Metrash2;

import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;

import com.solvavo.search.SearchDataAdapter;

public class M2Prd127SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.fenlenix.ts.starter.Metrash2.M2Prd127SuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;
	private SearchDataAdapter mSearchAdapter = null;

	public M2Prd127SearchSuggestionProvider() {
		super();
		// AUTHORITY and MODE must match the searchable configuration and the authority declared
		// for this provider; DATABASE_MODE_2LINES means saved queries carry a second line.
		setupSuggestions(AUTHORITY, MODE);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Non-empty search text goes to the app's search adapter; otherwise fall back to recent suggestions
		if(selectionArgs != null && !selectionArgs[0].equals(""))	
		{
			// The adapter singleton is fetched lazily on the first non-empty query and then
			// reused.
			if(this.mSearchAdapter == null){
				this.mSearchAdapter = SearchDataAdapter.getInstance();
			}
			// The text-change callback runs before the cursor is built, once per query.
			this.mSearchAdapter.raiseOnTextChangeCallback(selectionArgs[0]);
			return this.mSearchAdapter.getDataCursor(selectionArgs[0]);
		}else{
			// The framework's query reads selectionArgs[0]; no arguments means all recent queries.
			if(selectionArgs == null){
				selectionArgs = new String[] { "" };
			}
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
	}

}
