/*
 * Wraps a native server object by refnum, created through __New or adopted from an existing
 * refnum. The static block loads Server first, so bindings exist before any native call; start,
 * close and both getters forward natively and may throw.
 */
package server;

import go.Seq;

import java.util.Arrays;

public final class Server_ implements Seq.Proxy {
    private final int refnum;

    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    Server_(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Server_() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    public native String getCSRFToken() throws Exception;

    public native String getCertificatePath() throws Exception;

    public native void start() throws Exception;

    static {
        Server.touch();
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Server_").append("{");
        return b.append("}").toString();
    }

    /**
     * No fields are compared, so any two Server_ instances are equal; hashCode agrees by always
     * returning 1, the hash of an empty array.
     */
    public boolean equals(Object o) {
        if (o != null && o instanceof Server_) {
            Server_ that = (Server_)o;
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Arrays.hashCode(new Object[0]);
    }
}
