/*
 * Checks the feedback form's local checks and what the stub stores. Blank and over-long texts are
 * refused with toasts and store nothing. A valid text is stored trimmed and the screen finishes,
 * while a text that the service's filter empties is refused with the blank-text message.
 */
package com.xyz.resourcehunter.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.xyz.resourcehunter.FeedbackActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends StubTestBase {

	@Test
	public void feedbackIsSentOnceItHasTextWithinTheLimit() {
		FeedbackActivity act = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText desc = (EditText) act.findViewById(R.id.feedbackDesc);
		((EditText) act.findViewById(R.id.feedbackMail)).setText("alice@example.com");

		// Three spaces count as empty, so the trim must happen before the empty check.
		desc.setText("   ");
		act.findViewById(R.id.saveBtn).performClick();
		assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
		// Builds 2001 characters, one over the 2000 limit: new char[2001] is all '\0', and each is
		// replaced by 'a'.
		desc.setText(new String(new char[2001]).replace('\0', 'a'));
		act.findViewById(R.id.saveBtn).performClick();
		assertEquals("反馈内容最多2000 字符", ShadowToast.getTextOfLatestToast());
		assertTrue(stub.misc.feedbackTexts().isEmpty());

		desc.setText("  搜索结果能按价格排序就好了  ");
		act.findViewById(R.id.saveBtn).performClick();
		await(act::isFinishing);
		assertEquals(act.getString(R.string.DATA_POSTED), ShadowToast.getTextOfLatestToast());
		// The store holds exactly this one entry without its surrounding spaces, so neither
		// refused attempt above sent anything.
		assertEquals(List.of("搜索结果能按价格排序就好了"), stub.misc.feedbackTexts());
	}

	@Test
	public void aTextLeftEmptyByTheFilterIsRefusedByTheService() {
		FeedbackActivity act = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) act.findViewById(R.id.feedbackDesc)).setText("<b></b>");
		act.findViewById(R.id.saveBtn).performClick();
		// <b></b> passes the local empty check, so the refusal only arrives with the reply, which
		// is why the toast is awaited.
		await(() -> "请填写反馈内容".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(act.isFinishing());
		assertTrue(stub.misc.feedbackTexts().isEmpty());
	}
}
