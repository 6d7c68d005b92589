/*
 * Checks a mobile number: non-empty, eleven characters, starting with "1"; other characters
 * unchecked.
 */
package com.example.doctorchat.utils;

/**
 * 验证工具类
 */
public class ValidatorUtil {

    public static boolean checkMobile(final String mobile) {
        return !HStringUtil.isEmpty(mobile) && mobile.length() == 11 && mobile.startsWith("1");
    }


}
