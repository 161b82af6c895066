package br.com.selberix.systextil.connection;

import java.util.Arrays;
import java.util.Map;

/**
 * Open count per SQL text. add and sub are meant to pair up on open and close.
 */
class SQLCommandCounter implements Comparable<SQLCommandCounter> {

	private final String SQL;
	private int n;

	SQLCommandCounter(String SQL) {
		this.SQL = SQL;
	}

	public String toString() {
		return n + "x: " + SQL;
	}

	public int compareTo(SQLCommandCounter o) {
		// Higher counts sort first.
		return o.n - n;
	}
	
	static void add(Map<String, SQLCommandCounter> map, String SQL) {
		SQLCommandCounter counter = map.get(SQL);
		if (counter == null)
			map.put(SQL, counter = new SQLCommandCounter(SQL));
		counter.n += 1;
	}
	
	static void sub(Map<String, SQLCommandCounter> map, String SQL) {
		SQLCommandCounter counter = map.get(SQL);
		if (counter != null)
			counter.n -= 1;
		else
			System.err.println("[SQLCommandCounter] Closing not opened: " + SQL);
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
			// Stops after lines entries or at the first zero count. Each "3x: select ..." line is
			// cut to characters, 100 and 25 by default.
			if (qt++ == lines || com.n == 0)
				break;
			String line = com.toString();
			sb.append('\n');
			sb.append(line.substring(0, Math.min(characters, line.length())));
		}
		return sb.toString();
	}

}
