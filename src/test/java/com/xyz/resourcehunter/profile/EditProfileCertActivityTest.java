/*
 * Checks the real-name certification form. It is prefilled from the intent's extras and rejects
 * first an empty ID number, then a blank name. It saves once both are filled, and the profile
 * fetched straight from the web service afterwards holds the saved pair.
 */
package com.xyz.resourcehunter.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Message;
import android.widget.EditText;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.webservice.endpoint.RequestWS;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditProfileCertActivityTest extends ProfileTestBase {

	@Test
	public void theCertificationIsCheckedThenSaved() throws Exception {
		signInAs("bob", "bob123");
		EditProfileCertActivity cert = start(EditProfileCertActivity.class,
				new Intent().putExtra("certification_name", "王小明").putExtra("certification_id", ""));
		EditText name = (EditText) cert.findViewById(R.id.name), idNo = (EditText) cert.findViewById(R.id.idNo);
		assertEquals("王小明", name.getText().toString());

		// The ID extra is empty, so the first save fails on the ID even though the name is set.
		cert.findViewById(R.id.saveBtn).performClick();
		assertEquals(cert.getString(R.string.id_no_empty), ShadowToast.getTextOfLatestToast());
		// A name of only spaces still triggers real_name_empty; the ID is filled so that the name
		// check is the one reached.
		name.setText("  ");
		idNo.setText("110101199001011234");
		cert.findViewById(R.id.saveBtn).performClick();
		assertEquals(cert.getString(R.string.real_name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(cert.isFinishing());

		name.setText("王小明");
		cert.findViewById(R.id.saveBtn).performClick();
		await(cert::isFinishing);
		assertEquals(cert.getString(R.string.ACTION_SUCCEED), ShadowToast.getTextOfLatestToast());

		Message profile = new Message();
		// The profile is read by calling the endpoint directly and unwrapping the reply into a
		// Message, with no screen involved, so the values checked are the ones the server returns.
		MsgWrapper.wrap(new RequestWS().request(cert, new HashMap<String, String>(), LesConst.WEB_SERVICE_ROOT + "/profile/myprofile"), profile);
		JSONObject info = new JSONObject(profile.getData().getString("user_info"));
		assertEquals("王小明", info.getString("certification_name"));
		assertEquals("110101199001011234", info.getString("certification_id"));
	}
}
