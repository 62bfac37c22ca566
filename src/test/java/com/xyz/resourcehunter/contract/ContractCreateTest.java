package com.xyz.resourcehunter.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.xyz.fragments.RecommendListFragment;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.profile.contract.AddContractActivity;
import com.xyz.resourcehunter.profile.contract.ContractActivity;
import com.xyz.resourcehunter.profile.contract.ContractStepsSetActivity;
import com.xyz.resourcehunter.profile.contract.ContractTimeSetActivity;
import com.xyz.resourcehunter.profile.recommend.RecommendInteractionsActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Walks contract creation through the screens a user goes through. A recommendation row's options,
 * or the recommendation talk, open AddContractActivity, pickers choose the two parties,
 * ContractTimeSetActivity sets the execution time, and saving leads on to
 * ContractStepsSetActivity. The static helpers chain in that order and the tests reuse them. Each
 * test signs in first, because a signed-out form sends the user to LoginActivity. Results are
 * checked by reopening the contract from the contracts tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ContractCreateTest extends ContractTestBase {

	/** The first row of the recommendations tab (recommendation 502). */
	static View firstRecommendation(TabMainActivity tabs) {
		// The two-second clock jump lets the tab's fragments attach before the loop looks for the
		// list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		ListView list = null;
		for (Fragment f : tabs.getSupportFragmentManager().getFragments())
			if (f instanceof RecommendListFragment) list = (ListView) f.getView().findViewById(R.id.listView);
		// rows is an effectively final copy for the lambda, and when several fragments match, the
		// last one wins.
		ListView rows = list;
		// The count must be above one, and rows are built fresh with getView rather than taken
		// from the laid-out screen.
		await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
		// A null convertView makes the adapter inflate a new row, so its listeners can be clicked
		// without the ListView laying it out.
		return rows.getAdapter().getView(0, null, rows);
	}

	/** Recommendations tab → options of bob's recommendation 502 → "contract". */
	static ActivityController<AddContractActivity> openFromRecommendation() {
		// Tab extra 1 opens the recommendations tab.
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, new Intent().putExtra("tab", "1")).setup().get();
		firstRecommendation(tabs).findViewById(R.id.itemOpt).performClick();
		// The contract button of the latest dialog, the row's options, starts AddContractActivity,
		// and its intent must name recommendation 502.
		inDialog(R.id.contractBtn).performClick();
		Intent next = shadowOf(tabs).getNextStartedActivity();
		assertEquals("502", next.getStringExtra("recommend_id"));
		// The controller is returned rather than the activity, so setTime can pause and resume the
		// form.
		return Robolectric.buildActivity(AddContractActivity.class, next).setup();
	}

	static void pick(AddContractActivity add, int pickerId, String name) {
		// The picker is tapped on every pass until the users dialog has rows, because the user
		// list arrives asynchronously. inDialog always reads the newest dialog.
		await(() -> {
			add.findViewById(pickerId).performClick();
			return ((LinearLayout) inDialog(R.id.usersBox)).getChildCount() > 0;
		});
		LinearLayout users = (LinearLayout) inDialog(R.id.usersBox);
		// Every row whose contractorName equals name is tapped, and a name with no row taps
		// nothing and does not fail here.
		for (int i = 0; i < users.getChildCount(); i++)
			if (name.equals(((TextView) users.getChildAt(i).findViewById(R.id.contractorName)).getText().toString()))
				users.getChildAt(i).findViewById(R.id.pickItemBox).performClick();
	}

	/** Taps the execution time, sets 2025-03-01 09:00 to 2025-03-05 18:00 on the time screen and comes back. */
	static void setTime(ActivityController<AddContractActivity> ctl) {
		// Tapping the time box records a start of ContractTimeSetActivity, which startNext builds
		// from that intent.
		ctl.get().findViewById(R.id.executeTimeBox).performClick();
		// DatePicker months count from zero, so a month argument of 2 selects the third month.
		ContractTimeSetActivity t = (ContractTimeSetActivity) startNext(ctl.get(), ContractTimeSetActivity.class);
		((DatePicker) t.findViewById(R.id.beginDateInpPicker)).updateDate(2025, 2, 1);
		((TimePicker) t.findViewById(R.id.beginTimeInpPicker)).setHour(9);
		((TimePicker) t.findViewById(R.id.beginTimeInpPicker)).setMinute(0);
		((DatePicker) t.findViewById(R.id.endDateInpPicker)).updateDate(2025, 2, 5);
		((TimePicker) t.findViewById(R.id.endTimeInpPicker)).setHour(18);
		((TimePicker) t.findViewById(R.id.endTimeInpPicker)).setMinute(0);
		// Saving finishes the time screen, and its result reaches the form only through the form's
		// lifecycle.
		t.findViewById(R.id.saveBtn).performClick();
		assertTrue(t.isFinishing());
		// Pausing and resuming the form is what makes it show the chosen time, which
		// executionTimeIsSetOnItsScreen checks along with the text typed earlier.
		ctl.pause().resume();
	}

	static ContractStepsSetActivity create(String title) {
		// Each call starts from the recommendation again, so two calls make two contracts.
		return create(openFromRecommendation(), title);
	}

	/** Fills the whole form of a new contract between alice (A) and bob (B) and saves it. */
	static ContractStepsSetActivity create(ActivityController<AddContractActivity> ctl, String title) {
		AddContractActivity add = ctl.get();
		// On a new contract the save button is labelled next_step.
		assertEquals(add.getString(R.string.next_step), text(add, R.id.saveBtn));
		pick(add, R.id.contractorAPickerBox, "alice");
		pick(add, R.id.contractorBPickerBox, "bob");
		((EditText) add.findViewById(R.id.titleInp)).setText(title);
		((EditText) add.findViewById(R.id.priceInp)).setText("120");
		// The click is repeated until the latest AlertDialog is showing, and item 0 of that list
		// then becomes the price unit.
		await(() -> {
			add.findViewById(R.id.priceUnit).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
		});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		setTime(ctl);
		add.findViewById(R.id.saveBtn).performClick();
		// Saving waits on the service, so the test waits until the next start is recorded, then
		// the saved toast must be the latest and the next screen must be the steps editor.
		await(() -> shadowOf(add).peekNextStartedActivity() != null);
		assertEquals(add.getString(R.string.saved), toast());
		return (ContractStepsSetActivity) startNext(add, ContractStepsSetActivity.class);
	}

	@Test
	public void createsAContractFromARecommendation() {
		// signInAs waits for id 2 itself, so getting the wrong account back fails the await.
		signInAs("bob", "bob123", 2);
		create("Logo 合同");
		ContractActivity c = openFromContractsTab("Logo 合同");
		// The status is awaited because the contract page fills in after setup. This is the status
		// a new contract starts with.
		await(() -> "待接受".equals(text(c, R.id.itemStatus)));
		assertEquals("alice", text(c, R.id.contractorAName));
		assertEquals("bob", text(c, R.id.contractorBName));
		// The price typed as 120 comes back with two decimals, and the unit picked as item 0 is
		// shown in itemPriceLbl.
		assertEquals("120.00", text(c, R.id.itemPrice));
		assertEquals("人民币", text(c, R.id.itemPriceLbl));
		// The times set on the time screen come back to the minute.
		assertEquals("2025-03-01 09:00", text(c, R.id.executeBeginTime));
		assertEquals("2025-03-05 18:00", text(c, R.id.executeEndTime));
	}

	@Test
	public void theRecommendationsAssistantDrawsUpAContractFromTheTalk() {
		signInAs("carol", "carol123", 3);
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, new Intent().putExtra("tab", "1")).setup().get();
		View row = firstRecommendation(tabs); // her recommendations tab lists 502
		// For user 3 the row shows continueBtn, which opens the talk for recommendation 502.
		assertEquals(View.VISIBLE, row.findViewById(R.id.continueBtn).getVisibility());
		row.findViewById(R.id.continueBtn).performClick();
		RecommendInteractionsActivity talk = (RecommendInteractionsActivity) startNext(tabs, RecommendInteractionsActivity.class);
		// optBox becomes visible only after the talk has loaded.
		await(() -> talk.findViewById(R.id.optBox).getVisibility() == View.VISIBLE);
		talk.findViewById(R.id.optBox).performClick();
		inDialog(R.id.contractBtn).performClick();
		// Here the form's intent comes from the talk rather than from a tab row, and create fills
		// it the same way.
		create(Robolectric.buildActivity(AddContractActivity.class, shadowOf(talk).getNextStartedActivity()).setup(), "助理的合同");
		openFromContractsTab("助理的合同"); // the adder sees it
		// Signing in as party A, id 1, checks that the other party's list shows the contract too.
		signInAs("alice", "alice123", 1);
		openFromContractsTab("助理的合同"); // party A sees it
	}

	@Test
	public void executionTimeIsSetOnItsScreen() {
		signInAs("bob", "bob123", 2);
		ActivityController<AddContractActivity> ctl = openFromRecommendation();
		((EditText) ctl.get().findViewById(R.id.titleInp)).setText("typed first");
		setTime(ctl);
		// The time box shows only the two dates, joined by to.
		assertEquals("2025-03-01 to 2025-03-05", text(ctl.get(), R.id.executeTimeInp));
		assertEquals("typed first", text(ctl.get(), R.id.titleInp));
	}

	@Test
	public void aSecondContractFromTheRecommendationIsANewOne() {
		signInAs("bob", "bob123", 2);
		create("First");
		// Both contracts come from the same recommendation, and each must be found under its own
		// title.
		create("Second");
		openFromContractsTab("First");
		openFromContractsTab("Second");
	}

	@Test
	public void theDigestIsEditedFromTheContractPage() throws Exception {
		signInAs("bob", "bob123", 2);
		// newContract creates through the service and skips the form.
		String id = newContract("Old title");
		ContractActivity c = openContract(id);
		await(() -> "Old title".equals(text(c, R.id.itemTitle)));
		// editDigest opens AddContractActivity prefilled from the contract.
		c.findViewById(R.id.editDigest).performClick();
		AddContractActivity add = (AddContractActivity) startNext(c, AddContractActivity.class);
		await(() -> "Old title".equals(text(add, R.id.titleInp)));
		assertEquals("2025-03-01 to 2025-03-05", text(add, R.id.executeTimeInp));
		((EditText) add.findViewById(R.id.titleInp)).setText("New title");
		add.findViewById(R.id.saveBtn).performClick();
		// When editing, saving finishes the form and starts ContractActivity, unlike a new
		// contract, which goes on to the steps screen.
		await(add::isFinishing);
		ContractActivity shown = (ContractActivity) startNext(add, ContractActivity.class);
		await(() -> "New title".equals(text(shown, R.id.itemTitle)));
	}

	@Test
	public void theFormRefusesWhatItChecks() {
		signInAs("bob", "bob123", 2);
		AddContractActivity add = openFromRecommendation().get();
		View save = add.findViewById(R.id.saveBtn);
		// Each tap hits one rule in turn: title, party A, execution time, then price. With nothing
		// filled, the first refusal is the V000012 string.
		save.performClick();
		assertEquals(add.getString(R.string.V000012), toast());
		((EditText) add.findViewById(R.id.titleInp)).setText("t");
		save.performClick();
		assertEquals(add.getString(R.string.contractor_a_fill_tip), toast());
		pick(add, R.id.contractorAPickerBox, "alice");
		pick(add, R.id.contractorBPickerBox, "bob");
		save.performClick();
		assertEquals(add.getString(R.string.execute_time_fill_tip), toast());
		((EditText) add.findViewById(R.id.executeTimeInp)).setText("2025-03-01 to 2025-03-05");
		((EditText) add.findViewById(R.id.priceInp)).setText("0");
		// A price of 0 is refused.
		save.performClick();
		assertEquals(add.getString(R.string.pls_fill_buget_price_right), toast());
		// None of the refused saves started another screen.
		assertEquals(null, shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void signedOutTheFormAsksToSignIn() {
		// With no sign-in, the form starts LoginActivity by itself after setup.
		AddContractActivity add = Robolectric.buildActivity(AddContractActivity.class,
				new Intent().putExtra("recommend_id", "502")).setup().get();
		await(() -> shadowOf(add).peekNextStartedActivity() != null);
		startNext(add, com.xyz.resourcehunter.LoginActivity.class);
	}
}
