// Stand-in for xUtils 2's RequestParams: query-string and body parameters (a File body makes it multipart).
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	/** {name, value} pairs, read by HttpUtils. */
	public final List<String[]> query = new ArrayList<String[]>();
	/** {name, String or File} pairs, read by HttpUtils. */
	public final List<Object[]> body = new ArrayList<Object[]>();

	public void addQueryStringParameter(String name, String value) {
		query.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		body.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		body.add(new Object[] { name, file });
	}
}
