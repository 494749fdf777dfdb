/*
 * Public fields with no accessors or checks; code holding the object reads and writes them
 * directly.
 */
package com.zentavex.entity;

import android.graphics.Bitmap;

/**
 * 视频题目查询结果的一项，字段由 ZentavexManager.getVideoList 直接填写
 */
public class QuestionVideoItem {
    public String queVideoProducer;
    public String queId;
    public String queVideoImgPath;
    public Bitmap queVideoBm;
    /** 时长，mm:ss */
    public String queVideoTime;
}
