// Stand-in for the analytics library's Tracker (not served by any registry here): it keeps every
// hit it is given in memory and sends nothing anywhere.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public void send(Map<String, String> hit) {
		sent.add(hit);
	}
}
