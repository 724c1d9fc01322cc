/*
 * Holds shared string values decrypted at startup, plus helpers that download a bitmap and manage
 * an avatar signature. initKeys must run before other classes read key1 to key6. It decrypts each
 * value with an AES key derived from the app's signing certificate, building key1 and key2 on
 * keyPrefix and key3 to key6 on keyRoot. The avatar signature is a timestamp kept in
 * SharedPreferences, which resetAvatarSignature replaces.
 */
package com.alpha.chatbuzzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecureStore {
	private static final String TAG = SecureStore.class.getSimpleName();
	/**
	 * These stay null until initKeys runs.
	 */
	public static String keyPrefix = "", key1, key2, keyRoot, key3, key4, key5,
			key6;
	public static String[] slots = { "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "" };

	public static Thread workerThread = null;
	/**
	 * This performs blocking network I/O, which Android rejects on the main thread; any failure is
	 * logged and null is returned.
	 */
	public static Bitmap downloadBitmap(URL url) {
		InputStream in = null;
		BufferedInputStream bufferedIn = null;
		Bitmap bitmap = null;
		try {
			URLConnection conn = url.openConnection();
			conn.connect();
			in = conn.getInputStream();
			bufferedIn = new BufferedInputStream(in);
			// decodeStream returns null when the data is not a decodable image.
			bitmap = BitmapFactory.decodeStream(bufferedIn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (bufferedIn != null) {
					bufferedIn.close();
				}
			} catch (IOException e) {
			}
		}
		return bitmap;
	}

	public static String decrypt(String data, Context context) {
		if (data == null)
			return null;

		// The 16-character key string becomes a 16-byte key, which is AES-128. If getSignatureKey
		// returned its fallback error, the 5-byte key makes init throw, and that is caught and
		// gives null.
		SecretKeySpec secretKey = new SecretKeySpec(getSignatureKey(context)
				.getBytes(), "AES");

		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);

			// The input must be Base64 text, and a bad encoding or a wrong key is caught below and
			// yields null.
			byte[] dcd = Base64.decode(data.getBytes(), Base64.DEFAULT);

			return new String(cipher.doFinal(dcd));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void initKeys(Context context) {
		 keyPrefix = SecureStore
				.decrypt(
						"",
						context );

		 // If decrypt returns null, string concatenation inserts the four letters null rather than
		 // failing.
		 key1 = keyPrefix
				+ SecureStore
						.decrypt(
								"",
								context );

		 key2 = keyPrefix
				+ SecureStore
						.decrypt(
								"",
								context );
		 keyRoot = SecureStore
				.decrypt(
						"",
						context );

		 key3 = keyRoot
				+ SecureStore
						.decrypt(
								"",
								context );
		 key4 = keyRoot
				+ SecureStore
						.decrypt(
								"",
								context );
		 key5 = keyRoot
				+ SecureStore
						.decrypt(
								"",
								context );
		 key6 = keyRoot
				+ SecureStore
						.decrypt(
								"",
								context );
	}

	// Key is the first 16 Base64 characters of the SHA digest of the signing certificate
	public static String getSignatureKey(Context c) {
		try {
			PackageInfo pkgInfo = c.getPackageManager().getPackageInfo(
					c.getPackageName(), PackageManager.GET_SIGNATURES);

			Signature[] sigArray = pkgInfo.signatures;
			// Only the first signature is used, and with none, or on any exception, the literal
			// error is returned.
			if (sigArray.length > 0) {
				Signature sig = sigArray[0];
				// The algorithm name SHA means SHA-1, whose 20-byte digest encodes to 28 Base64
				// characters before truncation.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(sig.toByteArray());
				byte[] encodedKey = md.digest();
				String b64Key = android.util.Base64.encodeToString(encodedKey,
						android.util.Base64.DEFAULT);
				return b64Key.substring(0, 16);
			}
		} catch (Exception e) {
		}

		return "error";
	}

	

	public static String getAvatarSignature(Context c) {
		SharedPreferences sharedPref = c.getSharedPreferences("savedValues",
				Context.MODE_PRIVATE);

		// The first call stores the current time in milliseconds, and later calls return that same
		// value until resetAvatarSignature replaces it.
		if (!sharedPref.contains("AvatarSignature")) {
			sharedPref
					.edit()
					.putString("AvatarSignature",
							String.valueOf(System.currentTimeMillis()))
					.commit();
		}

		return sharedPref.getString("AvatarSignature", null);

	}

	/**
	 * Writing a new timestamp changes what getAvatarSignature returns from then on.
	 */
	public static void resetAvatarSignature(Context c) {
		SharedPreferences sharedPref = c.getSharedPreferences("savedValues",
				Context.MODE_PRIVATE);

		sharedPref
				.edit()
				.putString("AvatarSignature",
						String.valueOf(System.currentTimeMillis()))
				.commit();
	}
}
