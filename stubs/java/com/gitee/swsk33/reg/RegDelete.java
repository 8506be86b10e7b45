package com.gitee.swsk33.reg;

/**
 * Stand-in for the reg-java library (Windows registry), which Maven Central does not serve.
 * This machine has no Windows registry, so nothing can be deleted.
 */
public class RegDelete {

    public static boolean del(String root, String path, String name) {
        return false;
    }
}
