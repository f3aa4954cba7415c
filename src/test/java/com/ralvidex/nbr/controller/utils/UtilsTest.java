package com.ralvidex.nbr.controller.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void durationsArePaddedAndHoursAreNotWrapped() {
        assertEquals("00:00:00", TimeUtils.prettyDuration(999));
        assertEquals("01:01:01", TimeUtils.getDuration(1000, 1000 + 3_661_000));
        assertEquals("100:00:05", TimeUtils.prettyDuration(100L * 3_600_000 + 5_000));
    }

    @Test
    void extendedSavepointSplitsAtTheLastSeparator() {
        String extended = StringUtils.buildExtendedSavepoint("snap~1", "unique");
        assertEquals("snap~1~unique", extended);
        assertEquals("snap~1", StringUtils.extractSavepointId(extended));
        assertEquals("unique", StringUtils.extractUniqueId(extended));
        assertEquals("plain", StringUtils.extractSavepointId("plain"));
        assertNull(StringUtils.extractUniqueId("plain"));
        assertNull(StringUtils.extractUniqueId("~leading"));
    }

    @Test
    void pathSanitizingReplacesMaskedCommasAndBlanks() {
        assertEquals("a-b-c-d-e", StringUtils.sanitizeForPath("a/b,c d\te", new char[] { '/' }).toString());
        assertEquals("it'\\''s", StringUtils.escapeSingleQuote("it's"));
        assertEquals("ab", StringUtils.toStringInline("a\r\nb"));
        assertEquals("", StringUtils.toStringInline(null));
    }

    @Test
    void onlyGloballyRoutableAddressesArePublic() {
        assertTrue(PublicIpUtils.isPublicIp("8.8.8.8"));
        assertTrue(PublicIpUtils.isPublicIp(" 2a00:1450::1 "));
        assertFalse(PublicIpUtils.isPublicIp("10.1.2.3"));
        assertFalse(PublicIpUtils.isPublicIp("127.0.0.1"));
        assertFalse(PublicIpUtils.isPublicIp("100.64.0.1"));
        assertFalse(PublicIpUtils.isPublicIp("198.19.255.1"));
        assertFalse(PublicIpUtils.isPublicIp("203.0.113.9"));
        assertFalse(PublicIpUtils.isPublicIp("240.0.0.1"));
        assertFalse(PublicIpUtils.isPublicIp("fd00::1"));
        assertFalse(PublicIpUtils.isPublicIp("2001:db8::1"));
        assertFalse(PublicIpUtils.isPublicIp(""));
    }

    @Test
    void addressesMatchByTextOrByValue() {
        assertTrue(PublicIpUtils.isSameAddress(" Host-A ", "host-a"));
        assertTrue(PublicIpUtils.isSameAddress("::1", "0:0:0:0:0:0:0:1"));
        assertFalse(PublicIpUtils.isSameAddress("127.0.0.1", "::1"));
        assertFalse(PublicIpUtils.isSameAddress(" ", " "));
    }
}
