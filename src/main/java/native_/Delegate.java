/*
 * Declares a key-value callback contract whose get, set and delete operations may each throw.
 */
package native_;

public interface Delegate {

    void deleteKV(String key) throws Exception;

    String getKV(String key) throws Exception;

    void setKV(String key, String value) throws Exception;
}
