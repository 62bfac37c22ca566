/*
 * Downloads one image from a URL on a background thread, shows it in an ImageView and saves it as
 * a JPEG under DCIM/Camera on external storage. onPreExecute shows an optional progress dialog,
 * and doInBackground sets the save path and fetches the bitmap through getBitmap. onPostExecute
 * then dismisses the dialog, shows the result and calls saveImage, which writes the file and asks
 * the media scanner to index it.
 */
package com.xyz.assistant;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.xyz.resourcehunter.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载网络图片：参数为图片地址，进度类型为Integer，结果为Bitmap。
 * 下载完成后显示到ImageView，并保存到相册目录。
 */
public class MyAsyncTask extends AsyncTask<String, Integer, Bitmap> {
	private ImageView iv_pic;
	private ProgressDialog progressBarDialog;
	/**
	 * Set in doInBackground and read by saveImage, so saveImage relies on doInBackground having
	 * run first.
	 */
	private String mSavePath;
	private Context context;

	public MyAsyncTask(Context context, ImageView _iv_pic,
			ProgressDialog _progressBarDialog) {
		this.context = context;
		this.iv_pic = _iv_pic;
		this.progressBarDialog = _progressBarDialog;
	}

	// 该方法运行在UI线程当中，可以对UI控件进行设置
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d("info", "准备执行");
		// 进度条显示出来
		if (progressBarDialog != null) {
			progressBarDialog.setTitle("当前任务");
			progressBarDialog.setMessage("正在下载图片，请稍后...");
			progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressBarDialog.show();
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Log.d("info", "开始执行");
		// Only the first URL passed to execute is used.
		String url = params[0];
		Log.d("info", "提交的访问图片地址是===" + url);
		Bitmap bitmap = null;

		// 创建存储路径
		mSavePath =  Environment.getExternalStorageDirectory()
		+ "";
		mSavePath = mSavePath+"/DCIM/Camera/";
		File filePath = new File(mSavePath);
		if (!filePath.exists()) {
			// mkdir creates only the last folder, and its result is ignored.
			filePath.mkdir();
		}
		//获取网络图片
		bitmap = getBitmap(url);

		return bitmap;
	}

	/**
	 * 获取网络图片
	 * @param imageUrl 图片网络地址
	 * @return Bitmap 返回位图，失败时为null
	 */
	public Bitmap getBitmap(String imageUrl) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(imageUrl);
			URLConnection conn = url.openConnection();
			// The cast means a non-HTTP URL throws ClassCastException, which the catch below turns
			// into a null result.
			int length = ((HttpURLConnection) conn).getContentLength();
			conn.connect();
			
			InputStream is = conn.getInputStream();
			// 长度未知时使用默认缓冲大小
			BufferedInputStream bis = length > 0
					? new BufferedInputStream(is, length)
					: new BufferedInputStream(is);
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (Exception e) {
			// Any failure, whether connecting, reading or decoding, leaves the bitmap null.
			e.printStackTrace();
		}
		return bitmap;
	}

	// 该方法运行在UI线程当中，可以对UI控件进行设置
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		Log.d("info", "显示进度");
		// The dialog is optional, so each use of it is guarded against null.
		if (progressBarDialog != null) {
			// 设置进度值
			progressBarDialog.setProgress(values[0]);
		}
	}

	// 该方法运行在UI线程当中，可以对UI控件进行设置
	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		Log.d("info", "执行返回结果");
		if (progressBarDialog != null) {
			// 使进度条消失
			progressBarDialog.dismiss();
		}
		if (iv_pic != null) {
			// A null result clears whatever image the view showed before.
			iv_pic.setImageBitmap(result);
		}
		//下载完成时，保存图片到本地
		saveImage(result);
	}
	
	/** 保存图片至本地sdcard */
	public void saveImage(Bitmap bitmap) {
		//创建存储文件夹
		File filePath = new File(mSavePath);
		if (!filePath.exists()) {
			filePath.mkdir();
		}
		// 下载失败时不创建空文件
		if (bitmap == null) {
			return;
		}
		try {
			String pathStatus = Environment.getExternalStorageState();
			if (pathStatus.equals(Environment.MEDIA_MOUNTED)) {
				// A millisecond timestamp name keeps one download from overwriting another.
				File filePicturePath = new File(mSavePath  + System.currentTimeMillis() + ".jpg");
				FileOutputStream out = new FileOutputStream(filePicturePath);
				// Quality 100 is the highest JPEG quality.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				Log.d("info", "图片下载完成了");
				Toast.makeText(context,
						context.getResources().getString(R.string.pic_saved_to_1)
								+ " " + mSavePath,
						Toast.LENGTH_SHORT).show();
				// 设置一个广播使新保存的图片可以在相册中立即显示出来
				Intent emptyAlbum = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				emptyAlbum.setData(Uri.fromFile(filePicturePath));
				// The scan broadcast makes the new file show in the gallery without waiting for a
				// full media rescan.
				context.sendBroadcast(emptyAlbum);
			} else {
				Log.d("info", "没有文件写入权限");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
