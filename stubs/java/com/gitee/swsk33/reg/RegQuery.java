package com.gitee.swsk33.reg;

/**
 * Stand-in for the reg-java library (Windows registry), which Maven Central does not serve.
 * This machine has no Windows registry, so no value is ever set.
 */
public class RegQuery {

    public static String query(String root, String path, String name) {
        return null;
    }
}
