/*
 * Exercises ItemActivity, the page of one community item. A freshly posted item is liked,
 * favoured, replied to and has its reply removed, and reopening it shows which of these changes
 * were kept. On bob's item 301, alice follows the poster, flags, shares and contacts him. Signed
 * out, a one-character reply is refused and a like leads to sign-in. Checks read the screen's
 * texts, the child counts of its list boxes and the drawable resource an icon was created from.
 */
package com.xyz.resourcehunter.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.profile.MyInteractionItemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest extends TweetTestBase {

	/**
	 * The page fills in asynchronously, so this waits until the title is no longer empty before
	 * anything is read.
	 */
	private static ItemActivity open(String itemId) {
		ItemActivity item = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("item_id", itemId)).setup().get();
		await(() -> !text(item, R.id.itemTitle).isEmpty());
		return item;
	}

	private static String text(ItemActivity item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	@Test
	public void thePostedItemIsShownLikedFavouredAndCommented() throws Exception {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		String itemId = postItem("旧书架", "书架");
		ItemActivity item = open(itemId);
		assertEquals("旧书架", text(item, R.id.itemTitle));
		LinearLayout related = (LinearLayout) item.findViewById(R.id.resultListBox);
		// The related-items box is filled by a separate load, so its count is awaited and not
		// asserted.
		await(() -> related.getChildCount() == 2); // the two seeded items of the community

		item.findViewById(R.id.likesBox).performClick();
		await(() -> "1".equals(text(item, R.id.itemLikesCount)));
		item.findViewById(R.id.favItemBox).performClick();
		ImageView favIcon = (ImageView) item.findViewById(R.id.favIcon);
		// getCreatedFromResId gives the resource the icon was set from, so wish_on here means the
		// item is shown as favoured.
		await(() -> shadowOf(favIcon.getDrawable()).getCreatedFromResId() == R.drawable.wish_on);

		LinearLayout comments = (LinearLayout) item.findViewById(R.id.commentListBox);
		((EditText) item.findViewById(R.id.replyInp)).setText("尺寸是多少？");
		item.findViewById(R.id.postReply).performClick();
		await(() -> comments.getChildCount() == 1);
		assertEquals("1", text(item, R.id.repliesCount));
		comments.getChildAt(0).findViewById(R.id.delComment).performClick();
		// Removing a reply takes a second tap on delConfirm in the dialog that the delete button
		// opens.
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		await(() -> comments.getChildCount() == 0);

		// Seen anew: the like and the favourite were kept, the removed reply is gone.
		ItemActivity again = open(itemId);
		assertEquals("1", text(again, R.id.itemLikesCount));
		ImageView favAgain = (ImageView) again.findViewById(R.id.favIcon);
		assertEquals(R.drawable.wish_on, shadowOf(favAgain.getDrawable()).getCreatedFromResId());
		assertEquals(0, ((LinearLayout) again.findViewById(R.id.commentListBox)).getChildCount());
	}

	@Test
	public void followsThePosterReportsAndSharesTheItem() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		ItemActivity item = open("301"); // bob's
		item.findViewById(R.id.followPoster).performClick();
		// Right after following, the button reads follow_added; a page opened later reads followed
		// (see below).
		await(() -> item.getString(R.string.follow_added).equals(text(item, R.id.followPoster)));
		item.findViewById(R.id.itemFlag).performClick();
		// opt1 is the first choice in the flag dialog, and choosing it posts the flag.
		ShadowDialog.getLatestDialog().findViewById(R.id.opt1).performClick();
		await(() -> item.getString(R.string.flag_posted).equals(ShadowToast.getTextOfLatestToast()));
		item.findViewById(R.id.shareBtn).performClick();
		Intent chooser = shadowOf(item).getNextStartedActivity();
		// The share goes out through a chooser, and the actual share intent is nested in its
		// EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("旧书架改造成展示墙"));
		item.findViewById(R.id.contactItemPoster).performClick();
		Intent contact = shadowOf(item).getNextStartedActivity();
		assertEquals(MyInteractionItemActivity.class.getName(), contact.getComponent().getClassName());
		// Contacting the poster opens MyInteractionItemActivity for user 2, the poster of item
		// 301.
		assertEquals("2", contact.getStringExtra("user_id"));
		// Reopening item 301 shows that the follow was kept.
		assertEquals(item.getString(R.string.followed), text(open("301"), R.id.followPoster));
	}

	@Test
	public void shortRepliesAreRefusedAndActionsAskToSignIn() {
		ItemActivity item = open("301"); // a seeded item, with one reply
		assertEquals(1, ((LinearLayout) item.findViewById(R.id.commentListBox)).getChildCount());
		((EditText) item.findViewById(R.id.replyInp)).setText("好");
		item.findViewById(R.id.postReply).performClick();
		assertEquals("评论内容最少2个字符", ShadowToast.getTextOfLatestToast());
		item.findViewById(R.id.likesBox).performClick();
		Intent next = shadowOf(item).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The like was redirected to sign-in, so the count stays at 0.
		assertTrue(text(item, R.id.itemLikesCount).equals("0"));
	}
}
