/*
 * Package-level native entry points; its static block loads Seq and Native before _init, and
 * newMobileServer builds a Server_ from a Config.
 */
package server;

import go.Seq;

import native_.Native;

public abstract class Server {
    private Server() {
    }

    private static native void _init();

    public static native Exception getErrInvalidConfig();

    public static native Server_ newMobileServer(Config config) throws Exception;

    public static native void setErrInvalidConfig(Exception err);

    public static void touch() {
    }

    static {
        Seq.touch();
        Native.touch();
        _init();
    }
}
