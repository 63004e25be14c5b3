/*
 * Replaces {{name}} placeholders with values from a map, matching names case-insensitively after
 * trimming. It scans left to right, so substituted values are never scanned again.
 */
package kd.bos.config.client.util;

import java.util.HashMap;
import java.util.Map;

public class VarUtils {

	private final static String var_prefix = "{{";
	private final static String var_suffix = "}}";

	public static String get(String string, Map<String, String> varMap) {
		if (string == null) {
			return string;
		}
		if (varMap == null) {
			return string;
		}

		// Keys are folded to trimmed lower case; two keys that fold alike keep whichever the map
		// iterates last.
		Map<String, String> lowerCaseVarMap = new HashMap<>(varMap.size());
		for (Map.Entry<String, String> entry : varMap.entrySet()) {
			lowerCaseVarMap.put(entry.getKey().toLowerCase().trim(), entry.getValue());
		}

		StringBuilder s = new StringBuilder(string.length() + 100);
		String seg = string;
		while (true) {
			int startIndex = seg.indexOf(var_prefix);
			// 变量都解析完了
			if (startIndex == -1) {
				s.append(seg);
				break;
			}

			s.append(seg.substring(0, startIndex));
			seg = seg.substring(startIndex + var_prefix.length());
			int endIndex = seg.indexOf(var_suffix);
			// 语法不对，所以就都忽略了
			if (endIndex == -1) {
				s.append(var_prefix).append(seg);
				break;
			}

			String name = seg.substring(0, endIndex).trim().toLowerCase();
			String value = lowerCaseVarMap.get(name);
			// A placeholder with no configured value aborts the whole expansion: "x{{ Host }}y"
			// with host=h gives "xhy", but with no host it throws.
			if (value == null) {
				throw new IllegalArgumentException("Variable " + name + " not configured.");
			}
			s.append(value);
			seg = seg.substring(endIndex + var_suffix.length());
		}
		return s.toString();
	}

}
