/*
 * Describes one question type within an exam: its label, the per-question score as text, the
 * question numbers and the current position, with getPagesize and getScores derived from those
 * fields.
 */
package com.zentavex.entity;

import java.io.Serializable;

public class ExamQuestion implements Serializable{
    private String questionType;
    private String questionValue;
    private String[] questionnos;
    private int pageno;
    public String getQuestionType() {
        return questionType;
    }
    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }
    public String getQuestionValue() {
        return questionValue;
    }
    public void setQuestionValue(String questionValue) {
        this.questionValue = questionValue;
    }
    public String[] getQuestionnos() {
        return questionnos;
    }
    public void setQuestionnos(String[] questionnos) {
        this.questionnos = questionnos;
    }
    
    public int getPageno() {
        return pageno;
    }
    public void setPageno(int pageno) {
        this.pageno = pageno;
    }


    /**
     * Throws NullPointerException until setQuestionnos has been called with an array.
     */
    public int getPagesize(){
        return questionnos.length;
    }
    /**
     * Parses questionValue on every call; for example, a value of "2" with 5 question numbers
     * gives 10, while a non-numeric value throws NumberFormatException.
     */
    public int getScores(){
        int score = Integer.parseInt(questionValue);
        return getPagesize() * score;
    } 
    @Override
    public String toString() {
        // Also parses questionValue, so toString throws on the same input as getScores.
        int score = Integer.parseInt(questionValue);
        // With type A, 5 numbers, pageno 3 and value "2", this builds "A 共5题 当前第3题 共10分 每题2分".
        StringBuffer buf = new StringBuffer();
        buf.append(questionType).append(" 共").append(getPagesize()).append("题 当前第").append(pageno).append("题 ")
        .append("共").append(getPagesize() * score).append("分 每题").append(score).append("分");
        return buf.toString();
    }
}
