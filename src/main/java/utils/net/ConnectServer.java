/*
 * Sends an already encoded form as a POST with a plain HttpURLConnection and returns the reply
 * decoded in the same charset.
 */
package utils.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import utils.json.StreamTool;

public class ConnectServer {

	/**
	 * 以POST方式提交已拼好的"k=v&..."表单数据
	 * @return 服务器返回的文本；返回码不是200时为null
	 */
	public String doPost(String servletAddress, String charset, String postData) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(servletAddress).openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Content-Length must count bytes, not characters; in UTF-8 one Chinese character
			// takes three bytes.
			byte[] data = postData.getBytes(charset);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			conn.setRequestProperty("Content-Length", String.valueOf(data.length));
			OutputStream outStream = conn.getOutputStream();
			outStream.write(data);
			outStream.flush();
			outStream.close();
			// The body of a reply other than 200 is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(StreamTool.read(conn.getInputStream()), charset);
		} finally {
			conn.disconnect();
		}
	}
}
