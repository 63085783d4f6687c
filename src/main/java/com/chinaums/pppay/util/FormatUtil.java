package com.chinaums.pppay.util;

public class FormatUtil {
	/**
	 * Puts separator after the first {@code first} characters and then after every {@code every}
	 * characters: ("123456", 3, 3, ' ') gives "123 456". Separators already in text are dropped
	 * first, so formatting a formatted text gives it unchanged.
	 */
	public static String addSeparator(String text, int first, int every, char separator) {
		String plain = text.replace(String.valueOf(separator), "");
		StringBuilder formatted = new StringBuilder();
		for (int i = 0; i < plain.length(); i++) {
			if (i > 0 && i >= first && (i - first) % every == 0) {
				formatted.append(separator);
			}
			formatted.append(plain.charAt(i));
		}
		return formatted.toString();
	}
}
