/*
 * Holds string name/value pairs and converts them to and from the form name=value&name=value.
 * encodeValue and decodeValue return their input unchanged, so names and values pass through as
 * written. A lookup of an absent name gives an empty string, which makes getInt throw
 * NumberFormatException from Integer.parseInt.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class QueryString {
	private Hashtable params;
	
	public QueryString() {
		params = new Hashtable();
	}

	public QueryString(String query_string) {
		this();
		try {
			parse(query_string);
		} catch (Exception e) {
			// malformed input leaves the table empty
		}
	}
	
	public final boolean has(String name) {
		return params.containsKey(name);
	}

	public final String getValue(String name) {
		Object value;
		if ((value = params.get(name)) != null)
			return (String)value;
		return "";
	}

	public final int getInt(String name) {
		return Integer.parseInt(getValue(name));
	}
	
	public final void put(String name, String value) {
		params.put(name, value);
	}
	
	public final void put(String name, int value) {
		put(name, Integer.toString(value));
	}
	
	/**
	 * Replaces the table's contents by splitting on '&' and parsing each pair. For example,
	 * "a=1&b=2" stores a→1 and b→2. If any pair lacks '=' or has more than one, the table is
	 * cleared and the exception rethrown, so "a=1&b" leaves it empty.
	 */
	public final void parse(String query_string) throws Exception {
		int i, j, k;
		int flags = Screen.flags;
		
		params.clear();
		i = j = k = 0;

		try {
			while ((k = query_string.indexOf('&', i)) != -1) {
				parsePair(query_string.substring(j, k));
				j = k + 1;
				i = k + 1;
				if (flags != 0)
					return;
			}
			parsePair(query_string.substring(j, query_string.length()));
		} catch (Exception e) {
			params.clear();
			throw e;
		}
	}

	private void parsePair(String name_eq_val) throws Exception {
		int j;
		j = name_eq_val.indexOf('=');
		if (j == -1 || name_eq_val.indexOf('=', j + 1) != -1) {
			throw new Exception("Invalid format!");
		} else {
			String k, v;
			k = decodeValue(name_eq_val.substring(0, j));
			v = decodeValue(name_eq_val.substring(j + 1, name_eq_val.length()));
			put(k, v);
		}
	}
	
	private static String encodeValue(String value) {
		return value;
	}
	
	private static String decodeValue(String value) {
		return value;
	}
	
	/**
	 * Pairs come out in Hashtable enumeration order, not insertion order, each joined with '&'.
	 */
	public final String toString() {
		int flags = Screen.flags;
		if (params.size() <= 0)
			return "";
		
		StringBuffer out = new StringBuffer();
		Enumeration names = params.keys();
		for (;;) {
			String name, value;
			name = (String)names.nextElement();
			value = getValue(name);
			out.append(encodeValue(name));
			out.append('=');
			out.append(encodeValue(value));
			if (names.hasMoreElements()) {
				out.append('&');
				if (flags == 0) 
					continue;
			}
			break;
		}
		
		return out.toString();
	}
}
