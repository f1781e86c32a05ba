/*
 * Reports the fold of a foldable screen to a Listener by reaching the androidx window extensions
 * through reflection. component() probes the extensions once per process and caches the layout
 * component and vendor API level. start() registers a listener and remembers it as token, and
 * stop() removes it with the matching overload. Every layout update goes through deliver(), which
 * makes a Fold (or null) from the first folding feature with parse() and hands it to the listener
 * on the main thread.
 */
package dev.valledex.shell;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.function.Consumer;

final class FoldInfo {

    /**
     * The folding-feature state this code treats as half open; any other state makes Fold.halfOpen
     * false.
     */
    private static final int STATE_HALF_OPENED = 2;

    /**
     * Set before the probe runs, so a failed probe is cached too and never retried.
     */
    private static boolean probed;
    private static Object component;
    private static int vendorLevel;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Listener listener;
    /**
     * The consumer that was registered, kept for removal; non-null also means listening, so
     * start() does not register twice.
     */
    private Object token;
    /** True when the listener was registered through the Context overload with
     *  the androidx Consumer. */
    private boolean coreConsumer;

    FoldInfo(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /** Whether this device offers a window layout component. */
    static boolean available() {
        return component() != null;
    }

    /**
     * Synchronized so the one-time probe runs once even if several threads call it; later calls
     * return the cached component.
     */
    private static synchronized Object component() {
        if (probed) return component;
        probed = true;
        try {
            Class<?> provider = Class.forName(
                    "androidx.window.extensions.WindowExtensionsProvider");
            Class<?> extensions = Class.forName(
                    "androidx.window.extensions.WindowExtensions");
            Object impl = provider.getMethod("getWindowExtensions").invoke(null);
            vendorLevel = (int) extensions.getMethod("getVendorApiLevel").invoke(impl);
            component = extensions.getMethod("getWindowLayoutComponent").invoke(impl);
            Log.i(TAG, component != null ? "Window extensions, vendor API level " + vendorLevel
                    : "Window extensions without a layout component");
        } catch (Throwable t) {
            Log.i(TAG, "No window extensions on this device (" + t + ")");
            component = null;
        }
        return component;
    }

    void start() {
        Object layoutComponent = component();
        if (layoutComponent == null || token != null) return;
        try {
            Class<?> layoutClass = Class.forName(
                        "androidx.window.extensions.layout.WindowLayoutComponent");
            // From vendor API level 2 the Context listener with the androidx
            // Consumer is tried first; otherwise, or if it fails, the Activity
            // listener with java.util.function.Consumer is used.
            if (vendorLevel >= 2) {
                try {
                    Class<?> consumerClass = Class.forName(
                            "androidx.window.extensions.core.util.function.Consumer");
                    // Only accept carries data; equals and hashCode use proxy identity so the
                    // component can find this consumer again on removal, and any other method such
                    // as toString gets a fixed label.
                    InvocationHandler handler = (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "accept": deliver(args[0]); return null;
                            case "equals": return proxy == args[0];
                            case "hashCode": return System.identityHashCode(proxy);
                            default: return "FoldInfo consumer";
                        }
                    };
                    Object consumer = Proxy.newProxyInstance(
                            consumerClass.getClassLoader(),
                            new Class<?>[] { consumerClass }, handler);
                    layoutClass.getMethod("addWindowLayoutInfoListener",
                            Context.class, consumerClass)
                            .invoke(layoutComponent, activity, consumer);
                    // Stored so stop() removes this same proxy; coreConsumer tells stop() to look
                    // up the androidx Consumer overload.
                    token = consumer;
                    coreConsumer = true;
                    return;
                } catch (Throwable t) {
                    Log.w(TAG, "Context listener refused; trying the Activity one", t);
                }
            }
            Consumer<Object> consumer = this::deliver;
            layoutClass.getMethod("addWindowLayoutInfoListener",
                    Activity.class, Consumer.class).invoke(layoutComponent, activity, consumer);
            token = consumer;
            coreConsumer = false;
        } catch (Throwable t) {
            Log.w(TAG, "Could not listen for the fold", t);
            // Cleared so a later start() may try again.
            token = null;
        }
    }

    void stop() {
        Object layoutComponent = component();
        // Nothing to remove when the device has no component or start() never succeeded.
        if (layoutComponent == null || token == null) return;
        try {
            Class<?> layoutClass = Class.forName(
                        "androidx.window.extensions.layout.WindowLayoutComponent");
            if (coreConsumer) {
                Class<?> consumerClass = Class.forName(
                        "androidx.window.extensions.core.util.function.Consumer");
                layoutClass.getMethod("removeWindowLayoutInfoListener", consumerClass)
                        .invoke(layoutComponent, token);
            } else {
                layoutClass.getMethod("removeWindowLayoutInfoListener", Consumer.class)
                        .invoke(layoutComponent, token);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Could not stop listening for the fold", t);
        }
        // Cleared even when removal failed, so a later start() registers afresh.
        token = null;
    }

    private void deliver(Object layoutInfo) {
        Fold fold = parse(layoutInfo);
        // Already on the main thread it calls straight through; otherwise it posts, so the
        // listener always runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) listener.onFoldChanged(fold);
        else handler.post(() -> listener.onFoldChanged(fold));
    }

    private static Fold parse(Object layoutInfo) {
        try {
            Class<?> infoClass = Class.forName(
                    "androidx.window.extensions.layout.WindowLayoutInfo");
            Class<?> featureClass = Class.forName(
                    "androidx.window.extensions.layout.FoldingFeature");
            Object features = infoClass.getMethod("getDisplayFeatures")
                    .invoke(layoutInfo);
            Method getBounds = featureClass.getMethod("getBounds");
            Method getState = featureClass.getMethod("getState");
            // Only the first folding feature is read; other display features are skipped.
            for (Object feature : (List<?>) features) {
                if (!featureClass.isInstance(feature)) continue;
                // A copy, so the Fold keeps its own bounds apart from the Rect the extensions
                // returned.
                Rect bounds = new Rect((Rect) getBounds.invoke(feature));
                int state = (int) getState.invoke(feature);
                return new Fold(bounds, state == STATE_HALF_OPENED);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Unreadable window layout info", t);
        }
        return null;  // no folding feature, or unreadable info
    }

    static final class Fold {
        /** The folding feature's bounds in window coordinates. */
        final Rect bounds;
        final boolean halfOpen;

        Fold(Rect bounds, boolean halfOpen) {
            this.bounds = bounds;
            this.halfOpen = halfOpen;
        }

        /**
         * A hinge across the screen such as left 0, top 1200, right 2208, bottom 1200 has width
         * 2208 and height 0, so it is horizontal; equal width and height count as vertical.
         */
        boolean horizontal() {
            return bounds.width() > bounds.height();
        }

        @Override public String toString() {
            return (horizontal() ? "horizontal" : "vertical")
                    + " fold " + bounds.toShortString()
                    + (halfOpen ? ", half open" : ", flat");
        }
    }

    interface Listener {
        /** Called on the main thread. Null means there is no fold. */
        void onFoldChanged(Fold fold);
    }

    private static final String TAG = "MouseFold";
}
