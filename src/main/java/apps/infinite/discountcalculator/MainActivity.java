/*
 * Runs a one-screen discount calculator. Each input field opens a numeric dialog that writes back
 * into it. The submit button parses both fields into floats, computes the final price and the
 * amount saved, and shows them with two decimals. The last results stay in fields, so the
 * use-answer button can feed the final price back in as the next original price. Alongside this it
 * loads a banner ad and a second ad shown in the exit dialog, and, based on request location,
 * offers either a privacy-policy link or a consent dialog whose choice is stored in shared
 * preferences.
 */
package apps.infinite.discountcalculator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

/**
 * Holds all calculator and ad state in fields; onCreate wires every listener, and the lifecycle
 * overrides pause, resume and destroy both ad views.
 */
public class MainActivity extends AppCompatActivity {

    TextView header, originalprice, discount, finalprice, finalpricenumber, yousave, yousavenumber;
    ImageView clear, submit, useanswer;
    EditText originalpriceinput, discountinput;
    /**
     * The banner in the main layout, loaded in onCreate with a request that carries the stored npa
     * choice.
     */
    private AdView mAdView;
    /**
     * Lives inside nativeAdLayout, which is inflated separately and shown only inside the exit
     * dialog.
     */
    AdView adView;
    private AlertDialog mEuDialog;
    /**
     * Non-personalized-ads flag, read from preferences in onCreate and rewritten by the consent
     * buttons; it only shapes the banner request built in onCreate, so a change made in the
     * consent dialog applies to requests built in a later onCreate.
     */
    boolean mShowNonPersonalizedAdRequests;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    LayoutInflater inflater;
    /**
     * Inflated once without a parent and reused by every exit dialog; a view can have only one
     * parent, so a dialog closed by NO or cancel detaches it before the next one attaches it
     * again.
     */
    View nativeAdLayout;

    /**
     * Results of the last submit, all 0 until the first one; finalValue is also read by the
     * use-answer button.
     */
    float originalValue, discountValue, finalValue, savedValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        header = findViewById(R.id.header);
        // setTextSize takes scaled pixels, so these sizes grow with screen density, e.g. 8 ×
        // density 2.0 gives 16sp for the header.
        header.setTextSize(8*getResources().getDisplayMetrics().density);
        originalprice = findViewById(R.id.original_price);
        originalprice.setTextSize(7*getResources().getDisplayMetrics().density);
        discount = findViewById(R.id.discount);
        discount.setTextSize(7*getResources().getDisplayMetrics().density);
        finalprice = findViewById(R.id.finalprice);
        finalprice.setTextSize(7*getResources().getDisplayMetrics().density);
        finalpricenumber = findViewById(R.id.finalpricenumber);
        finalpricenumber.setTextSize(10*getResources().getDisplayMetrics().density);
        yousave = findViewById(R.id.yousave);
        yousave.setTextSize(7*getResources().getDisplayMetrics().density);
        yousavenumber = findViewById(R.id.yousavenumber);
        yousavenumber.setTextSize(10*getResources().getDisplayMetrics().density);
        clear = findViewById(R.id.clear);
        submit = findViewById(R.id.submit);
        useanswer = findViewById(R.id.useanswer);
        TableRow menurow = findViewById(R.id.menurow);
        ImageView settings = findViewById(R.id.settings);
        //for GDPR
        if (!ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
            settings.setImageResource(R.drawable.privacypolicy);
        } else {
            settings.setImageResource(R.drawable.settings);
        }
        originalpriceinput = findViewById(R.id.originalpriceinput);
        originalpriceinput.setClickable(true);
        // Tapping the field opens a dialog instead of editing in place; the dialog's box is
        // prefilled with the current text and selects it all on focus, so typing replaces the old
        // value.
        originalpriceinput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder opinputbox = new AlertDialog.Builder(MainActivity.this);
                opinputbox.setTitle("NUMBER INPUT");
                opinputbox.setMessage("Input the original price here");
                final EditText opinputeedittext = new EditText(MainActivity.this);
                // setRawInputType asks for a numeric keyboard but does not filter the text, so
                // non-numeric input can still reach the field and is handled by the submit parser.
                opinputeedittext.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                opinputeedittext.setText(originalpriceinput.getText().toString());
                opinputeedittext.setSingleLine(true);
                opinputeedittext.setSelectAllOnFocus(true);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                opinputeedittext.setLayoutParams(lp1);
                opinputbox.setView(opinputeedittext);
                opinputbox.setIcon(R.drawable.logo);
                opinputbox.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Copies the dialog text as it is; parsing happens only on submit.
                        originalpriceinput.setText(opinputeedittext.getText().toString());
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard was opened with SHOW_FORCED, so it is hidden explicitly
                        // here and in the cancel handler.
                        imm.hideSoftInputFromWindow(opinputeedittext.getWindowToken(), 0);
                    }
                });
                opinputbox.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(opinputeedittext.getWindowToken(), 0);
                        dialogInterface.cancel();
                    }
                });
                // Focus and the forced keyboard follow show(), so the keyboard opens over the
                // visible dialog with the edit box ready for typing.
                opinputbox.show();
                opinputeedittext.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        discountinput = findViewById(R.id.discountinput);
        discountinput.setClickable(true);
        // Same dialog flow as the original-price field, writing into the discount field instead.
        discountinput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dinputbox = new AlertDialog.Builder(MainActivity.this);
                dinputbox.setTitle("DISCOUNT PERCENTAGE INPUT");
                dinputbox.setMessage("Input the discount percentage here");
                final EditText dinputedittext = new EditText(MainActivity.this);
                dinputedittext.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                dinputedittext.setText(discountinput.getText().toString());
                dinputedittext.setSingleLine(true);
                dinputedittext.setSelectAllOnFocus(true);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                dinputedittext.setLayoutParams(lp2);
                dinputbox.setView(dinputedittext);
                dinputbox.setIcon(R.drawable.logo);
                dinputbox.setPositiveButton("DONE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        discountinput.setText(dinputedittext.getText().toString());
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dinputedittext.getWindowToken(), 0);
                    }
                });
                dinputbox.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(dinputedittext.getWindowToken(), 0);
                        dialogInterface.cancel();
                    }
                });
                dinputbox.setCancelable(true);
                dinputbox.show();
                dinputedittext.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the two inputs; the shown results and stored values stay until the
                // next submit.
                originalpriceinput.getText().clear();
                discountinput.getText().clear();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String opi = originalpriceinput.getText().toString().trim();
                if (opi.isEmpty()) {
                    // An empty, blank or non-numeric field counts as 0, so an empty discount leaves
                    // the price unchanged.
                    originalValue = 0;
                } else {
                    try {
                        // Float.valueOf accepts forms such as "12.5" or "1e3" and throws on
                        // anything else, which the catch turns into 0.
                        originalValue = Float.valueOf(originalpriceinput.getText().toString());
                    } catch (NumberFormatException e) {
                        originalValue = 0;
                    }
                }
                String di = discountinput.getText().toString().trim();
                if (di.isEmpty()) {
                    discountValue = 0;
                } else {
                    try {
                        discountValue = Float.valueOf(discountinput.getText().toString());
                    } catch (NumberFormatException e) {
                        discountValue = 0;
                    }
                }

                // Final price is the original less the discount percent of it. For example, 200 at
                // 25 gives 200 - 25/100 * 200 = 150, and saved is 200 - 150 = 50. savedValue is
                // taken from the clamped finalValue, so it never exceeds the original, and is then
                // clamped at 0 on its own.
                finalValue = originalValue - discountValue/100 * originalValue;
                // A discount above 100 makes the result negative, e.g. 200 at 150 gives 200 - 300
                // = -100, which becomes 0 and leaves saved at 200.
                if (finalValue < 0) {
                    finalValue = 0;
                }
                savedValue = originalValue - finalValue;
                // A negative discount raises the price, e.g. 200 at -10 gives 220, so saved would
                // be -20 and is shown as 0.
                if (savedValue < 0) {
                    savedValue = 0;
                }
                // %,.2f uses the default locale's grouping and two decimals, e.g. 1234567.5 shows
                // as 1,234,567.50 in an English locale.
                finalpricenumber.setText(String.format("%,.2f", finalValue));
                yousavenumber.setText(String.format("%,.2f", savedValue));
                // Either figure above one million shrinks both number views so long strings fit;
                // otherwise both return to the larger size set in onCreate.
                if (finalValue > 1000000 || savedValue > 1000000) {
                    finalpricenumber.setTextSize(7*getResources().getDisplayMetrics().density);
                    yousavenumber.setTextSize(7*getResources().getDisplayMetrics().density);
                } else {
                    finalpricenumber.setTextSize(10*getResources().getDisplayMetrics().density);
                    yousavenumber.setTextSize(10*getResources().getDisplayMetrics().density);
                }
            }
        });

        useanswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a positive final price is copied back; String.valueOf on a float gives text
                // such as 150.0, which the submit parser reads back unchanged.
                if (finalValue > 0) {
                    originalpriceinput.setText(String.valueOf(finalValue));
                }
            }
        });
        // Preferences are read before the banner request is built below, so the stored consent
        // choice decides the npa extra; the editor is kept for the consent buttons.
        pref = getApplicationContext().getSharedPreferences("NPA", MODE_PRIVATE);
        mShowNonPersonalizedAdRequests = pref.getBoolean("npa?", false);
        editor = pref.edit();

        //for GDPR
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
                    Uri uri = Uri.parse("http://privacy-site.example/privacy-policy-general.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    showMyConsentDialog(false);
                }
            }
        });

        // AdMob reads an "npa" network extra of "1" as a request for non-personalized ads; with no
        // stored opt-out the bundle stays empty.
        Bundle extras = new Bundle();
        if (mShowNonPersonalizedAdRequests) {
            extras.putString("npa", "1");
        }
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        mAdView.loadAd(adRequest);
        inflater = LayoutInflater.from(this);
        // Inflated without a root and its ad requested now, so the ad can be ready by the time the
        // exit dialog shows it.
        nativeAdLayout = inflater.inflate(R.layout.native_ad, null);
        adView = nativeAdLayout.findViewById(R.id.nativeadView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void onBackPressed() {
        // Back press asks for confirmation instead of closing at once, showing the preloaded ad
        // view inside the dialog.
        AlertDialog.Builder msgbox = new AlertDialog.Builder(this);
        msgbox.setMessage("Are you sure you want to quit this application?\n");
        msgbox.setTitle("Exit Confirmation");
        msgbox.setView(nativeAdLayout);
        msgbox.setCancelable(true);
        msgbox.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // YES sends the user to the home screen and finishes this activity.
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory( Intent.CATEGORY_HOME );
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                MainActivity.this.finish();
            }
        });
        // NO dismisses without cancelling, so it needs its own detach, while back or an outside
        // touch is handled by the cancel listener; without either, adding nativeAdLayout to the
        // next dialog would fail because it would still have a parent.
        msgbox.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ((ViewGroup) nativeAdLayout.getParent()).removeView(nativeAdLayout);
            }
        });
        msgbox.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ((ViewGroup) nativeAdLayout.getParent()).removeView(nativeAdLayout);
            }
        });
        msgbox.create().show();
    }

    //for GDPR
    public void showMyConsentDialog(boolean showCancel) {
        // The dialog is not cancelable, so with showCancel false only the yes and no buttons close
        // it; true adds a CLOSE button that leaves the consent status unchanged.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        final View eu_consent_dialog = getLayoutInflater().inflate(R.layout.eu_consent, null);

        alertDialog.setView(eu_consent_dialog)
                .setCancelable(false);
        if (showCancel) {
            alertDialog.setPositiveButton("CLOSE", null);
        }
        // Kept in a field so the button handlers and onDestroy can close it.
        mEuDialog = alertDialog.create();
        mEuDialog.show();

        // Buttons are looked up in the inflated layout and wired after show(); each button records
        // a consent status, stores the matching npa flag with apply() and closes the dialog.
        Button btn_eu_consent_yes = eu_consent_dialog.findViewById(R.id.btn_eu_consent_yes);
        Button btn_eu_consent_no = eu_consent_dialog.findViewById(R.id.btn_eu_consent_no);
        btn_eu_consent_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEuDialog.cancel();
                ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                mShowNonPersonalizedAdRequests = false;
                editor.putBoolean("npa?", mShowNonPersonalizedAdRequests);
                editor.apply();
                Toast.makeText(MainActivity.this, "Thank you!", Toast.LENGTH_SHORT).show();
            }
        });
        btn_eu_consent_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEuDialog.cancel();
                ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                mShowNonPersonalizedAdRequests = true;
                editor.putBoolean("npa?", mShowNonPersonalizedAdRequests);
                editor.apply();
                Toast.makeText(MainActivity.this, "Thank you!", Toast.LENGTH_SHORT).show();
            }
        });

        // The learn-more text opens a second dialog on top of this one.
        TextView tv_eu_learn_more = eu_consent_dialog.findViewById(R.id.tv_eu_learn_more);
        tv_eu_learn_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                euMoreInfoDialog();
            }
        });
    }

    /**
     * Lists privacy links in a scrolling column: first the app's own policy labelled with the app
     * name, then a heading, then one link per ad provider reported by the consent SDK, each
     * pointing at that provider's policy.
     */
    private void euMoreInfoDialog() {
        // Creating alert Dialog with one Button
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        ScrollView sv = new ScrollView(MainActivity.this);
        LinearLayout ll = new LinearLayout(MainActivity.this);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp.
        params.setMargins(40, 20, 40, 20);

        TextView tv_my_privacy_policy = new TextView(MainActivity.this);
        String link = "<a href=http://privacy-site.example/privacy-policy-general.html>" +
                getResources().getString(R.string.app_name) + "</a>";
        tv_my_privacy_policy.setText(Html.fromHtml(link));
        // LinkMovementMethod makes the anchor in the HTML text clickable.
        tv_my_privacy_policy.setMovementMethod(LinkMovementMethod.getInstance());
        ll.addView(tv_my_privacy_policy, params);

        TextView tv_google_partners = new TextView(MainActivity.this);
        tv_google_partners.setText(R.string.google_partners);
        tv_google_partners.setPadding(40, 40, 40, 20);
        ll.addView(tv_google_partners);
        List<AdProvider> adProviders = ConsentInformation.getInstance(MainActivity.this).getAdProviders();
        // An empty provider list leaves only the app link and the heading.
        for (AdProvider adProvider : adProviders) {
            link = "<a href=" + adProvider.getPrivacyPolicyUrlString() + ">" + adProvider.getName() + "</a>";
            TextView tv_adprovider = new TextView(MainActivity.this);
            tv_adprovider.setText(Html.fromHtml(link));
            tv_adprovider.setMovementMethod(LinkMovementMethod.getInstance());
            ll.addView(tv_adprovider, params);
        }

        sv.addView(ll);
        builder.setTitle("PRIVACY POLICY")
                .setView(sv)
                .setPositiveButton("CLOSE", null);

        builder.create().show();
    }

    @Override
    public void onPause() {
        // Ads are paused before super.onPause and resumed after super.onResume; the null checks
        // guard each ad view field.
        if (mAdView != null) {
            mAdView.pause();
        }
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        // Cancels a still-open consent dialog so its window is not left attached to the destroyed
        // activity.
        if (mEuDialog != null && mEuDialog.isShowing()) {
            mEuDialog.cancel();
        }
        super.onDestroy();
    }
}
