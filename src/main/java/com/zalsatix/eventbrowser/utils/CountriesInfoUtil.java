package com.zalsatix.eventbrowser.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalsatix.model.jsonobjects.CountryInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the list of countries with their calling codes, keyed by alpha-2 code. The list is
 * built once from libphonenumber's region data and cached; results are delivered on the main
 * thread.
 */
public class CountriesInfoUtil {

    private static final String TAG = "CountriesInfoUtil";
    private static CountriesInfoUtil instance;
    private Map<String, CountryInfo> countries;
    private final Handler mainHandler;

    private CountriesInfoUtil() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the shared instance.
     */
    public static synchronized CountriesInfoUtil getInstance(Context context) {
        if (instance == null) {
            instance = new CountriesInfoUtil();
        }
        return instance;
    }

    /**
     * Told the countries, keyed by alpha-2 code, once they are ready.
     */
    public interface OnCountryInfoReturned {
        void onResultReady(Map<String, CountryInfo> countries);
    }

    /**
     * Posts the country map to the callback on the main thread.
     */
    public void getCountryInfo(final OnCountryInfoReturned callback) {
        final Map<String, CountryInfo> result = getCountries();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResultReady(result);
            }
        });
    }

    private synchronized Map<String, CountryInfo> getCountries() {
        if (countries == null) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Map<String, CountryInfo> map = new HashMap<>();
            for (String region : util.getSupportedRegions()) {
                int code = util.getCountryCodeForRegion(region);
                map.put(region, new CountryInfo(region, String.valueOf(code)));
            }
            countries = Collections.unmodifiableMap(map);
        }
        return countries;
    }
}
