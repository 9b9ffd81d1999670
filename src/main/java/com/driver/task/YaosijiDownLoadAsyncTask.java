/*
 * Downloads a new app package from the URL given as the first parameter and then opens the system
 * installer. onPreExecute runs on the UI thread and shows a horizontal progress dialog that cannot
 * be cancelled. doInBackground streams the reply into update.apk and publishes a percentage as it
 * goes. onProgressUpdate moves the bar. onPostExecute closes the dialog and either shows a failure
 * toast for a null result or starts an install intent for the file.
 */
package com.driver.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.driver.activity.ApplicationEx;
import com.driver.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * 下载新版本安装包，下载完成后打开安装界面。参数为安装包的下载地址
 */
public class YaosijiDownLoadAsyncTask extends AsyncTask<String, Integer, File> {

	private MainActivity mainActivity;
	private ProgressDialog progressDlg;

	public YaosijiDownLoadAsyncTask(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	protected void onPreExecute() {
		progressDlg = new ProgressDialog(mainActivity);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDlg.setTitle("正在下载新版本");
		progressDlg.setMax(100);
		progressDlg.setCancelable(false);
		progressDlg.show();
	}

	@Override
	protected File doInBackground(String... params) {
		HttpGet request = null;
		try {
			HttpClient httpClient = ((ApplicationEx) mainActivity.getApplication()).getHttpClient();
			request = new HttpGet(params[0]);
			HttpResponse res = httpClient.execute(request);
			// A reply other than 200 is treated as a failed download and is never written to disk.
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				request.abort();
				return null;
			}
			HttpEntity entity = res.getEntity();
			long total = entity.getContentLength();
			// Each run overwrites the same file in the app's external files directory.
			File file = new File(mainActivity.getExternalFilesDir(null), "update.apk");
			InputStream input = entity.getContent();
			FileOutputStream output = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			long downloaded = 0;
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
				downloaded += len;
				// When the server sends no length, getContentLength is negative and the bar stays
				// at 0 until the end.
				if (total > 0) {
					// The byte count is multiplied before dividing, in long arithmetic: 2,048,000
					// of 4,096,000 bytes gives 204,800,000 / 4,096,000 = 50.
					publishProgress((int) (downloaded * 100 / total));
				}
			}
			output.close();
			input.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			if (request != null) {
				request.abort();
			}
			// A null result makes onPostExecute show the retry toast.
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progressDlg.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		progressDlg.dismiss();
		if (file == null) {
			Toast.makeText(mainActivity, "下载失败，请重试！", Toast.LENGTH_SHORT).show();
			return;
		}
		// 打开安装界面
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		mainActivity.startActivity(intent);
	}
}
