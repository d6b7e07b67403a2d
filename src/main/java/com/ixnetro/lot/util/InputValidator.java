package com.ixnetro.lot.util;

/** The formats of the registration fields. */
public final class InputValidator {

    private InputValidator() {
    }

    /** 2 to 15 Chinese characters; "·" may join them. */
    public static boolean isValidRealName(String text) {
        return text != null && text.matches("^[\\u4e00-\\u9fa5·]{2,15}$");
    }

    public static boolean isValidQq(String text) {
        return text != null && text.matches("^[1-9][0-9]{4,11}$");
    }

    public static boolean isValidPhone(String text) {
        return text != null && text.matches("^1[3-9][0-9]{9}$");
    }

    public static boolean isValidEmail(String text) {
        return text != null && text.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    /** A WeChat id: a letter, then 5 to 19 letters, digits, "_" or "-". */
    public static boolean isValidWechat(String text) {
        return text != null && text.matches("^[a-zA-Z][-_a-zA-Z0-9]{5,19}$");
    }

    public static boolean isValidExtra(String text) {
        return isValidWechat(text);
    }
}
