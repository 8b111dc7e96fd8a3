/*
 * Robolectric tests that drive MainActivity the way a user would: tapping a price or discount
 * field opens an input dialog, text is typed there and DONE or CANCEL pressed, then the buttons
 * compute, clear or reuse results. After each click the helpers idle the main looper, so that
 * dialogs, dismissals and keyboard changes posted by listeners have run before anything is read.
 * Consent and region come from the ConsentInformation singleton, which is shared by every activity
 * with the same application context. A de-rDE qualifier gives a country on its EEA list, while a
 * test without a qualifier is treated as outside it.
 */
package apps.infinite.discountcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are
     * inflated and on screen when a test begins.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog latest() {
        // Idling first lets a dialog shown by posted work exist before it is fetched; if no new
        // dialog appeared, the previous one is returned instead.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // AlertDialog has no getter for its title, so the title view is found by its id.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    /** The dialog's input field, which has the focus. */
    private static EditText input(AlertDialog dialog) {
        // If nothing in the dialog has focus this gives null, and callers then fail with a
        // NullPointerException.
        return (EditText) dialog.getCurrentFocus();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into a field's input dialog, as a person would, and presses DONE or CANCEL. */
    private static void enter(EditText field, String text, int button) {
        // The field is tapped, never typed into: its text changes only through the dialog, where
        // BUTTON_POSITIVE is DONE and BUTTON_NEGATIVE is CANCEL.
        click(field);
        AlertDialog dialog = latest();
        input(dialog).setText(text);
        click(dialog.getButton(button));
    }

    private static void calculate(MainActivity a, String price, String percent) {
        enter(a.originalpriceinput, price, AlertDialog.BUTTON_POSITIVE);
        enter(a.discountinput, percent, AlertDialog.BUTTON_POSITIVE);
        click(a.submit);
    }

    private static String results(MainActivity a) {
        // Joined with one space, so 200 at 25% reads "150.00 50.00".
        return a.finalpricenumber.getText() + " " + a.yousavenumber.getText();
    }

    /** The texts of a view tree, in order, joined by '|'. */
    private static String texts(View view) {
        // TextView is checked first, so EditTexts and Buttons give their own text and are not
        // searched further; an empty field adds a bare "|". Image and ad views add nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static int imageOf(View image) {
        // This is the resource id the drawable was loaded from, so it can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static Bundle bannerExtras(MainActivity a) {
        // This needs a loaded request with AdMob extras: with no loadAd, lastRequest is null and
        // the call throws, and with no AdMob extras the stub gives a null bundle.
        return ((AdView) a.findViewById(R.id.adView)).lastRequest.getNetworkExtrasBundle(AdMobAdapter.class);
    }

    private static void back(MainActivity a) {
        // Both events are sent because Activity tracks the back key on key down and acts on it
        // only at key up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Launch.
    @Test
    @Config(qualifiers = "xhdpi")
    public void launchShowsCalculatorScreenWithDensityScaledText() {
        MainActivity a = launch();
        // The two empty inputs leave empty entries between bars, and both results start as "0.00".
        assertEquals("Discount Calculator|Original price||Discount %||Final price|0.00|You save|0.00|",
                texts(a.findViewById(android.R.id.content)));
        // At xhdpi (density 2) these pixel sizes are twice their scaled sizes: 16 and 20 at font
        // scale 1.
        assertEquals(32f, a.header.getTextSize(), 0.01);
        assertEquals(40f, a.finalpricenumber.getTextSize(), 0.01);
        assertEquals(R.drawable.privacypolicy, imageOf(a.findViewById(R.id.settings)));
        assertTrue(a.findViewById(R.id.adView) instanceof AdView);
    }

    // Original price input.
    @Test
    public void originalPriceDialogOpensWithValueAndDoneWritesBack() {
        MainActivity a = launch();
        // Entering 80 first shows that reopening the dialog fills it with the field's current
        // value.
        enter(a.originalpriceinput, "80", AlertDialog.BUTTON_POSITIVE);
        click(a.originalpriceinput);
        AlertDialog dialog = latest();
        assertEquals("NUMBER INPUT", title(dialog));
        assertEquals(R.drawable.logo, imageOf(dialog.findViewById(android.R.id.icon)));
        assertEquals("80", input(dialog).getText().toString());
        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        // The soft keyboard is up while the dialog is open, and the last assertion shows DONE
        // hides it.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        input(dialog).setText("120");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("120", a.originalpriceinput.getText().toString());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    // Discount input.
    @Test
    public void discountDialogOpensWithValueAndDoneWritesBack() {
        MainActivity a = launch();
        enter(a.discountinput, "25", AlertDialog.BUTTON_POSITIVE);
        assertEquals("25", a.discountinput.getText().toString());
        click(a.discountinput);
        assertEquals("DISCOUNT PERCENTAGE INPUT", title(latest()));
        assertEquals("25", input(latest()).getText().toString());
    }

    @Test
    public void cancelLeavesFieldsAsTheyWere() {
        MainActivity a = launch();
        enter(a.originalpriceinput, "80", AlertDialog.BUTTON_POSITIVE);
        // Typing 5 and cancelling leaves the 80 that was entered before.
        enter(a.originalpriceinput, "5", AlertDialog.BUTTON_NEGATIVE);
        enter(a.discountinput, "5", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("80", a.originalpriceinput.getText().toString());
        assertEquals("", a.discountinput.getText().toString());
        assertFalse(shadowOf(a.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    // Calculate.
    @Test
    public void submitShowsFinalAndSavedPrice() {
        MainActivity a = launch();
        calculate(a, "200", "25");
        // 25% of 200 saves 50, leaving 150, and both are shown with two decimals.
        assertEquals("150.00 50.00", results(a));
    }

    @Test
    public void emptyBlankOrNonNumericFieldCountsAsZero() {
        MainActivity a = launch();
        // A blank discount counts as 0, so the full 100 remains. Next, "-" and "." are neither of
        // them numbers and both count as 0. Last, a blank price gives 0 whatever the discount.
        calculate(a, "100", " ");
        assertEquals("100.00 0.00", results(a));
        calculate(a, "-", ".");
        assertEquals("0.00 0.00", results(a));
        calculate(a, " ", "50");
        assertEquals("0.00 0.00", results(a));
    }

    @Test
    public void resultsAreClampedAtZeroEachOnItsOwn() {
        MainActivity a = launch();
        // At 150% the final price would be -100 but shows 0.00, and savings show 200.00, not
        // 300.00. At -10% the final price rises to 220.00, while the negative saving of -20 shows
        // 0.00.
        calculate(a, "200", "150");
        assertEquals("0.00 200.00", results(a));
        calculate(a, "200", "-10");
        assertEquals("220.00 0.00", results(a));
    }

    @Test
    public void resultsAboveAMillionShrinkAndSmallOnesRestoreSize() {
        MainActivity a = launch();
        // 10% of 3,000,000 saves 300,000 and leaves 2,700,000, with grouping commas in both
        // results.
        calculate(a, "3000000", "10");
        assertEquals("2,700,000.00 300,000.00", results(a));
        assertEquals(7f, a.finalpricenumber.getTextSize(), 0.01);
        assertEquals(7f, a.yousavenumber.getTextSize(), 0.01);
        // The second, smaller result puts both sizes back to 10 rather than keeping the shrunken
        // 7.
        calculate(a, "200", "25");
        assertEquals(10f, a.finalpricenumber.getTextSize(), 0.01);
        assertEquals(10f, a.yousavenumber.getTextSize(), 0.01);
    }

    // Clear.
    @Test
    public void clearEmptiesInputsAndKeepsResults() {
        MainActivity a = launch();
        calculate(a, "200", "25");
        // Clear empties only the inputs, and the last results stay on screen.
        click(a.clear);
        assertEquals("", a.originalpriceinput.getText().toString());
        assertEquals("", a.discountinput.getText().toString());
        assertEquals("150.00 50.00", results(a));
    }

    // Use answer.
    @Test
    public void useAnswerCopiesFinalPriceForAnotherDiscount() {
        MainActivity a = launch();
        calculate(a, "200", "25");
        // The final 150 becomes the original price while 25% stays, so a second submit saves 37.50
        // and leaves 112.50.
        click(a.useanswer);
        click(a.submit);
        assertEquals("112.50 37.50", results(a));
    }

    @Test
    public void useAnswerDoesNothingWhenFinalPriceIsZero() {
        MainActivity a = launch();
        // At 100% the final price is zero, so use answer leaves the price field at "200".
        calculate(a, "200", "100");
        click(a.useanswer);
        assertEquals("200", a.originalpriceinput.getText().toString());
    }

    // Privacy / settings button.
    @Test
    public void privacyButtonOutsideEeaOpensPrivacyPolicy() {
        MainActivity a = launch();
        // Outside the EEA the button shows the privacy-policy icon and opens the general policy
        // page in a VIEW intent.
        click(a.findViewById(R.id.settings));
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://privacy-site.example/privacy-policy-general.html", intent.getDataString());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void settingsButtonInEeaOpensConsentDialog() {
        MainActivity a = launch();
        // In the EEA the same button shows the settings icon and opens the consent dialog, not a
        // page.
        assertEquals(R.drawable.settings, imageOf(a.findViewById(R.id.settings)));
        click(a.findViewById(R.id.settings));
        assertTrue(latest().findViewById(R.id.btn_eu_consent_yes) != null);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // Consent dialog.
    @Test
    public void consentYesStoresPersonalizedAndThanks() {
        MainActivity a = launch();
        // Called directly, so the dialog shows whatever the region.
        a.showMyConsentDialog(false);
        AlertDialog dialog = latest();
        click(dialog.findViewById(R.id.btn_eu_consent_yes));
        assertFalse(dialog.isShowing());
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(a).getConsentStatus());
        // The default of true makes this fail if the "npa?" key was never written, not only if it
        // is true.
        assertFalse(a.getSharedPreferences("NPA", MainActivity.MODE_PRIVATE).getBoolean("npa?", true));
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consentDialogWithCancelHasClose() {
        MainActivity a = launch();
        a.showMyConsentDialog(true);
        Button close = latest().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals("CLOSE", close.getText().toString());
    }

    @Test
    public void learnMoreListsOwnLinkPartnersAndEachProvider() {
        MainActivity a = launch();
        // Providers added to the singleton before the dialog opens are what the learn-more list
        // shows, in the order added.
        ConsentInformation.getInstance(a).getAdProviders().add(new AdProvider("Ad One", "http://one.example"));
        ConsentInformation.getInstance(a).getAdProviders().add(new AdProvider("Ad Two", "http://two.example"));
        a.showMyConsentDialog(false);
        click(latest().findViewById(R.id.tv_eu_learn_more));
        AlertDialog dialog = latest();
        assertEquals("PRIVACY POLICY", title(dialog));
        assertEquals("Discount Calculator|Our ad partners and their privacy policies:|Ad One|Ad Two|",
                texts(dialog.findViewById(R.id.custom)));
    }

    @Test
    public void destroyClosesOpenConsentDialog() {
        // The controller is kept so that destroy can be driven while the dialog is still open.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().showMyConsentDialog(false);
        AlertDialog dialog = latest();
        controller.destroy();
        assertFalse(dialog.isShowing());
    }

    // Ads.
    @Test
    @Config(qualifiers = "de-rDE")
    public void consentChoiceSetsNpaExtraOfNextBannerRequest() {
        MainActivity a = launch();
        // The first banner's AdMob extras have no "npa" key.
        assertNull(bannerExtras(a).getString("npa"));
        click(a.findViewById(R.id.settings));
        click(latest().findViewById(R.id.btn_eu_consent_no));
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(a).getConsentStatus());
        // The choice shows up in the banner request of a new launch; the banner already loaded is
        // not checked.
        assertEquals("1", bannerExtras(launch()).getString("npa"));
        click(a.findViewById(R.id.settings));
        click(latest().findViewById(R.id.btn_eu_consent_yes));
        assertNull(bannerExtras(launch()).getString("npa"));
    }

    @Test
    public void lifecycleReachesBothAdViews() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AdView banner = controller.get().findViewById(R.id.adView);
        // The adView field is a second ad, not the layout banner, and setup has already loaded a
        // request into it.
        AdView exitAd = controller.get().adView;
        assertTrue(exitAd.lastRequest != null);
        controller.pause();
        assertTrue(banner.paused && exitAd.paused);
        controller.resume();
        assertFalse(banner.paused || exitAd.paused);
        // Robolectric needs pause and stop before destroy, in lifecycle order.
        controller.pause().stop().destroy();
        assertTrue(banner.destroyed && exitAd.destroyed);
    }

    // Exit.
    @Test
    public void backThenYesGoesHomeAndFinishes() {
        MainActivity a = launch();
        back(a);
        AlertDialog dialog = latest();
        assertEquals("Exit Confirmation", title(dialog));
        // The exit dialog holds nativeAdLayout while it is shown.
        assertTrue(a.nativeAdLayout.getParent() != null);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(a.isFinishing());
    }

    @Test
    public void noOrCancelDetachesAdSoBackShowsDialogAgain() {
        MainActivity a = launch();
        back(a);
        click(latest().getButton(AlertDialog.BUTTON_NEGATIVE));
        // A view that still has a parent cannot be added to another, so each way out of the dialog
        // must free the layout before back can show the dialog again.
        assertNull(a.nativeAdLayout.getParent());
        back(a);
        AlertDialog dialog = latest();
        assertTrue(dialog.isShowing());
        // Cancelling, as with a tap outside the dialog, is checked separately from the No button.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.nativeAdLayout.getParent());
        back(a);
        assertTrue(latest().isShowing());
    }
}
