/*
 * Drives the talk screen of recommendation 502 through Robolectric as different signed-in users.
 * Carol (uid 3) posts a message, opens the contract option and has a queued photo uploaded, and
 * then bob (uid 2) opens the same talk and sees both rows but no option box. A second test shows
 * that a message posted from another screen instance reaches a screen that was stopped and
 * resumed. A third test checks the signed-out view.
 */
package com.xyz.resourcehunter.recommend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.profile.contract.AddContractActivity;
import com.xyz.resourcehunter.profile.recommend.RecommendInteractionsActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Talk on a recommendation: its messages load, a message is posted, photos are sent. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTalkTest extends RecommendTestBase {

	/**
	 * Builds the screen for recommendation 502 and takes it through create, start and resume; with
	 * "1" as add_photo, the first test expects the screen to upload the queued interactionPhotos
	 * and finish.
	 */
	static RecommendInteractionsActivity open(String extraAddPhoto) {
		Intent it = new Intent().putExtra("recommend_id", "502");
		if (extraAddPhoto != null) it.putExtra("add_photo", extraAddPhoto);
		return Robolectric.buildActivity(RecommendInteractionsActivity.class, it).setup().get();
	}

	/**
	 * Inflates row i afresh from the adapter (convertView null), so it reads a row even when the
	 * ListView has not laid out its children.
	 */
	static String text(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.commentText)).getText().toString();
	}

	@Test
	public void aMessageAndPhotosPostedByTheAssistantAreSeenByTheRecommender() throws Exception {
		signInAs("carol", 3);
		RecommendInteractionsActivity talk = open(null);
		ListView list = talk.getListView();
		// Loading is asynchronous, and rows() gives 0 while the adapter is null, so this wait
		// makes the zero below mean a loaded, empty talk.
		await(() -> list.getAdapter() != null);
		assertEquals(0, rows(list));
		((EditText) talk.findViewById(R.id.interactionInp)).setText("请双方确认时间");
		talk.findViewById(R.id.postInput).performClick();
		await(() -> rows(list) == 1);
		assertEquals("请双方确认时间", text(list, 0));
		// tap fails unless the box is shown, sized and holds text or a picture, so this also
		// checks that the option box is visible to carol.
		tap(talk.findViewById(R.id.optBox)); // the assistant's options: a contract for this recommendation
		tap(inDialog(R.id.contractBtn));
		// getNextStartedActivity pops the recorded intent, so each started screen is read exactly
		// once.
		Intent contract = shadowOf(talk).getNextStartedActivity();
		assertEquals(AddContractActivity.class.getName(), contract.getComponent().getClassName());
		assertEquals("502", contract.getStringExtra("recommend_id"));

		File photo = File.createTempFile("talk", ".png");
		// Writes the first four bytes of the PNG signature, so the temporary file begins like a
		// PNG.
		Files.write(photo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		// interactionPhotos is static and shared by every screen instance, so the upload screen
		// opened next finds the photo queued here.
		RecommendInteractionsActivity.interactionPhotos.put(photo.getPath(), photo.getPath());
		RecommendInteractionsActivity upload = open("1");
		// Both conditions are needed: the map empties as the upload is taken, and the screen
		// finishes after it.
		await(() -> RecommendInteractionsActivity.interactionPhotos.isEmpty() && upload.isFinishing());

		signInAs("bob", 2);
		RecommendInteractionsActivity bobs = open(null);
		ListView bobList = bobs.getListView();
		// The photo post is row 0 and carol's earlier message is row 1, so the newer entry is
		// listed first.
		await(() -> rows(bobList) == 2);
		View photoRow = bobList.getAdapter().getView(0, null, bobList);
		assertEquals(View.VISIBLE, photoRow.findViewById(R.id.itemPhotosBox).getVisibility());
		assertEquals("请双方确认时间", text(bobList, 1));
		assertEquals(View.GONE, bobs.findViewById(R.id.optBox).getVisibility()); // bob is no assistant
	}

	@Test
	public void aMessageFromElsewhereShowsInTheTalkAfterItComesBackIntoView() {
		signInAs("carol", 3);
		// The controller is kept so that the screen's lifecycle can be driven below.
		ActivityController<RecommendInteractionsActivity> shown = Robolectric.buildActivity(RecommendInteractionsActivity.class,
				new Intent().putExtra("recommend_id", "502")).setup();
		ListView list = shown.get().getListView();
		await(() -> list.getAdapter() != null);
		// Takes the screen out of view and back, as leaving it and returning would.
		shown.pause().stop().restart().start().resume();
		RecommendInteractionsActivity elsewhere = open(null);
		((EditText) elsewhere.findViewById(R.id.interactionInp)).setText("明天下午可以");
		elsewhere.findViewById(R.id.postInput).performClick();
		// No one touches the first screen, so the new row can only reach it through the screen's
		// own polling.
		await(() -> rows(list) == 1); // polled
		assertEquals("明天下午可以", text(list, 0));
	}

	@Test
	public void signedOutTheTalkAsksToSignIn() {
		// There is no signIn here, so the screen shows the sign-in guide in place of the reply
		// box.
		RecommendInteractionsActivity talk = open(null);
		assertEquals(View.VISIBLE, talk.findViewById(R.id.noLoginGuideBox).getVisibility());
		assertEquals(View.GONE, talk.findViewById(R.id.replyBox).getVisibility());
	}
}
