/*
 * Pins AppVersions.decide on dotted, prefixed and malformed versions, the HTTPS-only download
 * check and the SHA-256 helpers. It also pins AppKeyHash.of, which must hash the trimmed key the
 * same way and give an empty string for blank or null input.
 */
package com.fenbelix.common;

import static com.fenbelix.common.AppVersions.Kind.FORCE;
import static com.fenbelix.common.AppVersions.Kind.LATEST;
import static com.fenbelix.common.AppVersions.Kind.OPTIONAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** AppVersions 与 AppKeyHash。 */
class VersionAndHashTest {

    @Test
    void decideComparesDottedNumbers() {
        // Versions compare as numbers, not strings, so 1.9 is below 1.10. "v1.0" equals "1.0.0"
        // after padding, and the "-beta" suffix is cut, so it reads as 1.0.1.
        assertEquals(OPTIONAL, AppVersions.decide("1.9", "1.10", "", false));
        assertEquals(LATEST, AppVersions.decide("1.10", "1.9", "", false));
        assertEquals(LATEST, AppVersions.decide("1.0.0", "v1.0", "", false));
        assertEquals(OPTIONAL, AppVersions.decide("1.0.0", "v1.0.1-beta", "", false));
    }

    @Test
    void decideForcesBelowMinOrWithFlag() {
        assertEquals(FORCE, AppVersions.decide("1.0.0", "1.2.0", "1.1", false));
        assertEquals(OPTIONAL, AppVersions.decide("1.1.0", "1.2.0", "1.1", false));
        assertEquals(FORCE, AppVersions.decide("1.0.0", "1.2.0", "", true));
        // Being at the latest version wins over both the force flag and a higher minimum.
        assertEquals(LATEST, AppVersions.decide("1.2.0", "1.2.0", "1.3", true));
    }

    @Test
    void decideNeverThrowsOnBadInput() {
        // An empty or non-numeric latest always gives LATEST, even with the force flag. An
        // unparsable minimum such as "x.y" leaves a plain optional update.
        assertEquals(LATEST, AppVersions.decide("1.0", "", "", true));
        assertEquals(LATEST, AppVersions.decide("1.0", "abc", null, false));
        assertEquals(LATEST, AppVersions.decide(null, null, null, false));
        assertEquals(OPTIONAL, AppVersions.decide("1.0", "1.1", "x.y", false));
    }

    @Test
    void downloadsOnlyOverHttps() {
        assertTrue(AppVersions.allowedDownloadUrl(" HTTPS://dl.example.com/a.exe "));
        assertFalse(AppVersions.allowedDownloadUrl("http://dl.example.com/a.exe"));
        // The space makes URI.create throw, so the URL is refused although it starts with https.
        assertFalse(AppVersions.allowedDownloadUrl("https://dl.example.com/a b.exe"));
        assertFalse(AppVersions.allowedDownloadUrl(null));
    }

    @Test
    void sha256MatchIsStrictOnBlank() {
        String h = AppVersions.sha256Hex("abc".getBytes());
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", h);
        // Case and surrounding spaces on the expected side are ignored, but a blank expected value
        // never matches.
        assertTrue(AppVersions.sha256Match(" " + h.toUpperCase() + " ", h));
        assertFalse(AppVersions.sha256Match(" ", h));
        assertFalse(AppVersions.sha256Match(h, AppVersions.sha256Hex("abd".getBytes())));
    }

    @Test
    void appKeyHashTrimsAndBlankIsEmpty() {
        assertEquals(AppVersions.sha256Hex("abc".getBytes()), AppKeyHash.of("  abc\n"));
        assertEquals("", AppKeyHash.of("   "));
        assertEquals("", AppKeyHash.of(null));
    }
}
