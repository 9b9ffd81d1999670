/*
 * Turns any Serializable object into a string that can be stored in preferences, and back again.
 * serialize writes the object with Java serialization. It maps each byte to one character through
 * ISO-8859-1, then URL-encodes the text. deSerialization reverses these steps in the opposite
 * order. Both report failure by printing the stack trace and returning an empty string or null
 * instead of throwing.
 */
package com.driver.logic.local.storage.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * 对象与偏好设置中字符串的互转，做法与本包其他类相同：ISO-8859-1逐字节转成字符串，再URL编码
 */
public class PrefSerialize {

	public static String serialize(Object obj) {
		String serStr = "";
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(obj);
			// ISO-8859-1 maps every byte value from 0 to 255 to exactly one character, so the
			// bytes survive the round trip unchanged.
			serStr = byteArrayOutputStream.toString("ISO-8859-1");
			serStr = URLEncoder.encode(serStr, "UTF-8");
			objectOutputStream.close();
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return serStr;
	}

	/**
	 * 空字符串或无法还原时返回null
	 */
	public static Object deSerialization(String encoded) {
		Object obj = null;
		if (encoded == null || encoded.length() == 0) {
			return null;
		}
		try {
			String redStr = URLDecoder.decode(encoded, "UTF-8");
			// The decoded text is turned back into the same bytes through ISO-8859-1, which is the
			// reverse of serialize.
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
			ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
			obj = objectInputStream.readObject();
			objectInputStream.close();
			byteArrayInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
}
