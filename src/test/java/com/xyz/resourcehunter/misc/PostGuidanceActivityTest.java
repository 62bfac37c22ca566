/*
 * Taps choices on PostGuidanceActivity and checks which screen each starts. Signed in, each choice
 * reaches its own screen, and postTask, postJob and postExchangeResource also set the shared edit
 * state in AppConst, which the test reads right after each tap. Signed out, the six listed choices
 * start LoginActivity, while askForHelp and postValueStuff still open their screens.
 */
package com.xyz.resourcehunter.misc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.ContactUsActivity;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.PostGuidanceActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.product.AddProductActivity;
import com.xyz.resourcehunter.profile.TransactionQualitySettingsActivity;
import com.xyz.resourcehunter.profile.contract.AddContractActivity;
import com.xyz.resourcehunter.profile.group.GroupSettingsActivity;
import com.xyz.resourcehunter.profile.tag.MyItemsActivity;
import com.xyz.resourcehunter.tag.TagListActivity;
import com.xyz.resourcehunter.tweet.AddItemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostGuidanceActivityTest extends StubTestBase {

	/**
	 * Each call takes the next started intent, so a tap that starts nothing fails here on a null
	 * intent instead of matching a later one.
	 */
	private static void opens(PostGuidanceActivity act, int id, Class<?> screen) {
		act.findViewById(id).performClick();
		assertEquals(screen.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachChoiceOpensItsScreen() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		PostGuidanceActivity act = Robolectric.buildActivity(PostGuidanceActivity.class).setup().get();
		opens(act, R.id.postTask, AddContractActivity.class);
		// The edit state is read between taps because the following choice sets it again: postTask
		// gives TASK, then postJob gives DIGITAL.
		assertEquals(AppConst.TASK, AppConst.proEditState.getProductType());
		opens(act, R.id.postJob, AddProductActivity.class);
		assertEquals(AppConst.DIGITAL, AppConst.proEditState.getProductType());
		opens(act, R.id.postExchangeResource, AddItemActivity.class);
		assertEquals("2", AppConst.tweetEditState.getCats());
		assertEquals("资源交换", AppConst.tweetEditState.getCatsName());
		opens(act, R.id.createGroup, GroupSettingsActivity.class);
		opens(act, R.id.subscribeNow, TagListActivity.class);
		opens(act, R.id.goSetQualityBox, TransactionQualitySettingsActivity.class);
		opens(act, R.id.postValueStuff, MyItemsActivity.class);
		opens(act, R.id.askForHelp, ContactUsActivity.class);
	}

	@Test
	public void signedOutOnlyHelpAndValueStuffOpenWithoutSigningIn() {
		PostGuidanceActivity act = Robolectric.buildActivity(PostGuidanceActivity.class).setup().get();
		// postMatchPrimary is tapped only in this signed-out test.
		for (int id : new int[] {R.id.postTask, R.id.postJob, R.id.postMatchPrimary, R.id.createGroup, R.id.subscribeNow,
				R.id.goSetQualityBox})
			opens(act, id, LoginActivity.class);
		opens(act, R.id.askForHelp, ContactUsActivity.class);
		opens(act, R.id.postValueStuff, MyItemsActivity.class);
	}
}
