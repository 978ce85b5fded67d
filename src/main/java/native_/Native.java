/*
 * Initializes the native bindings when the class loads, touching Seq first and then running _init,
 * and exposes a shared key-not-found error held by native code. The two private proxy classes
 * stand for objects living on the Go side, each known only by its refnum. touch has an empty body;
 * calling it only forces this class to load.
 */
package native_;

import go.Seq;

public abstract class Native {
    // Initializes the Go runtime bindings before any native call.
    static {
        Seq.touch();
        _init();
    }

    private Native() {
    }

    private static native void _init();

    /**
     * The error value lives natively; setErrKeyNotFound replaces what this returns.
     */
    public static native Exception getErrKeyNotFound();

    public static native void setErrKeyNotFound(Exception err);

    public static void touch() {
    }

    /**
     * Registers itself with Seq when built and forwards deleteKV, getKV and setKV to native code
     * for the object behind refnum.
     */
    private static final class proxyKV implements Seq.Proxy, KV {
        private final int refnum;

        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxyKV(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public native void deleteKV(String key) throws Exception;

        public native String getKV(String key) throws Exception;

        public native void setKV(String key, String value) throws Exception;
    }

    /**
     * Same refnum pattern as proxyKV, applied to the Delegate interface.
     */
    private static final class proxyDelegate implements Seq.Proxy, Delegate {
        private final int refnum;

        public final int incRefnum() {
            Seq.incGoRef(this.refnum, this);
            return this.refnum;
        }

        proxyDelegate(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public native void deleteKV(String key) throws Exception;

        public native String getKV(String key) throws Exception;

        public native void setKV(String key, String value) throws Exception;
    }
}
