/*
 * Tests the setup screen. It checks the address and a 4 to 12 digit PIN entered twice, stores the
 * address with a salted, derived PIN hash, and then reopens the kiosk with a reload flag. Every
 * rejected entry shows its reason and stores nothing. When the tablet is already configured, setup
 * shows the current address, Cancel keeps the stored values, and blank PIN fields keep the
 * existing PIN.
 */
package uk.co.gartarix.kiosk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.gartarix.kiosk.Tablet.*;

import android.content.Intent;
import android.util.Base64;
import app.kiosk.PinStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
  @Test public void firstSetupStoresHashedPinAndStartsTheKiosk() {
    ActivityController<KioskActivity> kiosk = launch();
    SetupActivity setup = save(HOME, "0246", "0246");
    assertEquals(HOME, prefs().getString("url", null));
    // No stored value is the PIN itself. The 16-byte salt and the 120,000-round derivation
    // reproduce the stored hash.
    assertFalse(prefs().getAll().containsValue("0246"));
    byte[] salt = Base64.decode(prefs().getString("pinSalt", ""), Base64.NO_WRAP);
    assertEquals(16, salt.length);
    assertArrayEquals(PinStore.deriveKey("0246", salt, 120_000),
        Base64.decode(prefs().getString("pinHash", ""), Base64.NO_WRAP));
    assertTrue(setup.isFinishing());
    Intent reopen = shadowOf(setup).getNextStartedActivity();
    assertEquals(KioskActivity.class.getName(), reopen.getComponent().getClassName());
    // The reload extra makes the running kiosk load the newly saved address through onNewIntent.
    assertTrue(reopen.getBooleanExtra("reload", false));
    kiosk.newIntent(reopen);
    assertEquals(HOME, shadowOf(kiosk.get().webView).getLastLoadedUrl());
  }

  @Test public void mistakesShowTheirReasonAndSaveNothing() {
    // The address is checked before the PIN, and length before digits, so "24a8", four characters
    // long, gets the digits message.
    String[][] cases = {
      {"", "2468", "2468", "Type the tablet's address."},
      {HOME, "", "", "The PIN must be 4 to 12 digits."},
      {HOME, "246", "246", "The PIN must be 4 to 12 digits."},
      {HOME, "2468024680246", "2468024680246", "The PIN must be 4 to 12 digits."},
      {HOME, "24a8", "24a8", "The PIN can only be digits."},
      {HOME, "2468", "2469", "The two PINs don't match."},
    };
    for (String[] c : cases) {
      SetupActivity setup = save(c[0], c[1], c[2]);
      assertEquals(c[3], setup.statusView.getText().toString());
      assertFalse(setup.isFinishing());
    }
    // None of the failed saves wrote anything to preferences.
    assertTrue(prefs().getAll().isEmpty());
  }

  @Test public void setUpTabletChangesAddressAndKeepsPin() {
    configure();
    String hash = prefs().getString("pinHash", null);
    SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
    // An already configured tablet offers blank PIN fields that keep the current PIN, and the
    // address field is filled in.
    assertNotNull(find(setup, "New admin PIN (leave blank to keep the current one)"));
    assertEquals(HOME, setup.addressField.getText().toString());
    setup.addressField.setText("http://localhost:8080/tablet");
    // Cancel finishes without saving the edited address.
    find(setup, "Cancel").performClick();
    assertTrue(setup.isFinishing());
    assertEquals(HOME, prefs().getString("url", null));

    save("http://localhost:8080/tablet", "", "");
    assertEquals("http://localhost:8080/tablet", prefs().getString("url", null));
    assertEquals(hash, prefs().getString("pinHash", null));
    // With blank PIN fields the hash is unchanged, so the old PIN still opens the menu.
    assertEquals("Kiosk admin", shadowOf(enterPin(launch().get(), "2468")).getTitle().toString());
  }
}
