// Stand-in for country-picker-android (com.mukesh.countrypicker): a small working replacement.
// Told which country the user picked from CountryPicker.
package com.mukesh.countrypicker.interfaces;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
