package site.dorrano.openconnect.core;

/**
 * Stand-in for the OpenConnect engine's fragment cache (served by no registry); the stand-in keeps
 * nothing.
 */
public class FragCache {
    public static void init() {
    }
}
