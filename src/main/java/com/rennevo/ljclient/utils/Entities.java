package com.rennevo.ljclient.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes numeric character references (&#NNNN; and &#xHHHH;), which Html.toHtml writes for
 * every non-ASCII character. Named entities such as &amp; and &quot; are left as they are, so the
 * result stays valid markup.
 */
public class Entities {
	private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#([xX][0-9a-fA-F]+|[0-9]+);");

	public String unescape(String str) {
		Matcher m = NUMERIC_ENTITY.matcher(str);
		StringBuffer result = new StringBuffer(str.length());
		while (m.find()) {
			String code = m.group(1);
			int c = code.charAt(0) == 'x' || code.charAt(0) == 'X'
					? Integer.parseInt(code.substring(1), 16) : Integer.parseInt(code);
			m.appendReplacement(result, Matcher.quoteReplacement(new String(Character.toChars(c))));
		}
		m.appendTail(result);
		return result.toString();
	}
}
