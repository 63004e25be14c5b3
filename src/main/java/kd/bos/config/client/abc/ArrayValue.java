/*
 * Holds one setting's values from n prioritized sources, with two slots per source: a direct value
 * and a value taken from properties text. get scans indexes upward and returns the first non-null
 * slot, preferring the direct value at the same index. With values [null, "x"] and
 * valuesInProperties ["y", null], it returns "y". Index arguments must lie in 0..n-1.
 */
package kd.bos.config.client.abc;

public class ArrayValue {
    private int n;
    private String values[];
    private String valuesInProperties[];

    public ArrayValue(int n) {
        this.n = n;
        values = new String[n];
        valuesInProperties = new String[n];
    }

    public String get() {
        for (int i = 0; i < n; i++) {
            if (values[i] != null) {
                return values[i];
            }
            if(valuesInProperties[i] !=null){
                return valuesInProperties[i];
            }
        }
        return null;
    }

    public String getInProperties(){
        for (int i = 0; i < n; i++) {
            if(valuesInProperties[i] !=null){
                return valuesInProperties[i];
            }
        }
        return null;
    }

    public String get(int index){
        return values[index];
    }

    public String getInProperties(int index){
        return valuesInProperties[index];
    }

    public void set(int index, String value) {
        values[index] = value;
    }

    public void setInProperties(int index, String value){
        valuesInProperties[index] = value;
    }

    public void remove(int index) {
        values[index] = null;
    }

    public void removeInProperties(int index){
        valuesInProperties[index] = null;
    }

    /**
     * True only when both slots of every source are null; isEmptyInProperties checks only the
     * properties-derived slots.
     */
    public boolean isEmpty() {
        for (int i = 0; i < n; i++) {
            if (values[i] != null || valuesInProperties[i] != null) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmptyInProperties() {
        for (int i = 0; i < n; i++) {
            if (valuesInProperties[i] != null) {
                return false;
            }
        }
        return true;
    }

}
