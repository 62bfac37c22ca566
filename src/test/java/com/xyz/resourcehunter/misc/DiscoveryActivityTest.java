/*
 * Checks DiscoveryActivity's notice badge, flipping top products and tiles. Signed in as alice,
 * the test expects one new notice and LesConst.TOP_5 flipper children led by product 101, and each
 * tile must start the right screen with the right extras. A second test grants bob's shop term
 * first, so the shop tag shows. Signed out, the badge stays hidden and the notices tile leads to
 * LoginActivity.
 */
package com.xyz.resourcehunter.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.resourcehunter.DiscoveryActivity;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.circle.CircleNavActivity;
import com.xyz.resourcehunter.product.ProductActivity;
import com.xyz.resourcehunter.product.SearchActivity;
import com.xyz.resourcehunter.product.SearchHintActivity;
import com.xyz.resourcehunter.profile.MyNoticesActivity;
import com.xyz.resourcehunter.tweet.CommunityHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryActivityTest extends StubTestBase {

	/**
	 * Passing null for opens skips the class check. This suits an intent that names an action
	 * instead of a component, whose getComponent would be null.
	 */
	private static Intent click(DiscoveryActivity act, int id, Class<?> opens) {
		act.findViewById(id).performClick();
		Intent intent = shadowOf(act).getNextStartedActivity();
		if (opens != null) assertEquals(opens.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void noticeBadgeTopItemsAndTiles() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		DiscoveryActivity act = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		TextView count = (TextView) act.findViewById(R.id.newMsgCount);
		ViewFlipper flipper = (ViewFlipper) act.findViewById(R.id.resultsBox4Top);
		// Both the badge and the flipper are awaited in one condition, because one being ready
		// does not imply the other is.
		await(() -> count.getVisibility() == View.VISIBLE && flipper.getChildCount() > 0);
		assertEquals("1", count.getText().toString()); // alice's one system notice
		assertEquals(LesConst.TOP_5, flipper.getChildCount());
		assertTrue(flipper.isFlipping());
		View top = flipper.getChildAt(0); // the most liked and favoured product
		assertEquals("Logo 设计模板合集", ((TextView) top.findViewById(R.id.itemTitle)).getText().toString());
		assertEquals("12元", ((TextView) top.findViewById(R.id.itemPrice)).getText().toString());
		assertEquals(View.GONE, top.findViewById(R.id.proShopTag).getVisibility()); // bob's shop: its term is not paid
		// Tapping the top item's title starts its product screen. pro_id 101 is the product whose
		// title is checked above.
		top.findViewById(R.id.itemTitle).performClick();
		assertEquals("101", shadowOf(act).getNextStartedActivity().getStringExtra("pro_id"));

		// Each getNextStartedActivity call removes one intent from the queue, so the taps and
		// checks must stay in the same order.
		Intent fruit = click(act, R.id.fruitItemsBox, SearchActivity.class);
		assertEquals("1", fruit.getStringExtra("cat_id"));
		assertEquals("时令水果", fruit.getStringExtra("cat_name"));
		assertEquals("urgent", click(act, R.id.urgentItemsBox, SearchActivity.class).getStringExtra("top"));
		assertEquals("auction", click(act, R.id.auctionBox, SearchActivity.class).getStringExtra("item_type"));
		assertEquals("free", click(act, R.id.freeBox, SearchActivity.class).getStringExtra("item_type"));
		click(act, R.id.circleBox, CircleNavActivity.class);
		assertEquals("tab3", click(act, R.id.communityBox, CommunityHomeActivity.class).getStringExtra("tab"));
		click(act, R.id.searchBtnBox, SearchHintActivity.class);
		click(act, R.id.msgBox, MyNoticesActivity.class);
		// Only the prefix up to ran= is fixed, because the value after it is not checked.
		Intent download = click(act, R.id.tourBox, null);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(download.getDataString().startsWith(stub.websiteRoot() + "download/app/android/Tour.apk?ran="));
	}

	@Test
	public void aShopsTagShowsOnceItsTermIsGranted() {
		// The term for shop 7 is granted before the screen is built, which is what the visible tag
		// depends on.
		stub.misc.grantShopTerm(7); // bob's shop
		DiscoveryActivity act = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		ViewFlipper flipper = (ViewFlipper) act.findViewById(R.id.resultsBox4Top);
		await(() -> flipper.getChildCount() > 0);
		assertEquals(View.VISIBLE, flipper.getChildAt(0).findViewById(R.id.proShopTag).getVisibility());
	}

	@Test
	public void signedOutTheNoticesAskToSignInAndNoBadgeIsShown() {
		DiscoveryActivity act = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
		ViewFlipper flipper = (ViewFlipper) act.findViewById(R.id.resultsBox4Top);
		await(() -> flipper.getChildCount() > 0);
		assertEquals(View.GONE, act.findViewById(R.id.newMsgCount).getVisibility());
		// The notices tile needs a session. LoginActivity is started, and the null that follows
		// shows MyNoticesActivity was not queued as well.
		click(act, R.id.msgBox, LoginActivity.class);
		assertNull(shadowOf(act).getNextStartedActivity());
	}
}
