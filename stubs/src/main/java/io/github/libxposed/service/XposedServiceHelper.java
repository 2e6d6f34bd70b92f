// Stand-in for the LSPosed framework's libxposed service, not the framework: binds the module app
// to the framework's service. Here the framework is always present, so a listener is bound at once.
package io.github.libxposed.service;

public final class XposedServiceHelper {

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private static final XposedService SERVICE = new XposedService();

    private XposedServiceHelper() {
    }

    public static void registerListener(OnServiceListener listener) {
        listener.onServiceBind(SERVICE);
    }
}
