/*
 * Drives ListTagsActivity, the signed-in user's list of value-stuff descriptions, and
 * AddTagMetaActivity, which adds one. The tests cover alice's one entry and the footer going away
 * at the end of the list, bob's empty list, and a description added with surrounding spaces that
 * then heads alice's list. The last test covers the add screen's checks and its sign-in redirect
 * when signed out.
 */
package com.xyz.resourcehunter.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.profile.tag.MyItemsActivity;
import com.xyz.resourcehunter.tag.AddTagMetaActivity;
import com.xyz.resourcehunter.tag.ListTagsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Value-stuff descriptions: listing mine (ListTagsActivity) and adding one from there (AddTagMetaActivity). */
@RunWith(RobolectricTestRunner.class)
public class ValueStuffTest extends TweetTestBase {

	private static ListTagsActivity list() {
		ListTagsActivity list = Robolectric.buildActivity(ListTagsActivity.class).setup().get();
		// Either outcome ends the wait: a loaded adapter, or the failure box that an empty result
		// also shows.
		await(() -> list.getListAdapter() != null || list.findViewById(R.id.loadFailedBox).getVisibility() == View.VISIBLE);
		return list;
	}

	private static String rowTitle(ListTagsActivity list, int row) {
		ListView lv = list.getListView();
		// populateItems creates the ListView's row views so that getChildAt(row) returns one.
		shadowOf(lv).populateItems();
		return ((TextView) lv.getChildAt(row).findViewById(R.id.itemTitle)).getText().toString();
	}

	@Test
	public void listsMyValueStuff() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		ListTagsActivity list = list();
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("十年平面设计经验", rowTitle(list, 0));
		ListView lv = list.getListView();
		// First visible 0, two visible and two in total means the last row plus the footer are on
		// screen; the idle state change below then runs the load-more check.
		list.onScroll(lv, 0, 2, 2); // the row and the loading footer show: nothing more to load, the footer goes
		list.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Adapter position 1 is the footer, hidden once there is nothing more to load.
		assertEquals(View.GONE, lv.getAdapter().getView(1, null, lv).getVisibility());
	}

	@Test
	public void listIsEmptyForOneWithoutAny() {
		signIn("bob", "bob123");
		await(() -> AppConst.userState.isLoggedIn());
		ListTagsActivity list = list();
		assertEquals(list.getString(R.string.DATA_EMPTY), ((TextView) list.findViewById(R.id.loadFailedText)).getText().toString());
	}

	@Test
	public void addsADescriptionThatMyListThenShows() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		ListTagsActivity list = list();
		list.findViewById(R.id.postBtn).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		AddTagMetaActivity add = Robolectric.buildActivity(AddTagMetaActivity.class, open).setup().get();
		((EditText) add.findViewById(R.id.descInp)).setText("  会做木工家具  ");
		add.findViewById(R.id.saveBtn).performClick();
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(add).getNextStartedActivity()) != null);
		// A successful save moves on to MyItemsActivity with the DATA_SAVED toast.
		assertEquals(MyItemsActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(add.getString(R.string.DATA_SAVED), ShadowToast.getTextOfLatestToast());
		ListTagsActivity after = list();
		assertEquals(2, after.getListAdapter().getCount());
		// The list grows from 1 to 2, and the new description is the first row.
		assertEquals("会做木工家具", rowTitle(after, 0));
	}

	@Test
	public void descriptionChecksAndTheSignInPrompt() {
		AddTagMetaActivity add = Robolectric.buildActivity(AddTagMetaActivity.class).setup().get();
		EditText desc = (EditText) add.findViewById(R.id.descInp);
		// Spaces alone count as an empty description.
		desc.setText("   ");
		add.findViewById(R.id.saveBtn).performClick();
		assertEquals(add.getString(R.string.pls_value_stuff_title_hint), ShadowToast.getTextOfLatestToast());
		// 2001 characters of 字, one more than the 2000 the toast allows.
		desc.setText(new String(new char[2001]).replace('\0', '字'));
		add.findViewById(R.id.saveBtn).performClick();
		assertEquals("最多2000个字", ShadowToast.getTextOfLatestToast());
		// Neither refused save started a screen.
		assertNull(shadowOf(add).getNextStartedActivity());
		// Signed out, the service refuses and the screen asks to sign in.
		desc.setText("会做木工家具");
		add.findViewById(R.id.saveBtn).performClick();
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(add).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
	}
}
