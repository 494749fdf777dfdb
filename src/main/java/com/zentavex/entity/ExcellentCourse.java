package com.zentavex.entity;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Carries one course's display data: name, number, product, video length, URL and a cover image
 * that is dropped when the object is serialized.
 */
public class ExcellentCourse implements Serializable{
    private String courseName;
    // Bitmap 不可序列化，序列化时不带图片
    private transient Bitmap courseBitmap;
    private String courseno;
    private String courseProduct;
    /**
     * Length in seconds, since getVideoLengthString divides it by 60.
     */
    private int courseVideoLen;
    private String courseUrl;

    public String getCourseUrl() {
        return courseUrl;
    }

    public void setCourseUrl(String courseUrl) {
        this.courseUrl = courseUrl;
    }
    public String getCourseno() {
        return courseno;
    }
    public void setCourseno(String courseno) {
        this.courseno = courseno;
    }
    /**
     * Returns null after deserialization, because the transient field is not restored.
     */
    public Bitmap getCourseBitmap() {
        return courseBitmap;
    }
    public void setCourseBitmap(Bitmap courseBitmap) {
        this.courseBitmap = courseBitmap;
    }
    public String getCourseProduct() {
        return courseProduct;
    }
    public void setCourseProduct(String courseProduct) {
        this.courseProduct = courseProduct;
    }
    public int getCourseVideoLen() {
        return courseVideoLen;
    }
    public void setCourseVideoLen(int courseVideoLen) {
        this.courseVideoLen = courseVideoLen;
    }

    public String getCourseName() {
        return courseName;
    }
    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }
    /**
     * Splits the second count into minutes and seconds and zero-pads each one below 10; for
     * example, 125 gives "时长  02:05". Minutes are not wrapped into hours, so 3725 gives "时长
     * 62:05".
     */
    public String getVideoLengthString() {
        int minute = courseVideoLen / 60;
        int second = courseVideoLen % 60;
        String min;
        String sec;
        if (minute < 10) {
            min = "0" + minute;
        } else {
            min = String.valueOf(minute);
        }
        if (second < 10) {
            sec = "0" + second;
        } else {
            sec = String.valueOf(second);
        }
        return "时长  " + min + ":" + sec;
    }
    
    
}
