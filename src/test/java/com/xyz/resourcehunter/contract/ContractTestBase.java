/*
 * Helpers shared by the contract tests. signInAs signs a seeded user in and waits for the expected
 * id, and post and newContract make contracts straight through the service as that user. The open
 * helpers, startNext, inDialog, text and toast drive the screens and read them. Before each test
 * the static AppConst.contractEditState is replaced, so edit state from one test cannot reach the
 * next. Robolectric only records startActivity calls, so startNext builds each following screen by
 * hand from the recorded intent.
 */
package com.xyz.resourcehunter.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.fragments.ContractListFragment;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.profile.contract.ContractActivity;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;
import com.xyz.state.ContractEditState;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the contract tests: signing in as one of the seeded users, contracts made through the service. */
abstract class ContractTestBase extends StubTestBase {

	@Before
	public void freshEditState() {
		AppConst.contractEditState = new ContractEditState();
	}

	static void signInAs(String name, String pass, long uid) {
		signIn(name, pass);
		// Waiting for the given id, not only for isLoggedIn, makes a switch from one user to
		// another wait for the new account.
		await(() -> AppConst.userState.isLoggedIn() && AppConst.userState.getUserId() == uid);
	}

	/** Posts to the service as the signed-in user, through the app's RequestWS; the reply must be a success. */
	static JSONObject post(String path, String... keyValues) throws Exception {
		Map<String, String> params = new HashMap<>();
		// keyValues alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException
		// at the last key.
		for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
		JSONObject reply = new JSONObject(new RequestWS().request(null, params, LesConst.WEB_SERVICE_ROOT + path));
		// The whole reply is the assertion message, so a failed call shows what the service
		// answered.
		assertEquals(reply.toString(), "Success", reply.getString("successFlag"));
		return reply;
	}

	/** A contract of the signed-in user between alice (A) and bob (B), with steps given as "step5:note". */
	static String newContract(String title, String... steps) throws Exception {
		// Recommendation 502 and parties 1 and 2 are fixed. The times match those that setTime
		// enters, so contracts made by either path show the same times.
		String id = post("/contracts/create", "recommend_id", "502", "contractor_a_id", "1", "contractor_b_id", "2", "title", title,
				"desc", "", "price", "{\"p\":\"120.00\",\"pu\":\"%E5%85%83\"}", "begin_time", "2025-03-01 09:00",
				"end_time", "2025-03-05 18:00").getString("item_id");
		for (int i = 0; i < steps.length; i++) {
			// A limit of 2 keeps any further colons inside the note, and a spec with no colon
			// throws at step[1]. The index i becomes the position, so steps are stored in the
			// order given.
			String[] step = steps[i].split(":", 2);
			post("/contract/updateitemstep", "item_id", id, "pos", "" + i, "tag", step[0], "desc_inp", step[1]);
		}
		return id;
	}

	static ContractActivity openContract(String id) {
		return Robolectric.buildActivity(ContractActivity.class, new Intent().putExtra("contract_id", id)).setup().get();
	}

	/** Opens the contracts tab of the start screen and taps the row with the title. */
	static ContractActivity openFromContractsTab(String title) {
		// Tab extra 2 opens the contracts tab, and the clock jump lets its fragment attach before
		// contractList searches.
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class, new Intent().putExtra("tab", "2")).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		ListView list = contractList(tabs);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// The last adapter item is skipped because it is not a contract row, so the count must be
		// above one before any contract can match.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(com.xyz.resourcehunter.R.id.contractTitle)).getText().toString())) {
				// performItemClick with the built row and its position runs the list's item
				// listener, which starts ContractActivity.
				list.performItemClick(row, i, i);
				return (ContractActivity) startNext(tabs, ContractActivity.class);
			}
		}
		throw new AssertionError("no contract row " + title);
	}

	static ListView contractList(TabMainActivity tabs) {
		for (Fragment f : tabs.getSupportFragmentManager().getFragments())
			if (f instanceof ContractListFragment) return (ListView) f.getView().findViewById(com.xyz.resourcehunter.R.id.listView);
		throw new AssertionError("no contracts tab");
	}

	/** Builds the screen that from started last, after checking its class. */
	static Activity startNext(Activity from, Class<? extends Activity> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// The class is checked before building, so a wrong screen fails with both names.
		// getNextStartedActivity also consumes the intent, so each start is taken only once.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	static View inDialog(int id) {
		// This is always the most recently shown dialog, so views from an earlier dialog must be
		// fetched before another one opens.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(id);
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static String toast() {
		// The latest toast from any screen counts, so callers read it right after the action that
		// should raise it.
		return ShadowToast.getTextOfLatestToast();
	}
}
