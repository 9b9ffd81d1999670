/*
 * Screen that reads every saved notification, newest first, and shows them in a WebView as one
 * HTML page, each as a paragraph followed by a horizontal rule.
 */
package com.driver.activity.extra;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.driver.activity.R;
import com.driver.logic.center.inform.Inform;
import com.driver.logic.center.inform.InformCenter;

import java.util.ArrayList;

/**
 * 通知中心：列出保存的通知，最新的在前
 */
public class InformActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inform);

		ArrayList<Inform> informs = InformCenter.getInforms(this);
		StringBuilder html = new StringBuilder("<html><body>");
		for (Inform inform : informs) {
			// Content is HTML-escaped, so text containing < or & shows literally instead of being
			// read as markup.
			html.append("<p>").append(TextUtils.htmlEncode(inform.getShowContent())).append("</p><hr/>");
		}
		html.append("</body></html>");

		WebView webView = (WebView) findViewById(R.id.informWebView);
		webView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
	}
}
