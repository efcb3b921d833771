/*
 * Encodes a string by Java-serialising it and writing the bytes as Base64 without line breaks.
 * deciphering reverses both steps and casts the object back to String.
 */
package wxd.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 平台协议与本地保存数据的编码：序列化的字符串，以Base64写成文本
 */
public class ParseData {

	public static String encryption(String str) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(str);
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static String deciphering(String str) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
				Base64.decode(str, Base64.DEFAULT)));
		try {
			// A payload that holds some other serialized object throws ClassCastException from
			// this cast.
			return (String) in.readObject();
		} finally {
			in.close();
		}
	}
}
