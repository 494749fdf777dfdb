package com.zentavex.entity;

import java.io.Serializable;

/**
 * Holds one question's number, type, video flag text, index and two boolean flags;
 * QuestionErrorDao fills only the number and the video flag when it reads wrong answers.
 */
public class Question implements Serializable{
    private String questionno;
    private String questiontype;
    private String isHasVideo;
    private int que_Index;
    private boolean isFavorite;
    private boolean isGrasp;

    public boolean isFavorite() {
        return isFavorite;
    }
    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }
    public boolean isGrasp() {
        return isGrasp;
    }
    public void setGrasp(boolean isGrasp) {
        this.isGrasp = isGrasp;
    }
    /**
     * Compares against exactly "True", case-sensitively, so "true", "1" or null all give false.
     */
    public boolean isHasVideo() {
        if("True".equals(isHasVideo)){
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Returns the raw stored text, unlike isHasVideo, which turns it into a boolean.
     */
    public String getIsHasVideo(){
        return isHasVideo;
    }
    public void setIsHasVideo(String isHasVideo) {
        this.isHasVideo = isHasVideo;
    }
    public String getQuestionno() {
        return questionno;
    }
    public void setQuestionno(String questionno) {
        this.questionno = questionno;
    }
    public String getQuestiontype() {
        return questiontype;
    }
    public void setQuestiontype(String questiontype) {
        this.questiontype = questiontype;
    }
    public int getQue_Index() {
        return que_Index;
    }
    public void setQue_Index(int que_Index) {
        this.que_Index = que_Index;
    }
}
