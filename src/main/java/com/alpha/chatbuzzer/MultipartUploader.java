/*
 * Writes a multipart/form-data body by hand onto an HttpURLConnection, in this order: one part per
 * text field, then the file part, then the closing boundary. send opens a new connection on each
 * call and checks the status code after the body is written.
 */
package com.alpha.chatbuzzer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * Posts the text fields and one file part to a URL as multipart/form-data.
 */
public class MultipartUploader {
	/**
	 * The boundary is fixed when the class loads, from the current time, and is shared by every
	 * upload.
	 */
	private static final String BOUNDARY = "----FormBoundary" + System.currentTimeMillis();
	private final String url, fileField, fileName, mimeType;
	private final Hashtable<String, String> fields;
	private final byte[] data;

	public MultipartUploader(String url, Hashtable<String, String> fields, String fileField,
			String fileName, String mimeType, byte[] data) {
		this.url = url;
		this.fields = fields;
		this.fileField = fileField;
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.data = data;
	}

	/**
	 * Throws an IOException when the server does not answer with a 2xx status.
	 */
	public void send() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		// writeBytes writes only the low byte of each char, so header text such as field names is
		// written one byte per char. The values go through UTF-8.
		for (Map.Entry<String, String> field : fields.entrySet()) {
			out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
					+ field.getKey() + "\"\r\n\r\n");
			out.write(field.getValue().getBytes("UTF-8"));
			out.writeBytes("\r\n");
		}
		out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
				+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n");
		out.write(data);
		// The final delimiter ends with "--", which closes the multipart body.
		out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
		out.close();

		// getResponseCode waits for the server's reply. For example, 201 / 100 is 2 and passes;
		// 404 / 100 is 4 and throws.
		int code = connection.getResponseCode();
		if (code / 100 != 2)
			throw new IOException("Upload failed: HTTP " + code);
		connection.disconnect();
	}
}
