/*
 * Robolectric tests search from the home tab's search button, through the hint screen, to the
 * results. They then like a result, check the top searches and apply the filter dialog's price
 * sort and price band. Each confirm in the filter dialog starts a new SearchActivity, which is
 * taken with next from the screen before it.
 */
package com.xyz.resourcehunter.product;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchProductTest extends ProductTestBase {

	@Test
	public void searchFindsThePostedProductLikeItAndTheKeywordTopsTheHints() {
		TabMainActivity tab = home("alice", "alice123");
		String id = post(tab, "水彩插画素材");
		tab.findViewById(R.id.iSearch).performClick();
		SearchHintActivity hint = next(tab, SearchHintActivity.class);
		type(hint, R.id.searchInp, "水彩");
		hint.findViewById(R.id.searchTextBtn).performClick();
		SearchActivity results = next(hint, SearchActivity.class);
		ListView list = results.getListView();
		// The footer counts as a row, so more than one means a result is present before the rows
		// are laid out.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("水彩插画素材", ((TextView) row.findViewById(R.id.itemTitle)).getText().toString());

		row.findViewById(R.id.likeBox).performClick();
		// The like box marks itself at once through its tag, "on" followed by the product id, with
		// no await.
		assertEquals("on" + id, row.findViewById(R.id.likeBox).getTag());
		// The like goes out with no reply handler: reopen the product until its like count shows it.
		await(() -> {
			// A fresh ProductActivity is built on every outer poll and waited on until loaded, so
			// each poll reads the like count from a new fetch.
			ProductActivity product = Robolectric.buildActivity(ProductActivity.class, new Intent().putExtra("pro_id", id)).setup().get();
			TextView title = product.findViewById(R.id.itemTitle);
			await(() -> "水彩插画素材".equals(title.getText().toString()));
			return "1".equals(((TextView) product.findViewById(R.id.itemLikesCount)).getText().toString());
		});

		SearchHintActivity again = Robolectric.buildActivity(SearchHintActivity.class).setup().get();
		GridView top = again.findViewById(R.id.topSearchesBox);
		await(() -> top.getAdapter() != null && top.getAdapter().getCount() > 0);
		assertEquals("水彩", ((Map<?, ?>) top.getAdapter().getItem(0)).get("keyword"));
	}

	@Test
	public void theFilterSortsAndBoundsTheResultsByPrice() {
		TabMainActivity tab = home("alice", "alice123");
		tab.findViewById(R.id.iSearch).performClick();
		SearchHintActivity hint = next(tab, SearchHintActivity.class);
		type(hint, R.id.searchInp, "模板");
		hint.findViewById(R.id.searchTextBtn).performClick();
		SearchActivity results = next(hint, SearchActivity.class);
		await(() -> results.getListView().getAdapter() != null);
		results.findViewById(R.id.filterBtn).performClick();
		Dialog filter = ShadowDialog.getLatestDialog();
		filter.findViewById(R.id.sortPriceAsc).performClick();
		filter.findViewById(R.id.confirmFilter).performClick();
		SearchActivity sorted = next(results, SearchActivity.class);
		ListView list = sorted.getListView();
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// getView builds row 0 straight from the adapter, so the cheapest template is checked
		// without laying the list out.
		assertEquals("求购 Android 源码模板", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.itemTitle)).getText().toString());
		// None of the templates costs 100 to 500.
		sorted.findViewById(R.id.filterBtn).performClick();
		Dialog byPrice = ShadowDialog.getLatestDialog();
		byPrice.findViewById(R.id.price2).performClick();
		byPrice.findViewById(R.id.confirmFilter).performClick();
		SearchActivity priced = next(sorted, SearchActivity.class);
		// An empty result may leave the adapter unset and show tabBoxEmpty instead, so either ends
		// the wait, and a missing adapter counts as zero rows.
		await(() -> priced.getListAdapter() != null || priced.findViewById(R.id.tabBoxEmpty).getVisibility() == View.VISIBLE);
		assertEquals(0, priced.getListAdapter() == null ? 0 : priced.getListAdapter().getCount());
	}
}
