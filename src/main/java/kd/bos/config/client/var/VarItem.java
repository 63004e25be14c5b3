package kd.bos.config.client.var;

import java.util.HashSet;
import java.util.regex.Matcher;

/**
 * @bo.ignore
 */
public class VarItem {
    private String varName;
    private String varValue;
    private HashSet<String> refs = new HashSet<>(2);
    private String pattern;

    /**
     * The value must not be null here; "$" and "\\" are escaped because it becomes a regex
     * replacement string.
     */
    public VarItem(String varName, String varValue) {
        this.varName = varName;
        this.varValue = Matcher.quoteReplacement(varValue);
        // The name is not quoted, so regex metacharacters in a variable name change what
        // "{{name}}" matches.
        this.pattern = "\\{\\{" + varName + "\\}\\}";
    }

    public String getVarName() {
        return varName;
    }

    public String getVarValue() {
        return varValue;
    }

    /**
     * The live set is returned, so callers see and can change the references held here.
     */
    public HashSet<String> getRefs() {
        return refs;
    }

    public void addRef(String key) {
        refs.add(key);
    }

    public void removeRef(String key) {
        refs.remove(key);
    }

    /**
     * Replaces every "{{name}}" in the given text, e.g. "{{port}}" with value 8080 gives "8080".
     */
    public String transform(String value) {
        return value.replaceAll(pattern, varValue);
    }

    public void setVarValue(String varValue) {
        // "$" and "\\" must be escaped because the value is used as a regex replacement
        if (varValue != null) {
            varValue = Matcher.quoteReplacement(varValue);
        }
        this.varValue = varValue;
    }
}
