package com.gitee.swsk33.reg;

/**
 * Stand-in for the reg-java library (Windows registry), which Maven Central does not serve.
 * This machine has no Windows registry, so nothing can be written.
 */
public class RegAdd {

    public static boolean add(String root, String path, String type, String name, String value) {
        return false;
    }
}
