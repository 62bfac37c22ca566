package com.xyz.resourcehunter;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.state.UserState;
import com.xyz.stubs.WebServiceStub;

import org.junit.After;
import org.junit.Before;

/** Starts the stubs/ web service on a free port and points the app at it. */
public abstract class StubTestBase {
	protected WebServiceStub stub;

	@Before
	public void startStub() throws Exception {
		stub = WebServiceStub.start(0);
		LesConst.WEB_SERVICE_ROOT = stub.serviceRoot();
		LesConst.WEBSITE_ROOT = stub.websiteRoot();
		AppConst.userState = new UserState();
	}

	@After
	public void stopStub() {
		stub.stop();
	}
}
