package com.xyz.resourcehunter.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.state.ItemEditState;
import com.xyz.utils.MyVideoBean;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddItemActivityTest extends TweetTestBase {

	private static ItemActivity view(String itemId) {
		ItemActivity item = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("item_id", itemId)).setup().get();
		await(() -> "旧书架".equals(((TextView) item.findViewById(R.id.itemTitle)).getText().toString()));
		return item;
	}

	@Test
	public void postsAnItemWithItsPhotoAndTags() throws Exception {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		String itemId = postItem("旧书架", "书架 木工");
		ItemActivity item = view(itemId);
		assertEquals("书架 木工", ((TextView) item.findViewById(R.id.itemTagsBox)).getText().toString());
		assertEquals("alice", ((TextView) item.findViewById(R.id.posterName)).getText().toString());
		assertEquals(1, ((LinearLayout) item.findViewById(R.id.itemBigPhotosBox)).getChildCount());
	}

	@Test
	public void postsAnItemWithAVideoUnderTheNewItemsId() throws Exception {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		// The video picker is a stand-in screen: put the picked video where it would.
		MyVideoBean video = new MyVideoBean();
		video.setPath(deviceFile("clip.mp4").getAbsolutePath());
		video.setDuration(8000);
		Field f = ItemEditState.class.getDeclaredField("video");
		f.setAccessible(true);
		f.set(AppConst.tweetEditState, video);
		AddItemActivity form = fillForm("旧书架", "书架");
		form.findViewById(R.id.saveBtn).performClick();
		Intent[] added = new Intent[1];
		await(() -> (added[0] = shadowOf(form).getNextStartedActivity()) != null);
		assertEquals(form.getString(R.string.VIDEO_POSTED), ShadowToast.getTextOfLatestToast());
		ItemActivity item = view(added[0].getStringExtra("item_id"));
		assertEquals(View.VISIBLE, item.findViewById(R.id.itemVideosBox).getVisibility());
	}

	@Test
	public void formChecksStopThePostWithTheirMessage() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		AddItemActivity form = fillForm("", "书架");
		form.findViewById(R.id.saveBtn).performClick();
		assertEquals(form.getString(R.string.V000012), ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.titleInp)).setText("旧书架");
		((EditText) form.findViewById(R.id.tagInp)).setText("a,b c，d");
		form.findViewById(R.id.saveBtn).performClick();
		assertEquals(form.getString(R.string.V000015) + 3 + form.getString(R.string.V000016), ShadowToast.getTextOfLatestToast());
		// No photo and no video: the form asks before it posts.
		((EditText) form.findViewById(R.id.tagInp)).setText("书架");
		form.findViewById(R.id.saveBtn).performClick();
		TextView tip = (TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tipText);
		assertEquals(form.getString(R.string.community_photos_empty_tip), tip.getText().toString());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void postingSignedOutAsksToSignIn() throws Exception {
		AppConst.tweetEditState.getItemPhotos().add(deviceFile("shelf.jpg").getAbsolutePath());
		AddItemActivity form = fillForm("旧书架", "书架");
		form.findViewById(R.id.saveBtn).performClick();
		Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(form).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(form.getString(R.string.SESSION_INVALID), next[0].getStringExtra("tip"));
	}
}
