package com.xyz.resourcehunter.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.StubTestBase;
import com.xyz.resourcehunter.TabMainActivity;
import com.xyz.resourcehunter.contract.ContractPhotoTest;
import com.xyz.app.constant.AppConst;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signs in, opens the home tab and posts products through the app's own form. */
public abstract class ProductTestBase extends StubTestBase {

	/**
	 * The edit state is static and outlives a test, so each test starts from an empty draft.
	 */
	@Before
	public void clearEditState() {
		AppConst.proEditState.clear();
	}

	/** Signs in and opens the home tab, as the app starts. */
	protected TabMainActivity home(String name, String pass) {
		signIn(name, pass);
		await(() -> AppConst.userState.isLoggedIn());
		TabMainActivity tab = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		// Home is ready only once the post button exists and the currency info has arrived after
		// sign-in.
		await(() -> tab.findViewById(R.id.fabPostNew) != null && AppConst.userState.getCurrencyInfo() != null);
		return tab;
	}

	/**
	 * Consumes the next started intent, fails if nothing started or it names another activity, and
	 * builds that activity from the intent.
	 */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/**
	 * The text of the latest toast, or null when none has been shown.
	 */
	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The product form, from the home tab's post button. */
	protected AddProductActivity openForm(TabMainActivity tab) {
		tab.findViewById(R.id.fabPostNew).performClick();
		return next(tab, AddProductActivity.class);
	}

	/** Fills the form: type, title, trade settings, category (翻译, the third); returns the form. */
	protected AddProductActivity fillForm(AddProductActivity form, String title) {
		// Each save click reports the first missing field: the price first, which also opens the
		// trade settings, then the category.
		form.findViewById(R.id.itemType1).performClick();
		type(form, R.id.titleInp, title);
		type(form, R.id.descInp, title + " 的说明");
		form.findViewById(R.id.saveBtn).performClick();
		assertEquals(str(R.string.PLEASE_ENTER_PRICE), toast());
		ProductTradeSetActivity trade = next(form, ProductTradeSetActivity.class);
		type(trade, R.id.priceInp, "30");
		type(trade, R.id.inventoryInp, "4");
		trade.findViewById(R.id.payType0).performClick();
		trade.findViewById(R.id.finishBtn).performClick();
		form.findViewById(R.id.saveBtn).performClick();
		assertEquals(str(R.string.PLEASE_SELECT_A_CATEGORY), toast());
		// The category dialog follows the toast; item 2 is 翻译.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		return form;
	}

	/** From the form: the album entry, the first folder, its first n photos; returns the form opened again with them. */
	protected AddProductActivity pickAlbumPhotos(AddProductActivity form, int n) {
		form.findViewById(R.id.executePhotoInsertsBox).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.pic).performClick();
		return ContractPhotoTest.pickFromFirstFolder(next(form, PhotoUploadDirsActivity.class), n, AddProductActivity.class);
	}

	/** Saves the filled form and waits for its photos and video to be uploaded; returns the new product's id. */
	protected static String save(AddProductActivity form) {
		form.findViewById(R.id.saveBtn).performClick();
		// Peek waits without consuming, so the intent is still there to be taken and checked.
		await(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent added = shadowOf(form).getNextStartedActivity();
		assertEquals(ProductAddedActivity.class.getName(), added.getComponent().getClassName());
		// The id is returned only after every upload has finished, so a page opened next shows the
		// photos and the video.
		await(() -> AppConst.proEditState.getUploadingCount() == 0);
		return added.getStringExtra("pro_id");
	}

	/** Posts a product without photos (submitting past the photo prompt); returns its id. */
	protected String post(TabMainActivity tab, String title) {
		AddProductActivity form = fillForm(openForm(tab), title);
		form.findViewById(R.id.saveBtn).performClick();
		// Cancel on the photo prompt submits without photos.
		ShadowDialog.getLatestDialog().findViewById(R.id.actCancel).performClick();
		await(() -> shadowOf(form).peekNextStartedActivity() != null);
		Intent added = shadowOf(form).getNextStartedActivity();
		assertEquals(ProductAddedActivity.class.getName(), added.getComponent().getClassName());
		return added.getStringExtra("pro_id");
	}
}
