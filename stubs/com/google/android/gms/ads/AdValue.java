// Stand-in for the Google Mobile Ads SDK (an ad service): what an impression earned.
package com.google.android.gms.ads;

public class AdValue {
    private final long valueMicros;
    private final int precisionType;
    private final String currencyCode;

    public AdValue(long valueMicros, int precisionType, String currencyCode) {
        this.valueMicros = valueMicros;
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
