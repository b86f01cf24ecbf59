// Stand-in for country-picker-android (com.mukesh.countrypicker): a small working replacement.
// One country: ISO region code (such as "US"), dial code (such as "+1"), name and flag drawable.
package com.mukesh.countrypicker.models;

public class Country {

    private String code;
    private String name;
    private String dialCode;
    private int flag;

    public Country(String code, String name, String dialCode, int flag) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
        this.flag = flag;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
