package org.welnenix.geoassist;

public final class AmapMineEntry {

    /**
     * Private constructor prevents instances; the class exposes only static install.
     */
    private AmapMineEntry() {
    }

    public static void install(ClassLoader loader) {
    }
}
