/*
 * Walks the transaction quality form. After the profile loads, saving is refused for a missing
 * email, then a missing emergency contact type, then a missing contact number. With all three set,
 * the save unlocks quality 1 in a dialog, and reopening shows the stored values, the marked type
 * and the verified note. Signed out, a complete form leads to login.
 */
package com.xyz.resourcehunter.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.xyz.app.constant.AppConst;
import com.xyz.box.CommonDialog;
import com.xyz.resourcehunter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransactionQualitySettingsActivityTest extends ProfileTestBase {

	@Test
	public void theEmailAndEmergencyContactAreCheckedThenUnlockTheQuality() {
		signInAs("carol", "carol123");
		ProfileHomeActivity home = start(ProfileHomeActivity.class, new Intent());
		TransactionQualitySettingsActivity q = start(TransactionQualitySettingsActivity.class, opened(home, R.id.goSetQualityBox));
		// The latest dialog is the loading one, so its closing means the profile has loaded; the
		// empty notice bar shows the account is not yet verified.
		await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the profile is loaded
		assertEquals("", text(q, R.id.noticeBar));

		q.findViewById(R.id.saveBtn).performClick();
		assertEquals(q.getString(R.string.usual_email_nedded), ShadowToast.getTextOfLatestToast());
		((EditText) q.findViewById(R.id.emailInp)).setText("carol@example.com");
		// The checks run in a fixed order, so each click exposes the next missing field.
		q.findViewById(R.id.saveBtn).performClick();
		assertEquals(q.getString(R.string.emergency_type_nedded), ShadowToast.getTextOfLatestToast());
		q.findViewById(R.id.emergencyType2).performClick();
		q.findViewById(R.id.saveBtn).performClick();
		assertEquals(q.getString(R.string.emergency_inp_nedded), ShadowToast.getTextOfLatestToast());

		((EditText) q.findViewById(R.id.emergencyInp)).setText("13900000003");
		q.findViewById(R.id.saveBtn).performClick();
		// Both conditions are needed: the latest dialog must be the CommonDialog carrying the
		// result, not the loading one, and it must be showing.
		await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(q.getString(R.string.digital_quality_unlocked), text(ShadowDialog.getLatestDialog(), R.id.tipText));
		// The session's quality is already 1 right after the save, before any screen is reopened.
		assertEquals(1, AppConst.userState.getMyTransactionQuality());

		TransactionQualitySettingsActivity again = start(TransactionQualitySettingsActivity.class, new Intent());
		await(() -> text(again, R.id.noticeBar).length() > 0);
		assertEquals("carol@example.com", text(again, R.id.emailInp));
		assertEquals("13900000003", text(again, R.id.emergencyInp));
		// The type row's first child is its check image, and the drawable's resource id shows
		// whether that row is marked.
		ImageView type2Check = (ImageView) ((ViewGroup) again.findViewById(R.id.emergencyType2)).getChildAt(0);
		assertEquals(R.drawable.yespicked, shadowOf(type2Check.getDrawable()).getCreatedFromResId()); // the saved type is marked
		assertEquals(q.getString(R.string.digital_quality_verified_note), text(again, R.id.noticeBar));
	}

	@Test
	public void signedOutSavingAsksToSignIn() {
		TransactionQualitySettingsActivity q = start(TransactionQualitySettingsActivity.class, new Intent());
		((EditText) q.findViewById(R.id.emailInp)).setText("x@example.com");
		q.findViewById(R.id.emergencyType0).performClick();
		((EditText) q.findViewById(R.id.emergencyInp)).setText("13900000000");
		// opened clicks save and returns the started intent, which is login because there is no
		// session.
		assertEquals(com.xyz.resourcehunter.LoginActivity.class.getName(), opened(q, R.id.saveBtn).getComponent().getClassName());
	}
}
