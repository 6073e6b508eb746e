/*
 * Tests KioskPolicy's URL rules. validateUrl returns null for an acceptable address, or else a
 * reason the user can read. isSameOrigin matches scheme, host without regard to case, and port
 * with defaults filled in, and it rejects a URL that carries user info.
 */
package uk.co.gartarix.kiosk;

import static org.junit.Assert.*;

import android.net.Uri;
import app.kiosk.KioskPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KioskPolicyTest {
  @Test public void validateUrlGivesEachReason() {
    assertEquals("Type the tablet's address.", KioskPolicy.validateUrl("  "));
    assertEquals("The address must start with https:// (or http:// for a club server).",
        KioskPolicy.validateUrl("ftp://club.example/"));
    assertEquals("That address has no website name in it.", KioskPolicy.validateUrl("https:club.example"));
    assertEquals("The address can't contain a user name or password.",
        KioskPolicy.validateUrl("https://admin:pw@club.example/"));
    String plainHttp = "Plain http:// is only allowed for a club server on the club's own network."
        + " Use https:// for a website.";
    for (String refused : new String[] {"http://club.example/", "http://172.32.0.1/", "http://10.0.0.1.5/"}) {
      assertEquals(refused, plainHttp, KioskPolicy.validateUrl(refused));
    }
  }

  @Test public void validateUrlPassesHttpsAndLocalHttp() {
    // Plain http is accepted for local name suffixes, localhost, and the private and link-local
    // IPv4 ranges, with or without a port.
    for (String ok : new String[] {"https://club.example/tablet", "http://pistes.local:8080/t",
        "http://club.lan/", "http://club.home.arpa/", "http://club.internal/", "http://localhost:8080/tablet",
        "http://10.1.2.3/", "http://172.16.0.1/", "http://172.31.255.255/", "http://192.168.4.2:8080/",
        "http://169.254.1.1/"}) {
      assertNull(ok, KioskPolicy.validateUrl(ok));
    }
  }

  @Test public void sameOriginComparesSchemeHostAndPort() {
    Uri home = Uri.parse("https://club.example/tablet");
    assertTrue(KioskPolicy.isSameOrigin(home, Uri.parse("https://CLUB.example:443/other")));
    assertFalse(KioskPolicy.isSameOrigin(home, Uri.parse("http://club.example/tablet")));
    assertFalse(KioskPolicy.isSameOrigin(home, Uri.parse("https://club.example:8443/tablet")));
    assertFalse(KioskPolicy.isSameOrigin(home, Uri.parse("https://other.example/tablet")));
    assertFalse(KioskPolicy.isSameOrigin(home, Uri.parse("https://user@club.example/tablet")));
    // An explicit port 80 equals the default for http, just as 443 does for https.
    assertTrue(KioskPolicy.isSameOrigin(Uri.parse("http://localhost/"), Uri.parse("http://localhost:80/x")));
  }
}
