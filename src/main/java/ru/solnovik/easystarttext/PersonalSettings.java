/*
 * Plain holder for one profile's settings, with fields named after the personal_settings columns
 * and the status constants used with it. Every field starts as an empty string. Only the device
 * type is normalised: both its setter and getter turn null into "", so getDeviceType never returns
 * null. The other setters store whatever they receive, including null.
 */
package ru.solnovik.easystarttext;

public class PersonalSettings {

    //STATUS_WAIT_FOR_USER_INFORMATION_REPLY  регистрация
    //STATUS_SET_UP                   on
    public static final String STATUS_WAIT_FOR_USER_INFORMATION_REPLY = "registration";
    /**
     * Status values are matched as text, so any stored status must equal one of these strings
     * exactly; renaming a constant is harmless, but changing its value is not.
     */
    public static final String STATUS_USER_INFORMATION_ACCEPT = "setupUserPhone";
    public static final String STATUS_SET_UP = "on";
    public static final String STATUS_SET_UP_EST = "on_est";

    private String title = "";
    private String autoName = "";
    private String autoType = "";
    private String easyStartTextPhone = "";
    private String requestBalance = "";
    private String heaterType = "";
    private String deviceType = "";
    private String userPhone = "";
    private String status = "";


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAutoName() {
        return autoName;
    }

    public void setAutoName(String autoName) {
        this.autoName = autoName;
    }

    public String getEasyStartTextPhone() {
        return easyStartTextPhone;
    }

    public void setEasyStartTextPhone(String easyStartTextPhone) {
        this.easyStartTextPhone = easyStartTextPhone;
    }

    public String getAutoType() {
        return autoType;
    }

    public void setAutoType(String autoType) {
        this.autoType = autoType;
    }

    public String getRequestBalance() {
        return requestBalance;
    }

    public void setRequestBalance(String request_balance) {
        this.requestBalance = request_balance;
    }


    public String getHeaterType() {
        return heaterType;
    }

    public void setHeaterType(String heater_type) {
        this.heaterType = heater_type;
    }

    public String getDeviceType() {
        // The getter also guards against null, since deviceType is the one field given null
        // protection. A likely source is the NULL that SQLite leaves in device_type for rows that
        // existed before onUpgrade added the column.
        return deviceType == null ? "" : deviceType;
    }

    public void setDeviceType(String device_type) {
        this.deviceType = device_type == null ? "" : device_type;
    }


    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String user_phone) {
        this.userPhone = user_phone;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
