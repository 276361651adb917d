/*
 * Collects labelled timestamps and renders them as one line of total and per-step elapsed
 * milliseconds for Zenveria.log.
 */
package com.zenveria.android;

import java.util.ArrayList;

public class Tracer {
	private ArrayList<Long> timeStamps;
	private ArrayList<String> logs;
	private String tag;

	private Tracer(String tag) {
		init(tag);
	}

	void init(String tag) {
		this.timeStamps = new ArrayList<Long>();
		this.logs = new ArrayList<String>();
		this.tag = tag;
		addPoint("Enter");
	}

	public void addPoint(String log) {
		timeStamps.add(System.currentTimeMillis());
		logs.add(log);
	}

	// Always hands out a tracer that records and logs nothing.
	public static Tracer getTracer(String tag) {
		// The constructor calls init through dynamic dispatch, so this empty override runs instead
		// and the lists and tag stay null; every other member that would touch them is overridden
		// too.
		return new Tracer(tag) {
			void init(String tag) {
			}

			public void addPoint(String log) {
			}

			public void logTrace() {
			}

			String getTrace() {
				return null;
			}
		};
	}

	String getTrace() {
		addPoint("Leaving");
		StringBuilder builder = new StringBuilder();
		builder.append("Trace ").append(tag).append(" total:");
		int size = logs.size();
		// Example with tag t: Enter at 100, "load" at 130 and Leaving at 150 give "Trace t
		// total:50(Enter:30,load:20)", each step labelled by the point that starts it.
		builder.append(timeStamps.get(size - 1).longValue() - timeStamps.get(0).longValue());
		if (size > 2) {
			builder.append('(');
			for (int i = 0; i < logs.size() - 1; i++) {
				if (i != 0) {
					builder.append(',');
				}
				builder.append(logs.get(i)).append(':').append(timeStamps.get(i + 1).longValue() - timeStamps.get(i).longValue());
			}
			builder.append(')');
		}
		return builder.toString();
	}

	public void logTrace() {
		Zenveria.log(getTrace());
	}
}
