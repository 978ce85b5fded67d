/*
 * ServerDelegate in GoServerTest offers the same three calls, and there a missing key reads as
 * null.
 */
package native_;

/**
 * Key-value store of the native side, the interface behind Native's proxyKV; each method may throw
 * to report failure.
 */
public interface KV {

    void deleteKV(String key) throws Exception;

    String getKV(String key) throws Exception;

    void setKV(String key, String value) throws Exception;
}
