package go;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for gomobile's Java runtime, written from what server/ and native_/ call: it loads the
 * native library "gojni" (built from stubs/native) the way gomobile does, and counts the Java
 * proxies that refer to each object of the native side by its reference number.
 */
public class Seq {
    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    static {
        System.loadLibrary("gojni");
    }

    private Seq() {
    }

    /**
     * Empty; calling it loads the library through the static initializer.
     */
    public static void touch() {
    }

    /**
     * A Java object that stands for an object of the native side.
     */
    public interface Proxy {
        int incRefnum();
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }
}
