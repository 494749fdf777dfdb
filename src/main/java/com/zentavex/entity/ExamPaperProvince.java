/*
 * Pairs a province name with its paper total, both kept as strings.
 */
package com.zentavex.entity;

/**
 * 某省份的试卷数量，按省份拼音首字母排序
 */
public class ExamPaperProvince implements Comparable<ExamPaperProvince> {
    private String total;
    private String province;
    private String firstLetter;

    public String getTotal() {
        return total;
    }
    public void setTotal(String total) {
        this.total = total;
    }
    public String getProvince() {
        return province;
    }
    public void setProvince(String province) {
        this.province = province;
    }
    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    @Override
    public int compareTo(ExamPaperProvince another) {
        // Orders by firstLetter with plain string comparison, so sorting needs setFirstLetter
        // called on every element first; a null letter throws NullPointerException.
        return firstLetter.compareTo(another.firstLetter);
    }
}
