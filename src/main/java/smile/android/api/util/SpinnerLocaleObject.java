package smile.android.api.util;

import java.util.Locale;

/**
 * A country entry for spinners: shows the country's display name and carries its ISO code. The
 * no-argument entry is the blank choice, with an empty code and an empty name.
 */
public class SpinnerLocaleObject {

    private final String countryCode;
    private final String countryName;

    public SpinnerLocaleObject() {
        countryCode = "";
        countryName = "";
    }

    public SpinnerLocaleObject(Locale locale) {
        countryCode = locale.getCountry();
        countryName = locale.getDisplayCountry();
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String toString() {
        return countryName;
    }
}
