/*
 * Holds one node of the knowledge-point tree together with the display state the tree adapters
 * read: level, expanded and child flags, text size and a download percentage. Besides its tree
 * links, a node can carry the list of questions filed under it.
 */
package com.zentavex.entity;

import java.util.ArrayList;

/**
 * 知识点树的一个节点。parent 保存父节点 id 的同一个字符串对象，
 * 展开时用 getParent() == getId() 找子节点，所以 id 和 parent 原样保存，不做复制。
 */
public class QuestionKnowpoint implements Comparable<QuestionKnowpoint> {
    private String id;
    private String outlineTitle;
    private int categoryCount;
    /** 0、1、2 三级 */
    private int level;
    private String parent;
    private String parentName;
    /**
     * expanded and mhasChild together decide the tree icon: TreeViewAdapter2 shows the expanded
     * icon only when both are true.
     */
    private boolean expanded;
    private boolean mhasChild;
    private boolean mhasParent;
    /**
     * Passed straight to TextView.setTextSize, so it is read in scaled pixels.
     */
    private int textSize;
    /** 离线缓存进度 0-100 */
    private int download100;
    /** 该知识点下的题目（错题本、收藏夹使用） */
    private ArrayList<Question> questions;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getOutlineTitle() {
        return outlineTitle;
    }
    public void setOutlineTitle(String outlineTitle) {
        this.outlineTitle = outlineTitle;
    }
    public int getCategoryCount() {
        return categoryCount;
    }
    public void setCategoryCount(int categoryCount) {
        this.categoryCount = categoryCount;
    }
    public int getLevel() {
        return level;
    }
    public void setLevel(int level) {
        this.level = level;
    }
    public String getParent() {
        return parent;
    }
    public void setParent(String parent) {
        this.parent = parent;
    }
    public String getParentName() {
        return parentName;
    }
    public void setParentName(String parentName) {
        this.parentName = parentName;
    }
    public boolean isExpanded() {
        return expanded;
    }
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
    public boolean isMhasChild() {
        return mhasChild;
    }
    public void setMhasChild(boolean mhasChild) {
        this.mhasChild = mhasChild;
    }
    public boolean isMhasParent() {
        return mhasParent;
    }
    public void setMhasParent(boolean mhasParent) {
        this.mhasParent = mhasParent;
    }
    public int getTextSize() {
        return textSize;
    }
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
    public int getDownload100() {
        return download100;
    }
    public void setDownload100(int download100) {
        this.download100 = download100;
    }

    /**
     * 清空题目列表
     */
    public void initQuestions() {
        // questions is null until this runs, so addQuestion before initQuestions throws
        // NullPointerException; calling it again drops the earlier list.
        questions = new ArrayList<Question>();
    }
    public void addQuestion(Question question) {
        questions.add(question);
    }
    public ArrayList<Question> getQuestions() {
        return questions;
    }

    /**
     * 按 id 排序
     */
    @Override
    public int compareTo(QuestionKnowpoint another) {
        // Plain string order, so id "10" sorts before "9"; a null id throws NullPointerException.
        return id.compareTo(another.id);
    }
}
