// Stand-in for country-picker-android (com.mukesh.countrypicker): a small working replacement.
// A dialog listing every country java.util.Locale knows and libphonenumber has a dial code for,
// sorted by name and filtered by a search box as the user types. Every country shows the one
// placeholder flag, R.drawable.flag_us.
package com.mukesh.countrypicker.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mukesh.countrypicker.interfaces.CountryPickerListener;
import com.mukesh.countrypicker.models.Country;
import com.solmetor.socialcam.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {

    private static final String ARG_TITLE = "dialogTitle";

    private CountryPickerListener listener;
    private final List<Country> countries = allCountries();
    private final List<Country> shownCountries = new ArrayList<>(countries);

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    /**
     * The country of the SIM, else of the mobile network, else of the default locale. When none
     * of them is in the list, the first country of the list.
     */
    public Country getUserCountryInfo(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = null;
        if (telephonyManager != null) {
            code = telephonyManager.getSimCountryIso();
            if (TextUtils.isEmpty(code)) {
                code = telephonyManager.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        for (Country country : countries) {
            if (country.getCode().equalsIgnoreCase(code)) {
                return country;
            }
        }
        return countries.get(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        getDialog().setTitle(getArguments().getString(ARG_TITLE));
        int padding = dp(context, 16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding / 2, padding, 0);

        EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint("Search");
        root.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(context);
        final CountryAdapter adapter = new CountryAdapter();
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    Country country = shownCountries.get(position);
                    listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(),
                            country.getFlag());
                }
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
                adapter.notifyDataSetChanged();
            }
        });
        return root;
    }

    /** Keeps the countries whose name contains the query, ignoring case. */
    private void filter(String query) {
        String lowerQuery = query.trim().toLowerCase(Locale.getDefault());
        shownCountries.clear();
        for (Country country : countries) {
            if (country.getName().toLowerCase(Locale.getDefault()).contains(lowerQuery)) {
                shownCountries.add(country);
            }
        }
    }

    private static List<Country> allCountries() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            int dialCode = phoneNumberUtil.getCountryCodeForRegion(code);
            if (dialCode == 0) {
                // libphonenumber has no numbering plan for this region
                continue;
            }
            String name = new Locale("", code).getDisplayCountry();
            // Every country gets this same drawable, unlike the library, which shows each
            // country's own flag.
            countries.add(new Country(code, name, "+" + dialCode, R.drawable.flag_us));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country first, Country second) {
                return collator.compare(first.getName(), second.getName());
            }
        });
        return countries;
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    private class CountryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shownCountries.size();
        }

        @Override
        public Country getItem(int position) {
            return shownCountries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) convertView;
            if (row == null) {
                Context context = parent.getContext();
                row = new TextView(context);
                int padding = dp(context, 12);
                row.setPadding(0, padding, 0, padding);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setCompoundDrawablePadding(padding);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            Country country = getItem(position);
            row.setText(country.getName() + " (" + country.getDialCode() + ")");
            // The flag is drawn at 32x24 dp whatever the size of its drawable.
            Drawable flag = ContextCompat.getDrawable(row.getContext(), country.getFlag());
            flag.setBounds(0, 0, dp(row.getContext(), 32), dp(row.getContext(), 24));
            row.setCompoundDrawables(flag, null, null, null);
            return row;
        }
    }
}
