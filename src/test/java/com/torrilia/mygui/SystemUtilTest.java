/*
 * Checks the string and network helpers of SystemUtil: that urlNormalise yields a base ending in
 * one slash, that urlCompare ignores only differences which do not change the page, that
 * isLocalAddress accepts only IP literals inside a local interface's subnet, and that
 * base64UrlEncode produces unpadded, unwrapped URL-safe text of the UTF-8 bytes.
 */
package com.torrilia.mygui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilTest {

    @Test
    public void urlNormaliseGivesABaseToAppendTo() {
        // A slash is added when missing, so appending a relative path gives one separator.
        assertEquals("http://h:18080/box/b1/cast/getapp", SystemUtil.urlNormalise("http://h:18080/box/b1") + "cast/getapp");
        // Surrounding spaces are trimmed and an existing trailing slash is not doubled.
        assertEquals("http://h:18080/box/b1/", SystemUtil.urlNormalise(" http://h:18080/box/b1/ "));
    }

    @Test
    public void urlCompareTellsTheSamePage() {
        // Host case, the default port 80, a trailing slash and a fragment are ignored.
        assertTrue(SystemUtil.urlCompare("http://Host:80/app/a/main/", "http://host/app/a/main#top"));
        assertFalse(SystemUtil.urlCompare("http://host/app/a/main", "http://host/app/a/new"));
        // Different query strings mean different pages.
        assertFalse(SystemUtil.urlCompare("http://host/app/a/main?query_id=1", "http://host/app/a/main?query_id=2"));
        // An explicit 8080 differs from the default port 80.
        assertFalse(SystemUtil.urlCompare("http://host:8080/main", "http://host/main"));
        // A null URL compares as false.
        assertFalse(SystemUtil.urlCompare(null, "http://host/main"));
    }

    @Test
    public void isLocalAddressWhenInTheSubnetOfAnInterface() {
        // The loopback interface is 127.0.0.0/8: any address in it is on this machine's network.
        assertTrue(SystemUtil.isLocalAddress("127.0.0.1"));
        assertTrue(SystemUtil.isLocalAddress("127.1.2.3"));
        // A documentation address (TEST-NET-3) is on no interface of this machine.
        assertFalse(SystemUtil.isLocalAddress("203.0.113.7"));
        // A host name gives false, as do the invalid octet 300, an empty string and null.
        assertFalse(SystemUtil.isLocalAddress("homecast-b1.local"));
        assertFalse(SystemUtil.isLocalAddress("300.0.0.1"));
        assertFalse(SystemUtil.isLocalAddress(""));
        assertFalse(SystemUtil.isLocalAddress(null));
    }

    @Test
    public void base64UrlEncodeIsUrlSafeWithoutPadding() {
        // The expected text holds "-", the URL-safe alphabet's character in place of "+".
        assertEquals("Pz8-", SystemUtil.base64UrlEncode("??>"));
        // "é" is 2 UTF-8 bytes; 2 bytes encode to 3 characters plus one "=", which is dropped.
        assertEquals("w6k", SystemUtil.base64UrlEncode("é"));
        // Long enough that an encoder wrapping lines would insert a newline.
        String szText = "homecast://7d3c1f2e-5a4b-4c6d-9e8f-0a1b2c3d4e5f?name=Salon&url=http://x/" + "y".repeat(80);
        String szCode = SystemUtil.base64UrlEncode(szText);
        assertFalse(szCode.contains("\n") || szCode.contains("=") || szCode.contains("+") || szCode.contains("/"));
        // The JDK's URL decoder returns the original UTF-8 bytes.
        assertArrayEquals(szText.getBytes(StandardCharsets.UTF_8), Base64.getUrlDecoder().decode(szCode));
    }
}
