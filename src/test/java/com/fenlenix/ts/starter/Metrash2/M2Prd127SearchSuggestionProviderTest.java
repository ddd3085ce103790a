/*
 * Runs the app's search suggestion provider under Robolectric by querying its suggestion URI
 * through the application's ContentResolver, reducing each row to its two text columns. Each test
 * first clears the shared SearchDataAdapter singleton, so data and callbacks from one test cannot
 * leak into the next. The tests cover typed text matched against adapter data, blank or absent
 * text answered from saved recent queries, and a callback that throws.
 */
package com.fenlenix.ts.starter.Metrash2;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import com.solvavo.search.SearchDataAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class M2Prd127SearchSuggestionProviderTest {
	private static final Uri SUGGEST_URI = Uri.parse("content://" + M2Prd127SearchSuggestionProvider.AUTHORITY
			+ "/" + SearchManager.SUGGEST_URI_PATH_QUERY);

	private final SearchDataAdapter adapter = SearchDataAdapter.getInstance();
	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The singleton outlives each test, so its data and callback must be reset here.
		adapter.setSearchData(new String[0][]);
		adapter.setOnTextChangeCallback(null);
	}

	private List<String> rows(String... selectionArgs) {
		List<String> rows = new ArrayList<>();
		// The typed text goes in as the first selection argument, and try-with-resources closes
		// the cursor.
		try (Cursor c = resolver.query(SUGGEST_URI, null, " ?", selectionArgs, null)) {
			while (c.moveToNext()) {
				rows.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)) + "|"
						+ c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
			}
		}
		return rows;
	}

	@Test
	public void typedTextRaisesCallbackOnceThenReturnsMatchingAdapterRows() {
		List<Object> seen = new ArrayList<>();
		adapter.setOnTextChangeCallback(args -> {
			seen.add(args[0]);
			// Data handed over by the callback is what the cursor shows.
			adapter.setSearchData(new String[][] { { "Apple pie", "Dessert" }, { "Banana", "Fruit" },
					{ "PINEAPPLE", "Tropical" }, { "Crab apple", "Tree" } });
		});

		// The needle "apple" appears in "apple pie", "pineapple" and "crab apple" once lowercased,
		// but not in "banana". The rows come only from data set inside the callback, so the
		// callback must run before matching.
		assertEquals(List.of("Apple pie|Dessert", "PINEAPPLE|Tropical", "Crab apple|Tree"), rows("aPPle"));
		assertEquals(List.of("aPPle"), seen);
	}

	@Test
	public void emptyTextOrNoArgumentsReturnsRecentQueries() throws Exception {
		SearchRecentSuggestions recent = new SearchRecentSuggestions(RuntimeEnvironment.getApplication(),
				M2Prd127SearchSuggestionProvider.AUTHORITY, M2Prd127SearchSuggestionProvider.MODE);
		recent.saveRecentQuery("first query", "first line two");
		recent.saveRecentQuery("second query", "second line two");
		// Polls for up to ten seconds, since the saved queries may not be readable right away.
		long deadline = System.currentTimeMillis() + 10_000;
		while (rows("").size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}

		Set<String> expected = Set.of("first query|first line two", "second query|second line two");
		assertEquals(expected, new HashSet<>(rows("")));
		// The cast passes a null array rather than an array holding one null.
		assertEquals(expected, new HashSet<>(rows((String[]) null)));
	}

	@Test
	public void failingCallbackStillGivesRowsAndUnmatchedTextGivesNone() {
		adapter.setSearchData(new String[][] { { "Apple pie", "Dessert" } });
		adapter.setOnTextChangeCallback(args -> {
			throw new IllegalStateException("script error");
		});

		// Rows are still expected even though the callback throws.
		assertEquals(List.of("Apple pie|Dessert"), rows("pie"));
		assertEquals(List.of(), rows("kiwi"));
	}
}
