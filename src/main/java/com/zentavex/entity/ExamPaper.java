/*
 * Holds one exam paper's ID, name and questions as a plain data object. It is Serializable, so
 * serializing it also serializes the question list, whose ExamQuestion elements must be
 * serializable for that to succeed.
 */
package com.zentavex.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一套试卷：编号、名称和按题型分组的题目
 */
public class ExamPaper implements Serializable {
    private String examid;
    private String examname;
    private ArrayList<ExamQuestion> examQuestions;

    public String getExamid() {
        return examid;
    }
    public void setExamid(String examid) {
        this.examid = examid;
    }
    public String getExamname() {
        return examname;
    }
    public void setExamname(String examname) {
        this.examname = examname;
    }
    public ArrayList<ExamQuestion> getExamQuestions() {
        return examQuestions;
    }
    public void setExamQuestions(ArrayList<ExamQuestion> examQuestions) {
        this.examQuestions = examQuestions;
    }
}
