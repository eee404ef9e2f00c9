/*
 * Validates mainland mobile numbers, passwords, and 18- or 15-digit ID card numbers using
 * precompiled regular expressions. ID numbers also get a birth-date check, and 18-digit ones a
 * checksum.
 */
package com.ralvirix.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 输入校验：手机号、密码、身份证号
 */
public class Validator {
    //1开头，第二位3-9，共11位
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    //8-20位，同时包含数字、小写字母、大写字母
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])\\S{8,20}$");
    /**
     * Group 1 captures the eight-digit birth date in the 18-digit form.
     */
    private static final Pattern ID_CARD_18 = Pattern.compile("^[1-9]\\d{5}(\\d{8})\\d{3}[0-9Xx]$");
    /**
     * Group 1 captures the six-digit birth date, with a two-digit year, in the 15-digit form.
     */
    private static final Pattern ID_CARD_15 = Pattern.compile("^[1-9]\\d{5}(\\d{6})\\d{3}$");
    /**
     * Weights for the first 17 digits of the checksum. The weighted sum mod 11 indexes
     * CHECK_CODES.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    public static boolean isMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    public static boolean isPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    /**
     * 18位：出生日期有效且校验位正确；15位（旧号）：出生日期有效
     */
    public static boolean isIDCard(String idCard) {
        if (idCard == null) return false;
        java.util.regex.Matcher m18 = ID_CARD_18.matcher(idCard);
        if (m18.matches()) {
            if (!isDate(m18.group(1), "yyyyMMdd")) return false;
            int sum = 0;
            // The regex has already ensured these 17 characters are digits, so subtracting '0'
            // gives their values.
            for (int i = 0; i < 17; i++) {
                sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
            }
            // If the sum is 189, then 189 % 11 = 2 and the last character must be 'X'. A lowercase
            // x is accepted.
            return Character.toUpperCase(idCard.charAt(17)) == CHECK_CODES[sum % 11];
        }
        java.util.regex.Matcher m15 = ID_CARD_15.matcher(idCard);
        // The two-digit year is read as 19xx before the date check.
        return m15.matches() && isDate("19" + m15.group(1), "yyyyMMdd");
    }

    private static boolean isDate(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        // Strict parsing rejects impossible dates such as month 13 or day 32 instead of rolling
        // them over.
        format.setLenient(false);
        try {
            // Birth dates later than the current time are rejected.
            return format.parse(text).getTime() <= System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }
}
