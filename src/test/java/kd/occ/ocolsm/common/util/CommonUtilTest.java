/*
 * Pins down, by example, the input checks in RegExUtil for receiver, address and invoice fields,
 * and the display and lenient conversion helpers in StringUtil and ObjectUtil. The cases sit at
 * boundaries: lengths just inside or outside a limit, refused characters, and the fallback
 * returned for null, blank or unparsable input.
 */
package kd.occ.ocolsm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * The own input rules and conversions that the address, checkout, invoice and payment jobs rest on.
 */
class CommonUtilTest {

    @Test
    void nameMobileAndAddressRules() {
        // One character fails (21), as do eleven letters (23) and a comma-joined pair (22), so a
        // lower and an upper length bound both apply.
        assertTrue(RegExUtil.isReceiverName("张三"));
        assertTrue(RegExUtil.isReceiverName("Tom2024"));
        assertFalse(RegExUtil.isReceiverName("张"));
        assertFalse(RegExUtil.isReceiverName("张三,李四"));
        assertFalse(RegExUtil.isReceiverName("abcdefghijk"));
        assertFalse(RegExUtil.isReceiverName(null));

        // Eleven digits starting 13 pass; a second digit of 2, or only ten digits, fails.
        assertTrue(RegExUtil.isMobile("13812345678"));
        assertFalse(RegExUtil.isMobile("12812345678"));
        assertFalse(RegExUtil.isMobile("1381234567"));
        assertFalse(RegExUtil.isMobile(null));

        // Parentheses and an underscore are allowed but '#' (33) is not; three characters are too
        // few and 51 too many.
        assertTrue(RegExUtil.isAddress("广东省深圳市南山区科技园(一期)_2栋"));
        assertFalse(RegExUtil.isAddress("南山区"));
        assertFalse(RegExUtil.isAddress("深圳市南山区#2栋"));
        assertFalse(RegExUtil.isAddress("深".repeat(51)));
    }

    @Test
    void invoiceRules() {
        assertTrue(RegExUtil.isCompanyName("深圳某某科技有限公司"));
        assertTrue(RegExUtil.isCompanyName("Acme Co., Ltd."));
        assertFalse(RegExUtil.isCompanyName("某公司"));
        assertFalse(RegExUtil.isCompanyName("某某公司@深圳"));

        // Eighteen upper-case characters pass; the same code in lower case, or fourteen digits,
        // fails.
        assertTrue(RegExUtil.isNsrCode("91440300MA5ABCDE1X"));
        assertFalse(RegExUtil.isNsrCode("91440300ma5abcde1x"));
        assertFalse(RegExUtil.isNsrCode("12345678901234"));

        assertTrue(RegExUtil.isPhoneOrMobile("13812345678"));
        assertTrue(RegExUtil.isPhoneOrMobile("010-12345678"));
        assertTrue(RegExUtil.isPhoneOrMobile("07551234567-123"));
        assertFalse(RegExUtil.isPhoneOrMobile("12345678"));

        // Nineteen digits pass, nine are too few, and spaces between digit groups are refused.
        assertTrue(RegExUtil.isBankAccount("6222021234567890123"));
        assertFalse(RegExUtil.isBankAccount("123456789"));
        assertFalse(RegExUtil.isBankAccount("6222 0212 3456"));
    }

    @Test
    void moneyAndPhoneDisplay() {
        assertEquals("¥12.50", StringUtil.setSign(new BigDecimal("12.5"), 2, "¥"));
        // 1.005 gives 1.01, so a tie at the last kept place rounds up, not to even (which would
        // give 1.00).
        assertEquals("¥1.01", StringUtil.setSign(new BigDecimal("1.005"), 2, "¥"));
        assertEquals("¥0.00", StringUtil.setSign(null, 2, "¥"));
        // Scientific input prints in plain form, and a null sign adds nothing.
        assertEquals("1200", StringUtil.setSign(new BigDecimal("1.2E3"), 0, null));

        assertEquals("138****5678", StringUtil.mobileNumberPartHide("13812345678"));
        assertEquals("12345", StringUtil.mobileNumberPartHide("12345"));
        assertEquals("", StringUtil.mobileNumberPartHide(null));
    }

    @Test
    void lenientConversions() {
        assertEquals("", ObjectUtil.toString(null));
        assertEquals("x", ObjectUtil.toString(null, "x"));
        assertEquals("12", ObjectUtil.toString(12L));

        assertEquals(0, ObjectUtil.toInt(null));
        assertEquals(0, ObjectUtil.toInt(""));
        assertEquals(3, ObjectUtil.toInt(" 3 "));
        assertEquals(7, ObjectUtil.toInt("abc", 7));

        assertEquals(0L, ObjectUtil.toLong(""));
        // The underscore makes the text unparsable, so the fallback 0 comes back instead of 12.
        assertEquals(0L, ObjectUtil.toLong("1_2"));
        // 12.9 is cut to 12, not rounded to 13.
        assertEquals(12L, ObjectUtil.toLong("12.9"));
        assertEquals(Long.MAX_VALUE, ObjectUtil.toLong(Long.MAX_VALUE));
        assertEquals(5L, ObjectUtil.toLong(null, 5L));

        assertEquals(BigDecimal.ZERO, ObjectUtil.toBigDecimal(null));
        // BigDecimal.equals compares scale, so this shows the trailing zero of 2.50 is kept.
        assertEquals(new BigDecimal("2.50"), ObjectUtil.toBigDecimal("2.50"));
        assertEquals(BigDecimal.ZERO, ObjectUtil.toBigDecimal("", BigDecimal.ZERO));
        assertEquals(BigDecimal.ONE, ObjectUtil.toBigDecimal("x", BigDecimal.ONE));
    }
}
