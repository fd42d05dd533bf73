package kd.occ.ocolsm.common.util;

import java.util.regex.Pattern;

/**
 * Input rules for names, phones, addresses and invoice data, as the forms' error messages state
 * them. Null never matches.
 */
public class RegExUtil {

    private static final Pattern RECEIVER_NAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9]{2,10}$");
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern ADDRESS = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9()（）\\-—_ ]{5,50}$");
    private static final Pattern COMPANY_NAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9.,()（）\\-—_ ]{5,50}$");
    private static final Pattern NSR_CODE = Pattern.compile("^[A-Z0-9]{15,20}$");
    private static final Pattern PHONE = Pattern.compile("^0\\d{2,3}-?\\d{7,8}(-\\d{1,6})?$");
    private static final Pattern BANK_ACCOUNT = Pattern.compile("^\\d{10,20}$");

    /** Chinese, letters and digits, 2-10 characters. */
    public static boolean isReceiverName(String s) {
        return matches(RECEIVER_NAME, s);
    }

    /** 11-digit mobile number starting 13-19. */
    public static boolean isMobile(String s) {
        return matches(MOBILE, s);
    }

    /** Chinese, letters, digits, brackets, dashes, underscore and space, 5-50 characters. */
    public static boolean isAddress(String s) {
        return matches(ADDRESS, s);
    }

    /** As isAddress, also allowing "." and ",". */
    public static boolean isCompanyName(String s) {
        return matches(COMPANY_NAME, s);
    }

    /** Taxpayer code: 15-20 capital letters or digits. */
    public static boolean isNsrCode(String s) {
        return matches(NSR_CODE, s);
    }

    /** A mobile number or a landline with area code, e.g. 010-12345678 or 0755-1234567-8. */
    public static boolean isPhoneOrMobile(String s) {
        return isMobile(s) || matches(PHONE, s);
    }

    /** Bank account: 10-20 digits. */
    public static boolean isBankAccount(String s) {
        return matches(BANK_ACCOUNT, s);
    }

    private static boolean matches(Pattern p, String s) {
        return s != null && p.matcher(s).matches();
    }
}
