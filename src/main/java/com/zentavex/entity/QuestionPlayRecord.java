/*
 * Carries one play record between QuestionPlayRecordDao, which fills number, path and position
 * from the table, and the list adapter, which shows the thumbnail and number.
 */
package com.zentavex.entity;

import android.graphics.Bitmap;

/**
 * 一条视频播放记录：题号、视频地址、已播放到的位置（毫秒）和缩略图
 */
public class QuestionPlayRecord {
    private String questionno;
    private String videopath;
    private int playtime;
    /**
     * Not stored in the database; stays null unless set after loading.
     */
    private Bitmap bitmap;

    public String getQuestionno() {
        return questionno;
    }
    public void setQuestionno(String questionno) {
        this.questionno = questionno;
    }
    public String getVideopath() {
        return videopath;
    }
    public void setVideopath(String videopath) {
        this.videopath = videopath;
    }
    public int getPlaytime() {
        return playtime;
    }
    public void setPlaytime(int playtime) {
        this.playtime = playtime;
    }
    public Bitmap getBitmap() {
        return bitmap;
    }
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
