/*
 * Keeps a usage count per SQL text in a map supplied by the caller, keyed by the SQL string. add
 * creates the counter on first use and increments it, and sub decrements it or logs an unknown
 * command to stderr. toString sorts the counters by count and reports the top ones.
 */
package br.com.selberix.systextil.connection;

import java.util.Arrays;
import java.util.Map;

class SQLCommandCounter implements Comparable<SQLCommandCounter> {

	private final String sql;
	private int n;

	SQLCommandCounter(String sql) {
		this.sql = sql;
	}

	public String toString() {
		return n + "x: " + sql;
	}

	/**
	 * Orders higher counts first, so counters at 3 and 7 sort as 7, then 3.
	 */
	public int compareTo(SQLCommandCounter o) {
		return o.n - n;
	}
	
	static void add(Map<String, SQLCommandCounter> map, String sql) {
		SQLCommandCounter counter = map.get(sql);
		if (counter == null)
			map.put(sql, counter = new SQLCommandCounter(sql));
		counter.n += 1;
	}
	
	static void sub(Map<String, SQLCommandCounter> map, String sql) {
		SQLCommandCounter counter = map.get(sql);
		if (counter != null)
			counter.n -= 1;
		else
			System.err.println("[SQLCommandCounter] Closing not opened: " + sql);
	}
	
	static String toString(Map<String, SQLCommandCounter> map) {
		return toString(map, 100, 25);
	}
	
	static String toString(Map<String, SQLCommandCounter> map, int characters, int lines) {
		StringBuilder sb = new StringBuilder();
		int qt = 0;
		SQLCommandCounter[] comms = map.values().toArray(new SQLCommandCounter[0]);
		Arrays.sort(comms);
		for (SQLCommandCounter com : comms) {
			// Prints at most lines entries, 25 by default, each cut to characters, 100 by default,
			// and stops at the first zero count.
			if (qt++ == lines || com.n == 0)
				break;
			String line = com.toString();
			sb.append('\n');
			sb.append(line.substring(0, Math.min(characters, line.length())));
		}
		return sb.toString();
	}

}
