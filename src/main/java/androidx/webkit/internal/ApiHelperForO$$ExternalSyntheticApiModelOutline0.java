/*
 * Static factory helpers that each construct one platform object (ad-services request builders, a
 * notification channel, a WebView tracing config builder or a delegate-last class loader) by
 * calling its constructor with the given arguments. The methods hold no state and can be called in
 * any order.
 */
package androidx.webkit.internal;

import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.signals.UpdateSignalsRequest;
import android.adservices.topics.GetTopicsRequest;
import android.app.NotificationChannel;
import android.net.Uri;
import android.webkit.TracingConfig;

import dalvik.system.DelegateLastClassLoader;

import java.util.List;

public final class ApiHelperForO$$ExternalSyntheticApiModelOutline0 {
    /**
     * The list and URI go to the builder constructor in the same order, with no checks here.
     */
    public static WebTriggerRegistrationRequest.Builder m(List list, Uri uri) {
        return new WebTriggerRegistrationRequest.Builder(list, uri);
    }

    public static UpdateSignalsRequest.Builder m(Uri uri) {
        return new UpdateSignalsRequest.Builder(uri);
    }

    public static GetTopicsRequest.Builder m() {
        return new GetTopicsRequest.Builder();
    }

    public static void m_3() {
    }

    /**
     * The int is the channel importance, passed with the channel id and its user-visible name.
     */
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static void m$1() {
    }

    public static void m$2() {
    }

    public static void m$3() {
    }

    public static TracingConfig.Builder m_2() {
        return new TracingConfig.Builder();
    }

    public static void m$4() {
    }

    /**
     * The string is the class path that the new loader searches before falling back to the given
     * parent loader.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }
}
