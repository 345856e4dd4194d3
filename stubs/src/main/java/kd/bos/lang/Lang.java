/*
 * Stand-in for the platform's language enumeration: the current language is Simplified
 * Chinese, whose code is the constant's name.
 */
package kd.bos.lang;

public enum Lang {

    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
