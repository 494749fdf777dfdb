/*
 * Plain holder for a user's name, phone, email and the registration and validity times. Every
 * field is a String, so both times are kept exactly as received, with no date parsing or checking.
 */
package com.zentavex.entity;

/**
 * 用户信息
 */
public class UserInfo {
    private String truename;
    private String tel;
    private String email;
    private String regist_time;
    private String validate_time;

    public String getTruename() {
        return truename;
    }
    public void setTruename(String truename) {
        this.truename = truename;
    }
    public String getTel() {
        return tel;
    }
    public void setTel(String tel) {
        this.tel = tel;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getRegist_time() {
        return regist_time;
    }
    public void setRegist_time(String regist_time) {
        this.regist_time = regist_time;
    }
    public String getValidate_time() {
        return validate_time;
    }
    public void setValidate_time(String validate_time) {
        this.validate_time = validate_time;
    }
}
