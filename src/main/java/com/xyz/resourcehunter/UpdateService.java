/*
 * Downloads on a background thread through TabMainActivity.getFileFromServer, with a progress
 * dialog, then opens the system installer on a content URI and stops itself.
 */
package com.xyz.resourcehunter;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.content.FileProvider;

import com.xyz.assistant.Utils;

import java.io.File;

/**
 * Downloads the new version's APK from the "apk_url" extra and hands it to the installer.
 */
public class UpdateService extends Service {
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent is treated like a missing URL.
		final String url = intent == null ? null : intent.getStringExtra("apk_url");
		if (Utils.isNullOrEmpty(url)) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final ProgressDialog progress = new ProgressDialog(this);
		new Thread() {
			@Override
			public void run() {
				try {
					File file = TabMainActivity.getFileFromServer(url, progress);
					if (file != null) {
						Uri apkUri = FileProvider.getUriForFile(UpdateService.this, "com.xyz.resourcehunter.provider", file);
						Intent install = new Intent(Intent.ACTION_VIEW);
						install.setDataAndType(apkUri, "application/vnd.android.package-archive");
						// NEW_TASK is needed to start an activity from a service, and the read
						// grant lets the installer open the FileProvider URI.
						install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(install);
					}
				} catch (Exception e) {
					// Failures go to a local file rather than the screen; the service still stops
					// below.
					Utils.saveFile("resourcehunter.udp.err.ini", e.getMessage());
				}
				stopSelf();
			}
		}.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
