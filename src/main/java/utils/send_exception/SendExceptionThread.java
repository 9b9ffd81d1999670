/*
 * Runnable that reports one error text to the server as a URL-encoded form POST to the
 * AddAppException servlet, along with the current driver id and the send time, and can kill the
 * process afterwards. It uses the HttpClient given by the caller.
 */
package utils.send_exception;

import common_data.GlobalData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class SendExceptionThread implements Runnable {

	private HttpClient httpClient;
	private String exceptionMsg;
	private boolean killApp = false;

	public SendExceptionThread(HttpClient httpClient, String msg,
			boolean killApp) {
		this.httpClient = httpClient;
		this.exceptionMsg = msg;
		this.killApp = killApp;
	}

	@Override
	public void run() {
		try {
			// The address and driver id are read from GlobalData when run executes, not when the
			// object is built, so they reflect the values at send time; DRIVER_ID may still equal
			// INIT_DRIVER_ID (0).
			String servletAddress = GlobalData.SERVLET_ADDR_PREFIX
					+ "/AddAppException";
			HttpPost request = new HttpPost(servletAddress);
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

			postParameters.add(new BasicNameValuePair("driverId", String
					.valueOf(GlobalData.DRIVER_ID)));

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The time is the moment of sending, not the moment the error occurred.
			String time = sdf.format(new Date());

			postParameters.add(new BasicNameValuePair("time", time));
			postParameters.add(new BasicNameValuePair("exceptionMsg",
					exceptionMsg));

			// Built without a charset, so the library's default encoding applies to the stack
			// trace text.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
					postParameters);
			request.setEntity(formEntity);

			// The response is ignored, and a failed send is swallowed.
			httpClient.execute(request);

		} catch (Exception e) {
		} finally {
			// The process is killed whether or not the report got through.
			if (killApp) {
				android.os.Process
						.killProcess(android.os.Process.myPid());
			}
		}
	}
}
