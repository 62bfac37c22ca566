/*
 * Checks where the settings hubs lead. Signed in, each box of the transaction settings and the AI
 * settings starts its own screen, and the deposit intent is tagged with back "1". Signed out, the
 * AI skill box leads to login.
 */
package com.xyz.resourcehunter.profile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.xyz.resourcehunter.LoginActivity;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.profile.skills.SkillSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsHubsTest extends ProfileTestBase {

	@Test
	public void theTransactionAndAiSettingsOpenTheirEntries() {
		signInAs("bob", "bob123");
		ProfileHomeActivity home = start(ProfileHomeActivity.class, new Intent());
		// The transaction hub is reached through the home's myInfoBox, so that entry's intent is
		// exercised too.
		TransactionSettingsActivity ts = start(TransactionSettingsActivity.class, opened(home, R.id.myInfoBox));
		Intent deposit = opened(ts, R.id.guaranteeInfoWrap);
		assertEquals(DepositSettingsActivity.class.getName(), deposit.getComponent().getClassName());
		assertEquals("1", deposit.getStringExtra("back"));
		assertEquals(ProfileContactsSettingsActivity.class.getName(), opened(ts, R.id.contactInfoWrap).getComponent().getClassName());
		assertEquals(PayAccountSettingsActivity.class.getName(), opened(ts, R.id.payAccountInfoWrap).getComponent().getClassName());

		// The AI hub is started with an empty intent because only its entries are under test.
		AISettingsActivity ai = start(AISettingsActivity.class, new Intent());
		assertEquals(LivingCitySetActivity.class.getName(), opened(ai, R.id.locationBox).getComponent().getClassName());
		assertEquals(InterestSettingsActivity.class.getName(), opened(ai, R.id.interestBox).getComponent().getClassName());
		assertEquals(SkillSettingsActivity.class.getName(), opened(ai, R.id.skillBox).getComponent().getClassName());
	}

	@Test
	public void signedOutAiSettingsAskToSignIn() {
		// Without signInAs the skill box starts LoginActivity instead of SkillSettingsActivity.
		AISettingsActivity ai = start(AISettingsActivity.class, new Intent());
		assertEquals(LoginActivity.class.getName(), opened(ai, R.id.skillBox).getComponent().getClassName());
	}
}
