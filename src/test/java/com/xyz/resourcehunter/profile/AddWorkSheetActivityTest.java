/*
 * Fills in the help-ticket form and checks what is filed. Saving is refused until a help type, a
 * subtype and a description are all set. An order can be attached from a dialog that lists the
 * signed-in user's orders. Other tests check that changing the type drops the earlier subtype, and
 * that a refusal from the service is shown while the form stays open.
 */
package com.xyz.resourcehunter.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;
import com.xyz.stubs.ProfileRoutes;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddWorkSheetActivityTest extends ProfileTestBase {

	@Test
	public void aTicketAboutOneOfMyOrdersIsCheckedThenFiled() {
		signInAs("alice", "alice123");
		ProfileHomeActivity home = start(ProfileHomeActivity.class, new Intent());
		AddWorkSheetActivity form = start(AddWorkSheetActivity.class, opened(home, R.id.workFormBox));

		form.findViewById(R.id.saveBtn).performClick();
		// Checks run in a fixed order: type, then subtype, then content. Each click supplies just
		// the field the next toast asks for.
		assertEquals("请选择帮助类型", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.ordersTab).performClick();
		form.findViewById(R.id.saveBtn).performClick();
		assertEquals("请选择二级分类", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.orderTuikuanBtn).performClick();
		form.findViewById(R.id.saveBtn).performClick();
		assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.pickAnOrder).performClick();
		// The wait holds until a shown CommonDialog is the latest dialog, since the order list
		// does not appear at once.
		await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
		LinearLayout rows = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.popupList);
		assertEquals(1, rows.getChildCount()); // alice bought one order
		String row = ((TextView) rows.getChildAt(0).findViewById(R.id.optTxt)).getText().toString();
		// The row label begins with the order number, then a slash.
		assertEquals("RH501", row.substring(0, row.indexOf('/')));
		rows.getChildAt(0).performClick();
		// Picking a row copies its label into the picker field.
		assertEquals(row, text(form, R.id.pickAnOrder));

		((EditText) form.findViewById(R.id.feedbackDesc)).setText("退款还没有到账");
		form.findViewById(R.id.saveBtn).performClick();
		await(form::isFinishing);
		assertEquals(form.getString(R.string.DATA_POSTED), ShadowToast.getTextOfLatestToast());
		List<ProfileRoutes.Worksheet> filed = stub.profile.worksheets();
		assertEquals(1, filed.size());
		// The filed ticket holds the order id 501, not the RH501 label, with the type and subtype
		// keys of the chosen buttons.
		assertEquals(new ProfileRoutes.Worksheet(1, "order", "tuikuan", "501", "退款还没有到账"), filed.get(0));
	}

	@Test
	public void anotherTypeDropsTheSubtypePickedBefore() {
		signInAs("alice", "alice123");
		AddWorkSheetActivity form = start(AddWorkSheetActivity.class, new Intent());
		form.findViewById(R.id.ordersTab).performClick();
		form.findViewById(R.id.orderTuikuanBtn).performClick();
		form.findViewById(R.id.bugReportTab).performClick();
		((EditText) form.findViewById(R.id.feedbackDesc)).setText("闪退");
		form.findViewById(R.id.saveBtn).performClick();
		await(form::isFinishing);
		assertEquals("bug", stub.profile.worksheets().get(0).itemType());
		// Switching to the bug tab clears the subtype picked under orders, so an empty string is
		// filed.
		assertEquals("", stub.profile.worksheets().get(0).itemSubtype());
	}

	@Test
	public void aRefusedTicketShowsTheServiceText() {
		// Nobody signs in here, so the service refuses the ticket.
		AddWorkSheetActivity form = start(AddWorkSheetActivity.class, new Intent());
		form.findViewById(R.id.bugReportTab).performClick();
		((EditText) form.findViewById(R.id.feedbackDesc)).setText("闪退");
		form.findViewById(R.id.saveBtn).performClick();
		// The service's refusal text is shown as a toast, and the form does not finish.
		await(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
	}
}
