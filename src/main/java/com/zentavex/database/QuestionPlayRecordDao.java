/*
 * Keeps one resume position per question's video in the iaskuexe_playrecord table. saveRecord
 * writes, getPlayTime reads one question's position, getPlayRecords loads every row for listing
 * and clearRecords empties the table. Each call opens and closes its own database handle, so no
 * connection is held between calls.
 */
package com.zentavex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zentavex.entity.QuestionPlayRecord;

import java.util.ArrayList;

/**
 * @des 视频播放记录相关方法类(iaskuexe_playrecord表)，保存每道题的视频已经播放到的位置
 */
public class QuestionPlayRecordDao {
    /* 创建出DBOpenHelper对象 */
    private DBOpenHelper helper;

    public QuestionPlayRecordDao(Context context) {
        this.helper = new DBOpenHelper(context);
    }

    /**
     * 保存播放记录，已有该题的记录时覆盖
     * @param playtime 已播放到的位置（毫秒）
     */
    public void saveRecord(String questionno, String videopath, int playtime) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("questionno", questionno);
        values.put("videopath", videopath);
        values.put("playtime", playtime);
        // replace removes any row that conflicts on a unique key before inserting, so exactly one
        // row per question remains only while questionno is unique in the table.
        db.replace("iaskuexe_playrecord", null, values);
        db.close();
    }

    /**
     * 取出该题视频已播放到的位置（毫秒），没有记录时为0
     */
    public int getPlayTime(String questionno) {
        int playtime = 0;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("iaskuexe_playrecord", new String[]{"playtime"}, "questionno=?",
                new String[]{questionno}, null, null, null);
        // With no matching row the 0 default stands, so a question never played reads as position
        // 0.
        if (c != null && c.moveToFirst()) {
            playtime = c.getInt(c.getColumnIndex("playtime"));
        }
        c.close();
        db.close();
        return playtime;
    }

    /**
     * 获取所有播放记录（缩略图由调用者加载）
     */
    public ArrayList<QuestionPlayRecord> getPlayRecords() {
        ArrayList<QuestionPlayRecord> records = new ArrayList<QuestionPlayRecord>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("iaskuexe_playrecord", new String[]{"questionno", "videopath", "playtime"}, null, null,
                null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                // The record's bitmap is not set here and stays null until the caller fills it;
                // the play record adapter passes it to setImageBitmap as it is.
                QuestionPlayRecord record = new QuestionPlayRecord();
                record.setQuestionno(c.getString(c.getColumnIndex("questionno")));
                record.setVideopath(c.getString(c.getColumnIndex("videopath")));
                record.setPlaytime(c.getInt(c.getColumnIndex("playtime")));
                records.add(record);
            }
            c.close();
        }
        db.close();
        return records;
    }

    /**
     * 清除所有播放记录
     */
    public void clearRecords() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("iaskuexe_playrecord", null, null);
        db.close();
    }
}
