/*
 * Gives resolveGate the members to find; g returns a fresh result with a at 0, which denyAd treats
 * as success, and b set to ad.
 */
package org.welnenix.geoassist;

/** A cache gate of the shape AmapSplashRules.resolveGate accepts. */
public class SplashGate {
    public static class a {
        public int a;
        public String b = "ad";
        public String c;
    }

    public a g(int i, String s) { return new a(); }
    public a h(int i, String s) { return new a(); }
    public boolean a() { return true; }
    public boolean f(int i) { return true; }
    public static SplashGate b() { return new SplashGate(); }
}
