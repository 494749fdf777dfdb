/*
 * Plain data holder for one latest-video entry on the home page, filled field by field through its
 * setters. Text fields stay strings exactly as set, with no parsing or validation, and the
 * thumbnail is kept as a decoded Bitmap alongside them.
 */
package com.zentavex.entity;

import android.graphics.Bitmap;

/**
 * 首页最新视频的一条记录
 */
public class QuestionHomeVideo {
    private String questionno;
    private String qname;
    private String maker;
    private String purl;
    private String describe;
    private String duration;
    private String clickno;
    private String evaluationno;
    private String evaluation;
    /**
     * Holds the decoded thumbnail in memory; it stays null until setBmp is called.
     */
    private Bitmap bmp;

    public String getQuestionno() {
        return questionno;
    }
    public void setQuestionno(String questionno) {
        this.questionno = questionno;
    }
    public String getQname() {
        return qname;
    }
    public void setQname(String qname) {
        this.qname = qname;
    }
    public String getMaker() {
        return maker;
    }
    public void setMaker(String maker) {
        this.maker = maker;
    }
    public void setPurl(String purl) {
        this.purl = purl;
    }
    public void setDescribe(String describe) {
        this.describe = describe;
    }
    public void setDuration(String duration) {
        this.duration = duration;
    }
    public void setClickno(String clickno) {
        this.clickno = clickno;
    }
    public void setEvaluationno(String evaluationno) {
        this.evaluationno = evaluationno;
    }
    public void setEvaluation(String evaluation) {
        this.evaluation = evaluation;
    }
    public Bitmap getBmp() {
        return bmp;
    }
    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
    }
}
