/*
 * Plays both sides of job order 501 in one test. alice, the applier, files a full progress report
 * from the outbound screen. bob, the poster, then opens the inbound screen on its report tab,
 * approves the report with a review and removes that review again. One Intent object carries the
 * order id to both activities, and the tab extra is added only for the poster. Each step waits on
 * the report list's rows before reading them, so the checks never read a row whose views are not
 * yet in place.
 */
package com.xyz.resourcehunter.linking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.profile.linking.LinkingInboundActivity;
import com.xyz.resourcehunter.profile.linking.LinkingOutboundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The applier reports progress; the poster sees it, approves it, which finishes the order at 100%, and removes the review. */
@RunWith(RobolectricTestRunner.class)
public class JobReportsTest extends StubTestBase {

	/**
	 * Reads a view from the first report row only. Callers first wait until the list holds exactly
	 * one row, so index 0 is that report.
	 */
	private static TextView reportText(LinearLayout reports, int id) {
		return (TextView) reports.getChildAt(0).findViewById(id);
	}

	@Test
	public void aFullReportApprovedFinishesTheOrder() {
		signIn("alice", "alice123");
		await(() -> AppConst.userState.isLoggedIn());
		Intent intent = new Intent().putExtra("order_id", "501");
		LinkingOutboundActivity applier = Robolectric.buildActivity(LinkingOutboundActivity.class, intent).setup().get();
		// The options button is clicked only after it turns visible.
		await(() -> applier.findViewById(R.id.itemOpt).getVisibility() == View.VISIBLE);
		applier.findViewById(R.id.itemOpt).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.reportBtn).performClick();
		Dialog report = ShadowDialog.getLatestDialog();
		// Submitting an empty report must give the report_hint toast. The text and the 100
		// progress are filled only after that refusal.
		report.findViewById(R.id.allDone).performClick();
		assertEquals(applier.getString(R.string.report_hint), ShadowToast.getTextOfLatestToast());
		((EditText) report.findViewById(R.id.reportInp)).setText("译稿已全部交付");
		((EditText) report.findViewById(R.id.progressInp)).setText("100");
		report.findViewById(R.id.allDone).performClick();
		LinearLayout applierReports = (LinearLayout) applier.findViewById(R.id.reportListBox);
		// The condition waits for both the single row and its applierReport view, so the text
		// check never reads a row that lacks it.
		await(() -> applierReports.getChildCount() == 1 && applierReports.getChildAt(0).findViewById(R.id.applierReport) != null);
		assertEquals("译稿已全部交付", reportText(applierReports, R.id.applierReport).getText().toString());

		signIn("bob", "bob123");
		// User id 2 is awaited rather than isLoggedIn, because alice's session already counts as
		// logged in while bob's sign-in is still pending.
		await(() -> AppConst.userState.getUserId() == 2);
		// Reusing the same intent keeps order_id at 501. The added tab extra opens the poster's
		// screen on reportTab.
		intent.putExtra("tab", "reportTab");
		LinkingInboundActivity poster = Robolectric.buildActivity(LinkingInboundActivity.class, intent).setup().get();
		LinearLayout reports = (LinearLayout) poster.findViewById(R.id.reportListBox);
		await(() -> reports.getChildCount() == 1 && reports.getChildAt(0).findViewById(R.id.addReply) != null);
		assertEquals(3, ((LinearLayout) poster.findViewById(R.id.itemTagsBox)).getChildCount()); // 翻译, then 翻译 兼职
		assertTrue(reportText(reports, R.id.applierReport).isShown());
		assertEquals("译稿已全部交付", reportText(reports, R.id.applierReport).getText().toString());
		assertTrue(reportText(reports, R.id.progressReport).isShown());
		assertEquals("alice", reportText(reports, R.id.applierName).getText().toString());
		reportText(reports, R.id.addReply).performClick();
		Dialog review = ShadowDialog.getLatestDialog();
		// approveBox is ticked before the review text is entered. With the report at 100, the
		// order status is then expected to become 已完成.
		review.findViewById(R.id.approveBox).performClick();
		((EditText) review.findViewById(R.id.reviewInp)).setText("很好");
		review.findViewById(R.id.allDone).performClick();
		TextView status = (TextView) poster.findViewById(R.id.orderStatus);
		// The status is awaited first and checked again after the review row shows, so a later
		// reload of the list must not undo it.
		await(() -> "已完成".equals(status.getText().toString()));
		await(() -> reports.getChildCount() == 1 && "很好".equals(reportText(reports, R.id.posterReport).getText().toString()));
		assertTrue(reportText(reports, R.id.posterReport).isShown());
		assertEquals("已完成", status.getText().toString()); // the reload came after the status update
		String total = ((TextView) poster.findViewById(R.id.totalAmount)).getText().toString();
		assertTrue(total, total.startsWith("\uffe5") && total.indexOf('\uffe5', 1) < 0); // reloaded, shown once

		// Deleting the poster's review goes through a confirm dialog. The report row stays, its
		// addReply button shows again and posterReport is hidden.
		reportText(reports, R.id.removePosterReport).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delConfirm).performClick();
		await(() -> reports.getChildCount() == 1 && reportText(reports, R.id.addReply).isShown());
		assertTrue(!reportText(reports, R.id.posterReport).isShown());
	}
}
