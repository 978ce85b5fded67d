package go;

/**
 * Stand-in for gomobile's Java runtime, written from what server/ and native_/ call: it loads the
 * native library "gojni" (built from stubs/native) the way gomobile does. The native side's
 * objects are Java objects here (go.server.MobileServer keeps them), so Java's garbage collector
 * keeps them alive and the reference counting gomobile does for Go's collector has nothing to do.
 */
public class Seq {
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

    public static void trackGoRef(int refnum, Proxy proxy) {
    }

    public static void incGoRef(int refnum, Proxy proxy) {
    }
}
