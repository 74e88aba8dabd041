package com.ls.athena.message.redis.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Turns queue names and message contents into the bytes kept in Redis, and contents back again.
 * Contents go through Java serialization, so they must be Serializable.
 */
public class BytesCoverUtil {
	public static byte[] getBytes(String str) {
		return str.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] converToDataBySelf(Object obj) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(obj);
		} catch (IOException e) {
			throw new IllegalArgumentException("can't serialize message content: " + obj, e);
		}
		return bytes.toByteArray();
	}

	public static Object coverToValueBySelf(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("can't deserialize message content", e);
		}
	}
}
