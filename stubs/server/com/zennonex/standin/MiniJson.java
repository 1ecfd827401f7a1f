/*
 * Part of the stand-in of the SmartEye camera cloud server (stubs/server, JDK only): a tiny JSON
 * reader for the app's request bodies and the seeded camera settings, and a writer for the replies.
 * Not a general JSON library.
 */
package com.zennonex.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

final class MiniJson {
	private final String s;
	private int i;

	private MiniJson(String s) { this.s = s; }

	/** Objects -> LinkedHashMap, arrays -> ArrayList, strings -> String, numbers -> Long/Double, true/false/null. */
	static Object parse(String text) {
		MiniJson p = new MiniJson(text);
		Object v = p.value();
		p.ws();
		if (p.i != p.s.length()) throw p.error("trailing text");
		return v;
	}

	private Object value() {
		if (peek('{')) {
			Map<String, Object> m = new LinkedHashMap<>();
			if (!peek('}')) {
				do {
					ws();
					String k = string();
					expect(':');
					m.put(k, value());
				} while (peek(','));
				expect('}');
			}
			return m;
		}
		if (peek('[')) {
			List<Object> a = new ArrayList<>();
			if (!peek(']')) {
				do
					a.add(value());
				while (peek(','));
				expect(']');
			}
			return a;
		}
		if (i < s.length() && s.charAt(i) == '"') return string();
		for (String w : new String[] { "true", "false", "null" })
			if (s.startsWith(w, i)) {
				i += w.length();
				return w.equals("null") ? null : Boolean.valueOf(w);
			}
		int st = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String n = s.substring(st, i);
		if (n.isEmpty()) throw error("value expected");
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private String string() {
		if (i >= s.length() || s.charAt(i) != '"') throw error("string expected");
		StringBuilder b = new StringBuilder();
		for (i++; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') {
				i++;
				return b.toString();
			}
			if (c != '\\') {
				b.append(c);
				continue;
			}
			c = s.charAt(++i);
			if (c == 'u') {
				b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			} else // \n \r \t \b \f, else \" \\ \/
				b.append("nrtbf".indexOf(c) >= 0 ? "\n\r\t\b\f".charAt("nrtbf".indexOf(c)) : c);
		}
		throw error("unterminated string");
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	/** Skips blanks; takes c if it comes next. */
	private boolean peek(char c) {
		ws();
		boolean at = i < s.length() && s.charAt(i) == c;
		i += at ? 1 : 0;
		return at;
	}

	private void expect(char c) {
		if (!peek(c)) throw error("'" + c + "' expected");
	}

	private IllegalArgumentException error(String what) { return new IllegalArgumentException("JSON: " + what + " at " + i); }

	/** A JSON object from key/value pairs: a String value is quoted, a List is an array of JSON texts (e.g. from obj). */
	@SuppressWarnings("unchecked")
	static String obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int k = 0; k < kv.length; k += 2) {
			Object v = kv[k + 1];
			b.append(k == 0 ? "" : ",").append(quote((String) kv[k])).append(':')
					.append(v instanceof List ? "[" + String.join(",", (List<String>) v) + "]" : quote(String.valueOf(v)));
		}
		return b.append('}').toString();
	}

	/** The JSON text of a parsed value (Map, List, String, number, boolean, null). */
	static String write(Object v) {
		if (v instanceof Map<?, ?> m) {
			StringJoiner j = new StringJoiner(",", "{", "}");
			m.forEach((k, x) -> j.add(quote(String.valueOf(k)) + ":" + write(x)));
			return j.toString();
		}
		if (v instanceof List<?> l) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			l.forEach(x -> j.add(write(x)));
			return j.toString();
		}
		return v instanceof String t ? quote(t) : String.valueOf(v);
	}

	static String quote(String v) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : v.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}
}
