/*
 * Stores favourite questions in the iaskuexe_favorite table, keyed by question number with a video
 * flag. Every method opens its own database handle from the helper and closes it before returning,
 * so callers need no setup or teardown and no connection is held between calls.
 */
package com.zentavex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentavex.entity.Question;

import java.util.ArrayList;

/**
 * @des 收藏试题相关方法类(iaskuexe_favorite表)
 */
public class QuestionFavoriteDao {
    /* 创建出DBOpenHelper对象 */
    private DBOpenHelper helper;

    public QuestionFavoriteDao(Context context) {
        this.helper = new DBOpenHelper(context);
    }

    /**
     * 添加收藏
     */
    public void addData(String questionno, String hasVideo) {
        // questionno is the primary key, so adding a question twice replaces its row. hasvideo is
        // not null in the table, and questions whose flag was never read (hot or default lists)
        // pass null, which is stored as "".
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("questionno", questionno);
        values.put("hasvideo", hasVideo == null ? "" : hasVideo);
        db.replace("iaskuexe_favorite", null, values);
        db.close();
    }

    /**
     * 取消收藏
     */
    public void removeData(String questionno) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deleting a question that was never added affects no rows and is not reported.
        db.delete("iaskuexe_favorite", "questionno=?", new String[]{questionno});
        db.close();
    }

    /**
     * 获取所有收藏的题目（题号和视频标记）
     */
    public ArrayList<Question> getQuestions() {
        ArrayList<Question> questions = new ArrayList<Question>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // No ordering is requested, so callers should not rely on the order of the returned
        // questions.
        Cursor c = db.query("iaskuexe_favorite", new String[]{"questionno", "hasvideo"}, null, null, null, null,
                null);
        if (c != null) {
            while (c.moveToNext()) {
                Question q = new Question();
                q.setQuestionno(c.getString(c.getColumnIndex("questionno")));
                // Only the number and video flag are filled in; a flag stored as an empty string
                // by addData comes back empty rather than null.
                q.setIsHasVideo(c.getString(c.getColumnIndex("hasvideo")));
                questions.add(q);
            }
            c.close();
        }
        db.close();
        return questions;
    }

    /**
     * 该题是否已收藏
     */
    public boolean isFavoriteQue(String questionno) {
        boolean flag = false;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("iaskuexe_favorite", new String[]{"questionno"}, "questionno=?",
                new String[]{questionno}, null, null, null);
        // Any matching row counts as a favourite; with questionno as the key at most one can
        // exist.
        if (c != null && c.moveToFirst()) {
            flag = true;
        }
        c.close();
        db.close();
        return flag;
    }
}
