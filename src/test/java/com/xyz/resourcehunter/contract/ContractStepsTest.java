/*
 * Edits a contract's steps on ContractStepsSetActivity and compares the screen with the copy the
 * service stores, read back by steps. Adding goes through a type dialog (opt0, opt5) and then a
 * description dialog whose allDone checks the input. Tapping a row reopens that dialog prefilled,
 * itemDown moves a row, and itemDel with delConfirm removes it. Changes reach the list and the
 * service asynchronously, so each one is awaited, and finishBtn leads back to ContractActivity,
 * which shows the result.
 */
package com.xyz.resourcehunter.contract;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.profile.contract.ContractActivity;
import com.xyz.resourcehunter.profile.contract.ContractStepsSetActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContractStepsTest extends ContractTestBase {

	/** The contract's steps as the service now has them: "tag note" each. */
	static String steps(String id) {
		// Any failure, including a reply that post rejects, becomes an AssertionError, so the
		// helper can run inside await lambdas, which cannot throw checked exceptions. Such an
		// error ends the await at once instead of retrying.
		try {
			JSONObject info = new JSONObject(post("/contracts/item", "item_id", id).getString("item_info"));
			JSONArray steps = new JSONArray(info.getString("steps"));
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < steps.length(); i++)
				out.append(i > 0 ? ", " : "").append(steps.getJSONObject(i).getString("tag")).append(' ').append(steps.getJSONObject(i).getString("note"));
			return out.toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static View row(ContractStepsSetActivity s, int pos, int id) {
		View row = ((LinearLayout) s.findViewById(R.id.itemList)).getChildAt(pos);
		// Passing R.id.stepItem returns the row itself, and any other id is looked up inside the
		// row.
		return id == R.id.stepItem ? row : row.findViewById(id);
	}

	@Test
	public void stepsAreAddedEditedMovedAndRemoved() throws Exception {
		signInAs("bob", "bob123", 2);
		String id = newContract("Steps");
		ContractActivity c = openContract(id);
		await(() -> c.findViewById(R.id.editSteps).getVisibility() == View.VISIBLE);
		c.findViewById(R.id.editSteps).performClick();
		ContractStepsSetActivity s = (ContractStepsSetActivity) startNext(c, ContractStepsSetActivity.class);
		// A contract with no steps shows empty_steps_notice in loadFailedText.
		await(() -> s.getString(R.string.empty_steps_notice).equals(text(s, R.id.loadFailedText)));

		s.findViewById(R.id.addBtn).performClick();
		// The opt0 type also needs the data input, so with it empty allDone only gives the
		// link_inp_hint toast and the dialog stays open.
		inDialog(R.id.opt0).performClick();
		((EditText) inDialog(R.id.descInp)).setText("打开网站");
		inDialog(R.id.allDone).performClick();
		assertEquals(s.getString(R.string.link_inp_hint), toast());
		((EditText) inDialog(R.id.dataInp)).setText("https://example.com");
		inDialog(R.id.allDone).performClick();
		await(() -> ((LinearLayout) s.findViewById(R.id.itemList)).getChildCount() == 1);

		s.findViewById(R.id.addBtn).performClick();
		// opt5 needs only the description, so one allDone adds it.
		inDialog(R.id.opt5).performClick();
		((EditText) inDialog(R.id.descInp)).setText("填写账号");
		inDialog(R.id.allDone).performClick();
		await(() -> ((LinearLayout) s.findViewById(R.id.itemList)).getChildCount() == 2);
		// With two steps, finishBtn is visible.
		assertEquals(View.VISIBLE, s.findViewById(R.id.finishBtn).getVisibility());

		// Tapping a row reopens the step dialog prefilled with its description and data.
		row(s, 0, R.id.stepItem).performClick();
		EditText desc = (EditText) inDialog(R.id.descInp);
		assertEquals("打开网站", desc.getText().toString());
		assertEquals("https://example.com", ((EditText) inDialog(R.id.dataInp)).getText().toString());
		desc.setText("打开首页");
		inDialog(R.id.allDone).performClick();
		await(() -> "打开首页".equals(((TextView) row(s, 0, R.id.itemNote)).getText().toString()));

		// Moving the first row down swaps it with the second on screen at once, while the service
		// order is awaited.
		row(s, 0, R.id.itemDown).performClick();
		assertEquals("填写账号", ((TextView) row(s, 0, R.id.itemNote)).getText().toString());
		await(() -> "step5 填写账号, step0 打开首页".equals(steps(id)));

		row(s, 0, R.id.itemDel).performClick();
		inDialog(R.id.delConfirm).performClick();
		await(() -> s.getString(R.string.REMOVED).equals(toast()));
		// Only step0 is left in the service.
		assertEquals("step0 打开首页", steps(id));

		s.findViewById(R.id.finishBtn).performClick();
		ContractActivity shown = (ContractActivity) startNext(s, ContractActivity.class);
		await(() -> ((LinearLayout) shown.findViewById(R.id.itemStepsBox)).getChildCount() == 1);
		View step = ((LinearLayout) shown.findViewById(R.id.itemStepsBox)).getChildAt(0);
		assertEquals("打开首页", ((TextView) step.findViewById(R.id.itemNote)).getText().toString());
		// The link data is kept as the tag of openLink.
		assertEquals("https://example.com", step.findViewById(R.id.openLink).getTag());
	}
}
