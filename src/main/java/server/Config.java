/*
 * Wraps a configuration object that lives on the Go side and is addressed by an integer refnum;
 * every getter and setter is a native call, so the Java object holds no field values of its own. A
 * Config is built either around a fresh native object from __New or around a refnum passed in from
 * native code, and both paths register the wrapper with Seq. verify asks native code to check the
 * current values. toString, equals and hashCode read all fifteen values through the getters, so
 * they reflect whatever the native side holds at call time.
 */
package server;

import go.Seq;

import java.util.Arrays;
import java.util.Objects;

import native_.Delegate;

public final class Config implements Seq.Proxy {
    /**
     * Final handle to the native object, so one wrapper always stands for the same object.
     */
    private final int refnum;

    /**
     * Adds a native-side reference held for this wrapper, then returns the handle.
     */
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    /**
     * Package-private path that adopts an existing native object instead of creating one,
     * registering it with Seq just as the public constructor does.
     */
    Config(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * refnum must be assigned from __New before trackGoRef, which receives it.
     */
    public Config() {
        this.refnum = __New();
        Seq.trackGoRef(this.refnum, this);
    }

    private static native int __New();

    /**
     * Each getter and setter below crosses into native code on every call, so reading a value
     * twice costs two calls and sees any change made in between.
     */
    public final native Delegate getDelegate();

    public final native void setDelegate(Delegate value);

    public final native String getDir();

    public final native void setDir(String value);

    public final native String getLoggerMode();

    public final native void setLoggerMode(String value);

    public final native String getMobileServerAddr();

    public final native void setMobileServerAddr(String value);

    public final native long getMobileServerAPIVersion();

    public final native void setMobileServerAPIVersion(long value);

    public final native boolean getMobileServerSkipCSRFTokenValidation();

    public final native void setMobileServerSkipCSRFTokenValidation(boolean value);

    public final native String getMobileServerSessionDomains();

    public final native void setMobileServerSessionDomains(String value);

    public final native boolean getMobileServerCertGenerate();

    public final native void setMobileServerCertGenerate(boolean value);

    public final native String getMobileServerKeyPath();

    public final native void setMobileServerKeyPath(String value);

    public final native String getMobileServerCertPath();

    public final native void setMobileServerCertPath(String value);

    public final native long getMobileServerCertValidForMinutes();

    public final native void setMobileServerCertValidForMinutes(long value);

    public final native long getMobileServerCertNotAfterBufferMinutes();

    public final native void setMobileServerCertNotAfterBufferMinutes(long value);

    public final native String getServerHost();

    public final native void setServerHost(String value);

    public final native boolean getServerInsecureSkipVerify();

    public final native void setServerInsecureSkipVerify(boolean value);

    public final native String getFrontendUpdateServerAddr();

    public final native void setFrontendUpdateServerAddr(String value);

    /**
     * Checks the values currently set on the native side and reports a rejected configuration as a
     * checked Exception, so callers must handle it.
     */
    public native void verify() throws Exception;

    /**
     * Makes fifteen native reads; every entry ends with a comma, the last one too, so output ends
     * like "FrontendUpdateServerAddr:x,}", and a null value is printed as null.
     */
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Config").append("{");
        b.append("Delegate:").append(this.getDelegate()).append(",");
        b.append("Dir:").append(this.getDir()).append(",");
        b.append("LoggerMode:").append(this.getLoggerMode()).append(",");
        b.append("MobileServerAddr:").append(this.getMobileServerAddr()).append(",");
        b.append("MobileServerAPIVersion:").append(this.getMobileServerAPIVersion()).append(",");
        b.append("MobileServerSkipCSRFTokenValidation:").append(this.getMobileServerSkipCSRFTokenValidation()).append(",");
        b.append("MobileServerSessionDomains:").append(this.getMobileServerSessionDomains()).append(",");
        b.append("MobileServerCertGenerate:").append(this.getMobileServerCertGenerate()).append(",");
        b.append("MobileServerKeyPath:").append(this.getMobileServerKeyPath()).append(",");
        b.append("MobileServerCertPath:").append(this.getMobileServerCertPath()).append(",");
        b.append("MobileServerCertValidForMinutes:").append(this.getMobileServerCertValidForMinutes()).append(",");
        b.append("MobileServerCertNotAfterBufferMinutes:").append(this.getMobileServerCertNotAfterBufferMinutes()).append(",");
        b.append("ServerHost:").append(this.getServerHost()).append(",");
        b.append("ServerInsecureSkipVerify:").append(this.getServerInsecureSkipVerify()).append(",");
        b.append("FrontendUpdateServerAddr:").append(this.getFrontendUpdateServerAddr()).append(",");
        return b.append("}").toString();
    }

    /**
     * Compares by value, not by refnum: wrappers of two different native objects are equal when
     * all fifteen values match. Strings and Delegate use Objects.equals, so two nulls match, while
     * longs and booleans use ==; the && chain stops at the first mismatch and skips the remaining
     * native reads.
     */
    public boolean equals(Object o) {
        if (o != null && o instanceof Config) {
            Config that = (Config)o;
            return true && Objects.equals(this.getDelegate(), that.getDelegate()) && Objects.equals(this.getDir(), that.getDir()) && Objects.equals(this.getLoggerMode(), that.getLoggerMode()) && Objects.equals(this.getMobileServerAddr(), that.getMobileServerAddr()) && this.getMobileServerAPIVersion() == that.getMobileServerAPIVersion() && this.getMobileServerSkipCSRFTokenValidation() == that.getMobileServerSkipCSRFTokenValidation() && Objects.equals(this.getMobileServerSessionDomains(), that.getMobileServerSessionDomains()) && this.getMobileServerCertGenerate() == that.getMobileServerCertGenerate() && Objects.equals(this.getMobileServerKeyPath(), that.getMobileServerKeyPath()) && Objects.equals(this.getMobileServerCertPath(), that.getMobileServerCertPath()) && this.getMobileServerCertValidForMinutes() == that.getMobileServerCertValidForMinutes() && this.getMobileServerCertNotAfterBufferMinutes() == that.getMobileServerCertNotAfterBufferMinutes() && Objects.equals(this.getServerHost(), that.getServerHost()) && this.getServerInsecureSkipVerify() == that.getServerInsecureSkipVerify() && Objects.equals(this.getFrontendUpdateServerAddr(), that.getFrontendUpdateServerAddr());
        } else {
            return false;
        }
    }

    /**
     * Hashes the same fifteen values that equals compares, so equal Configs hash alike; primitives
     * are boxed, e.g. true adds Boolean's 1231 and false 1237. Any setter call can change the
     * hash, so a Config must not be changed while it is a key in a hash-based collection.
     */
    public int hashCode() {
        return Arrays.hashCode(new Object[]{this.getDelegate(), this.getDir(), this.getLoggerMode(), this.getMobileServerAddr(), this.getMobileServerAPIVersion(), this.getMobileServerSkipCSRFTokenValidation(), this.getMobileServerSessionDomains(), this.getMobileServerCertGenerate(), this.getMobileServerKeyPath(), this.getMobileServerCertPath(), this.getMobileServerCertValidForMinutes(), this.getMobileServerCertNotAfterBufferMinutes(), this.getServerHost(), this.getServerInsecureSkipVerify(), this.getFrontendUpdateServerAddr()});
    }

    static {
        // Loading Server runs its static block, which sets up Seq, Native and the server bindings
        // before any native method of Config runs.
        Server.touch();
    }
}
