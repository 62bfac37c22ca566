/*
 * Runs a contract through its statuses on ContractActivity. In the first test the adder starts it
 * and submits the step data, and party A then checks it. The second test closes a contract as
 * failed, and the third opens an id the service does not have. Each action opens a confirm dialog
 * whose actConfirm must be tapped, and each result is awaited through the status text, since the
 * page changes only after the service replies. Contracts start with one step made by newContract,
 * and stepData reads that step's data field.
 */
package com.xyz.resourcehunter.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.profile.contract.ContractActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContractRunTest extends ContractTestBase {

	/**
	 * Reads the data input of the step row at pos inside itemStepsBox.
	 */
	static EditText stepData(ContractActivity c, int pos) {
		return (EditText) ((LinearLayout) c.findViewById(R.id.itemStepsBox)).getChildAt(pos).findViewById(R.id.itemData);
	}

	@Test
	public void startSubmitAndCheckFinishTheContract() throws Exception {
		signInAs("bob", "bob123", 2);
		// The spec step5 and a note gives one step at position 0 with tag step5.
		String id = newContract("Run me", "step5:填写账号");
		ContractActivity c = openFromContractsTab("Run me");
		await(() -> "待接受".equals(text(c, R.id.itemStatus)));
		// optBox opens the options dialog, and startBtn then asks for confirmation.
		c.findViewById(R.id.optBox).performClick();
		inDialog(R.id.startBtn).performClick();
		inDialog(R.id.actConfirm).performClick();
		await(() -> "交付中".equals(text(c, R.id.itemStatus)));

		// The data typed into step 0 is what party A reads after the submit.
		stepData(c, 0).setText("bob@example.com");
		c.findViewById(R.id.submitDataBtn).performClick();
		inDialog(R.id.actConfirm).performClick();
		await(() -> "审核中".equals(text(c, R.id.itemStatus)));

		// Party A, id 1, signs in and opens the contract anew, so the data shown comes from the
		// service.
		signInAs("alice", "alice123", 1);
		ContractActivity a = openContract(id);
		await(() -> "审核中".equals(text(a, R.id.itemStatus)));
		assertEquals("bob@example.com", stepData(a, 0).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.checkDataBtn).getVisibility());
		a.findViewById(R.id.checkDataBtn).performClick();
		inDialog(R.id.actConfirm).performClick();
		await(() -> "已完成".equals(text(a, R.id.itemStatus)));
		// After the check, the check button is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.checkDataBtn).getVisibility());
	}

	@Test
	public void submitNeedsEveryResultAndCloseNeedsAnOutcome() throws Exception {
		signInAs("bob", "bob123", 2);
		String id = newContract("Close me", "step5:填写账号");
		// Status 3 is set through the service, which skips the start, and the page then shows the
		// status awaited below.
		post("/contract/upditemstatus", "item_id", id, "item_status", "3");
		ContractActivity c = openContract(id);
		await(() -> "交付中".equals(text(c, R.id.itemStatus)));
		// Submitting while step 0 is empty is refused in a tip dialog instead of a request.
		c.findViewById(R.id.submitDataBtn).performClick();
		assertEquals(c.getString(R.string.submit_result_steps_unfilled), ((android.widget.TextView) inDialog(R.id.tipText)).getText().toString());

		c.findViewById(R.id.optBox).performClick();
		inDialog(R.id.closeBtn).performClick();
		// Both views are taken before any click, because the tip opened by close becomes the
		// latest dialog and inDialog would then read that one.
		View close = inDialog(R.id.confirmClose);
		View fail = inDialog(R.id.failBtn);
		close.performClick();
		assertEquals(c.getString(R.string.pls_pick_a_contract_res), ((android.widget.TextView) inDialog(R.id.tipText)).getText().toString());
		fail.performClick();
		close.performClick();
		await(() -> "失败".equals(text(c, R.id.itemStatus)));
		// Once the contract is closed, the step inputs are disabled.
		assertTrue(!stepData(c, 0).isEnabled());
	}

	@Test
	public void aContractThatIsNotThereShowsTheServiceMessage() {
		signInAs("bob", "bob123", 2);
		// Id 999 is not in the service, so the page shows the service's message in loadFailedText.
		ContractActivity c = openContract("999");
		await(() -> c.findViewById(R.id.loadFailedBox).getVisibility() == View.VISIBLE);
		assertEquals("合同不存在", text(c, R.id.loadFailedText));
	}
}
