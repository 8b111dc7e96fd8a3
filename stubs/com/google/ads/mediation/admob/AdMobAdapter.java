// Stand-in for the Google Mobile Ads SDK's AdMob adapter: the class that AdMob's extras are keyed on.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
