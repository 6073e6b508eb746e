/*
 * Builds the first-run and admin settings screen in code: a title, a lockdown status line, the
 * address field prefilled from the stored "url", two PIN fields, an empty status line and the
 * buttons. Whether the tablet was set up before is decided once, from a stored "pinHash". That
 * flag changes the PIN label, is passed to SaveClickListener and decides whether Cancel appears.
 * The window is secure and kept on, pinning starts again on each resume, and Back only works once
 * the settings count as configured.
 */
package uk.co.gartarix.kiosk;

import app.kiosk.CancelClickListener;
import app.kiosk.KioskPolicy;
import app.kiosk.PinStore;
import app.kiosk.SaveClickListener;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * First-run setup and admin settings: the tablet address and the admin PIN.
 */
public class SetupActivity extends Activity {
  public EditText addressField;
  public EditText pinField;
  public EditText pinConfirmField;
  public TextView statusView;

  public PinStore settings;

  @Override
  public final void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // FLAG_SECURE keeps the address and PIN entry out of screenshots and the task switcher.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    settings = new PinStore(this);
    // A stored PIN hash means the tablet has been set up before.
    boolean alreadySetUp = ((SharedPreferences) settings.store).contains("pinHash");

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // Converts 28dp by hand using the display density, so density 2.0 gives 56 px of padding on
    // every side.
    int pad = Math.round(28 * getResources().getDisplayMetrics().density);
    root.setPadding(pad, pad, pad, pad);
    root.setGravity(Gravity.CENTER_HORIZONTAL);

    TextView title = label("Pistekeeper Kiosk", 30, 0xFFF3F5F7);
    root.addView(title);

    // Both the text and the colour follow isDeviceOwner: green when lockdown is on, amber when it
    // is off.
    TextView lockdownStatus = label(
        KioskPolicy.isDeviceOwner(this)
            ? "Full lockdown is on."
            : "Full lockdown is off: see the set-up guide to switch it on.",
        15,
        KioskPolicy.isDeviceOwner(this) ? 0xFF7BD88F : 0xFFFFC266);
    root.addView(lockdownStatus);

    root.addView(label("Tablet address", 18, 0xFFC4CCD6));
    TextView help = label("From the club app: Set up the pistes \u2192 Screens. "
        + "For example http://192.168.1.50:8080/tablet or https://pistekeeper.example/c/yourclub/tablet", 14,
        0xFF9AA4B2);
    root.addView(help);

    // VISIBLE_PASSWORD with NO_SUGGESTIONS stops the keyboard from suggesting or autocorrecting
    // the address, while the text stays readable.
    addressField = inputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, "https://");
    // Prefilled with the stored address, which falls back to the default value when none has been
    // saved.
    addressField.setText(((SharedPreferences) settings.store).getString("url", ""));
    root.addView(addressField);

    root.addView(label(alreadySetUp ? "New admin PIN (leave blank to keep the current one)"
        : "Admin PIN (4 to 12 digits)", 18, 0xFFC4CCD6));
    root.addView(label("Needed to change these settings or unlock the tablet. Keep it for the club committee.", 14,
        0xFF9AA4B2));
    // Number-password input shows a numeric keypad and masks the digits.
    pinField = inputField(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "PIN");
    pinConfirmField = inputField(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, "PIN again");
    root.addView(pinField);
    root.addView(pinConfirmField);

    statusView = label("", 15, 0xFFFF8A80);
    root.addView(statusView);

    Button save = new Button(this);
    save.setText("Save and start");
    // The same alreadySetUp flag that chose the PIN label is passed to the save listener.
    save.setOnClickListener(new SaveClickListener(this, alreadySetUp));
    root.addView(save);

    // Cancel appears only after first setup; on first run, saving is the only way out.
    if (alreadySetUp) {
      Button cancel = new Button(this);
      cancel.setText("Cancel");
      cancel.setOnClickListener(new CancelClickListener(this));
      root.addView(cancel);
    }

    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(0xFF0E1116);
    // fillViewport stretches the form to at least the screen height, and the ScrollView lets it
    // scroll when it is taller.
    scroll.setFillViewport(true);
    scroll.addView(root);
    setContentView(scroll);
  }

  public final EditText inputField(int inputType, String hint) {
    EditText field = new EditText(this);
    field.setInputType(inputType);
    field.setHint(hint);
    field.setSingleLine(true);
    field.setTextColor(0xFFFFFFFF);
    field.setHintTextColor(0xFF6B7482);
    field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    // Keep these fields out of autofill.
    field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    return field;
  }

  public final TextView label(String text, int sizeSp, int color) {
    TextView label = new TextView(this);
    label.setText(text);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
    label.setTextColor(color);
    // Each label gets 10dp above and 4dp below, which is 20 px and 8 px at density 2.0.
    int topPad = Math.round(10 * getResources().getDisplayMetrics().density);
    int bottomPad = Math.round(4 * getResources().getDisplayMetrics().density);
    label.setPadding(0, topPad, 0, bottomPad);
    return label;
  }

  @Override
  public final void onBackPressed() {
    // Only allow leaving once the tablet is set up.
    if (settings.isConfigured()) super.onBackPressed();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Pinning starts again on every resume, the same as on the kiosk screen.
    KioskPolicy.startPinning(this);
  }
}
