/*
 * Checks the product page from a visitor's side. Another user follows, favours, reports and
 * applies for a product. A detail photo opens the gallery at that photo. Signed-out and owning
 * users are refused. Products are either posted within the test or opened by fixed ids, and each
 * page is waited on until its title has loaded.
 */
package com.xyz.resourcehunter.product;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.apply.ApplyActivity;
import com.xyz.resourcehunter.contract.ContractPhotoTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewProductTest extends ProductTestBase {

	/**
	 * Building the activity is not enough: data comes later, so the title serves as the sign the
	 * product has loaded.
	 */
	private static ProductActivity open(String proId, String title) {
		ProductActivity act = Robolectric.buildActivity(ProductActivity.class, new Intent().putExtra("pro_id", proId)).setup().get();
		TextView titleView = act.findViewById(R.id.itemTitle);
		await(() -> title.equals(titleView.getText().toString()));
		return act;
	}

	@Test
	public void anotherUserFollowsFavoursReportsAndAppliesForAPostedProduct() {
		String id = post(home("alice", "alice123"), "简历模板合集");
		signIn("bob", "bob123");
		// Waiting on id 2 makes sure bob's session has replaced the one used to post.
		await(() -> AppConst.userState.getUserId() == 2);
		ProductActivity act = open(id, "简历模板合集");
		assertEquals("alice", ((TextView) act.findViewById(R.id.posterName)).getText().toString());

		TextView follow = act.findViewById(R.id.followBtn);
		follow.performClick();
		await(() -> str(R.string.follow_added).equals(follow.getText().toString()));
		act.findViewById(R.id.favItemBox).performClick();
		TextView fav = act.findViewById(R.id.favText);
		await(() -> str(R.string.faved).equals(fav.getText().toString()));
		act.findViewById(R.id.itemFlag).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.opt2).performClick();
		// The report is sent from the dialog's second option and confirmed by the toast.
		await(() -> str(R.string.flag_posted).equals(toast()));

		act.findViewById(R.id.applyNow).performClick();
		// The apply screen is checked only by its intent, which must carry the product id and the
		// linking apply type.
		Intent apply = shadowOf(act).getNextStartedActivity();
		assertEquals(ApplyActivity.class.getName(), apply.getComponent().getClassName());
		assertEquals(id, apply.getStringExtra("pro_id"));
		assertEquals(AppConst.LINKING, apply.getStringExtra("apply_type"));

		// A fresh page still shows the follow, so the state is read back when the page loads.
		ProductActivity again = open(id, "简历模板合集");
		assertEquals(str(R.string.follow_added), ((TextView) again.findViewById(R.id.followBtn)).getText().toString());
	}

	@Test
	public void aDetailPhotoOpensTheGalleryAtThatPhoto() throws Exception {
		ContractPhotoTest.onTheDevice("DCIM/Camera/front.png", "DCIM/Camera/back.png");
		// Two album photos give two detail images, so the second can be tapped to open the gallery
		// at its own index.
		String id = save(pickAlbumPhotos(fillForm(openForm(home("alice", "alice123")), "双面海报"), 2));
		ProductActivity act = open(id, "双面海报");
		ViewGroup details = act.findViewById(R.id.photosBig);
		await(() -> details.getChildCount() == 2);
		details.getChildAt(1).findViewById(R.id.itemPhoto).performClick();
		ProductPhotoGalleryActivity gallery = next(act, ProductPhotoGalleryActivity.class);
		TextView title = gallery.findViewById(R.id.pageTitle);
		// The gallery title counts from one, so the second photo reads "2 / 2". After a tap on the
		// photo it reads "1 / 2", asserted right after the click with no wait.
		await(() -> "2 / 2".equals(title.getText().toString()));
		gallery.findViewById(R.id.photo).performClick();
		assertEquals("1 / 2", title.getText().toString());
	}

	@Test
	public void signedOutActionsAskToSignInAndOwnProductIsRefused() {
		// Product 101 is opened while no one is signed in, so follow and apply both start the
		// sign-in screen.
		ProductActivity act = open("101", "Logo 设计模板合集");
		act.findViewById(R.id.followBtn).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		act.findViewById(R.id.applyNow).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		signIn("bob", "bob123");
		await(() -> AppConst.userState.getUserId() == 2);
		ProductActivity own = open("101", "Logo 设计模板合集");
		own.findViewById(R.id.applyNow).performClick();
		TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.tipText);
		// As bob, the same product is refused at apply with the tip against buying your own item,
		// so 101 belongs to bob.
		assertEquals(str(R.string.cannot_buy_self), tip.getText().toString());
	}
}
