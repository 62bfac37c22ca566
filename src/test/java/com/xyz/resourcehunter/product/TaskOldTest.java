/*
 * Walks a signed-in user through an existing task, "104", that lists three steps. The user joins
 * it and uploads a photo for the third step from the device album. They then fill the second
 * step's data, send the steps to be checked, and like and review the task. Reopening the task at
 * the end checks that the step data and status are loaded again, not kept only in the first
 * activity.
 */
package com.xyz.resourcehunter.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.contract.ContractPhotoTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskOldTest extends ProductTestBase {

	private static TaskOldActivity open() {
		TaskOldActivity act = Robolectric.buildActivity(TaskOldActivity.class, new Intent().putExtra("pro_id", "104")).setup().get();
		// Three step rows are the sign the task has loaded. The test indexes rows 1 and 2, so
		// fewer rows would give a null child.
		await(() -> ((ViewGroup) act.findViewById(R.id.proTaskStepsBox)).getChildCount() == 3);
		return act;
	}

	@Test
	public void joinATaskFillItsStepsSendThemToBeCheckedLikeAndReview() throws Exception {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		TaskOldActivity joined = open();
		assertEquals("网站首页改版", ((TextView) joined.findViewById(R.id.itemTitle)).getText().toString());
		joined.findViewById(R.id.buyBox).performClick();
		// The first press on the buy box joins the task. Later presses on the same box submit the
		// steps.
		await(() -> str(R.string.part_in_done).equals(toast()));

		// the step's photo, picked from the device's album, is uploaded and the task shows it
		ContractPhotoTest.onTheDevice("DCIM/Camera/home.png");
		// The third step is the one that takes a photo. Its upload box must be visible before it
		// is tapped.
		View upload = ((ViewGroup) joined.findViewById(R.id.proTaskStepsBox)).getChildAt(2).findViewById(R.id.photoInsertsBox);
		assertEquals(View.VISIBLE, upload.getVisibility());
		upload.performClick();
		// The picker returns a new task activity, so everything after reads from task, not joined.
		TaskOldActivity task = ContractPhotoTest.pickFromFirstFolder(next(joined, TaskPhotoUploadDirsActivity.class), 1, TaskOldActivity.class);
		ViewGroup steps = task.findViewById(R.id.proTaskStepsBox);
		await(() -> steps.getChildCount() == 3 && steps.getChildAt(2).findViewById(R.id.orderCover).getVisibility() == View.VISIBLE);

		task.findViewById(R.id.buyBox).performClick();
		// Submitting while the second step is empty is refused, so its text is set before the real
		// submit.
		assertEquals(str(R.string.step_data_emprty), toast());
		((EditText) steps.getChildAt(1).findViewById(R.id.itemData)).setText("https://example.com/design.png");
		task.findViewById(R.id.buyBox).performClick();
		await(() -> str(R.string.waiting_for_check).equals(((TextView) task.findViewById(R.id.buyNow)).getText().toString()));

		task.findViewById(R.id.likesBox).performClick();
		await(() -> "1".equals(((TextView) task.findViewById(R.id.itemLikesCount)).getText().toString()));
		task.findViewById(R.id.writeReviewBox).performClick();
		TextView good = ShadowDialog.getLatestDialog().findViewById(R.id.goodOne);
		good.performClick();
		// The review label carries its count, so an ending of 1 shows the tap was recorded.
		await(() -> good.getText().toString().endsWith("1"));

		TaskOldActivity again = open();
		await(() -> "https://example.com/design.png".equals(
				((EditText) ((ViewGroup) again.findViewById(R.id.proTaskStepsBox)).getChildAt(1).findViewById(R.id.itemData)).getText().toString()));
		assertTrue(((TextView) again.findViewById(R.id.buyNow)).getText().toString().length() > 0);
	}
}
