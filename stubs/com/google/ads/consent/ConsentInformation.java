// Stand-in for the Google consent SDK's consent information. No consent server is here: the
// request's location comes from the country of the app's configured locale, and the list of ad
// providers stays empty until something adds to it.
package com.google.ads.consent;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConsentInformation {
    private static final List<String> EEA = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
            "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO");
    private static ConsentInformation instance;

    private final Context context;
    private final List<AdProvider> adProviders = new ArrayList<>();
    /**
     * Starts null here, where the SDK reports UNKNOWN until a status is set.
     */
    private ConsentStatus consentStatus;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ConsentInformation(app);
        }
        return instance;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        return country.isEmpty() || EEA.contains(country);
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public List<AdProvider> getAdProviders() {
        return adProviders;
    }
}
