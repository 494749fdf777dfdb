/*
 * Keeps one row per question number in iaskuexe_error, recording whether the student answered it
 * right (isright 1) or not (0), along with the question's video flag. Because questionno is the
 * primary key, callers check getQuestionById first and then call insertData for a new question or
 * one of the update overloads for a known one. Inserting an existing number makes insert fail and
 * return -1 instead of replacing the row. Every method opens the shared database through the
 * helper, runs one statement and closes it before returning, so no connection is held between
 * calls.
 */
package com.zentavex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentavex.entity.Question;

import java.util.ArrayList;

/**
 * @des 错题记录相关方法类(排除已经做过题目)
 */
public class QuestionErrorDao {
    /* 创建出DBOpenHelper对象 */
    private DBOpenHelper helper;

    public QuestionErrorDao(Context context) {
        this.helper = new DBOpenHelper(context);
    }

    /**
     * 添加记录到数据库中
     */
    public void insertData(String questionno, String hasVideo, int isRight) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("questionno", questionno);
        values.put("hasvideo", hasVideo);
        values.put("isright", isRight);
        //执行插入操作
        db.insert("iaskuexe_error", null, values);
        //关闭数据库连接
        db.close();
    }

    /**
     * 依据题目编号检测题目是否已做
     */
    public boolean getQuestionById(String questionno) {
        boolean flag = false;
        SQLiteDatabase db = helper.getReadableDatabase();
        // Only the presence of a row matters here; the selected columns are never read, so a row
        // with isright 0 still counts as done.
        Cursor c = db.query("iaskuexe_error", new String[]{"questionno", "isright"}, "questionno=?",
                new String[]{questionno}
                , null, null, null);
        if (c != null && c.moveToFirst()) {
            flag = true;
        }
        c.close();
        db.close();
        return flag;
    }

    /**
     * 修改试题的完成情况
     */
    public void update(String questionno, int isRight) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isright", isRight);
        // Updates nothing when the question has no row yet; this method never creates one.
        db.update("iaskuexe_error", values, "questionno=?", new String[]{questionno});
        db.close();
    }

    /**
     * 修改题目的视频标记和完成情况
     */
    public void update(String questionno, String hasVideo, int isRight) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isright", isRight);
        values.put("hasvideo", hasVideo);
        db.update("iaskuexe_error", values, "questionno=?", new String[]{questionno});
        db.close();
    }

    /**
     * 获取数据表中的已经做过的题目的ID (排除已经做对的题)
     */
    public ArrayList<Question> getAllQues() {
        ArrayList<Question> questions = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("iaskuexe_error", new String[]{"questionno", "hasvideo", "isright"}, null, null, null, null,
                null);
        if (c != null) {
            // Rows are filtered in Java rather than in the query: a row is kept only when isright
            // is exactly 0, so every other value is left out along with the right answers.
            while (c.moveToNext()) {
                int isRight = c.getInt(c.getColumnIndex("isright"));
                if (isRight == 0) {//排除已经做对的题目
                    Question q = new Question();
                    q.setQuestionno(c.getString(c.getColumnIndex("questionno")));
                    q.setIsHasVideo(c.getString(c.getColumnIndex("hasvideo")));
                    questions.add(q);
                }
            }
        }
        c.close();
        db.close();
        return questions;
    }

    /**
     * 依据题目的唯一标识获取该道题目是否做对
     */
    public boolean isRight(String questionno) {
        SQLiteDatabase db = helper.getReadableDatabase();
        boolean isRight = false;
        Cursor c = db.query("iaskuexe_error", new String[]{"isright"}, "questionno=?", new String[]{questionno},
                null, null, null);
        // A missing row and a row with isright 0 both give false; only a stored 1 gives true.
        if (c != null && c.moveToFirst()) {
            if (c.getInt(c.getColumnIndex("isright")) == 1) {
                isRight = true;
            } else {
                isRight = false;
            }
        }
        c.close();
        db.close();
        return isRight;
    }

    /**
     * 获取所有做对的题目的唯一ID
     */
    public ArrayList<String> getAllRightQuestionnos() {
        SQLiteDatabase db = helper.getReadableDatabase();
        ArrayList<String> quenos = new ArrayList<String>();
        // The value 1 is passed as a bound string argument and compared with the isright column;
        // for example, rows (A,1), (B,0) and (C,1) yield A and C in the order the query returns
        // them.
        Cursor c = db.query("iaskuexe_error", new String[]{"questionno"}, "isright=?", new String[]{"1"}, null, null,
                null);
        if (c != null) {
            while (c.moveToNext()) {
                quenos.add(c.getString(c.getColumnIndex("questionno")));
            }
            c.close();
        }
        db.close();
        return quenos;
    }
}
