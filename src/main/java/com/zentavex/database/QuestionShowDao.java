/*
 * Stores one progress percentage per question category in iaskuexe_question_show and reads them
 * all back as a map for the progress bars on the practice home page. Both save methods emulate an
 * upsert: a count(*) query on catid decides between update and insert, so a category has at most
 * one row as long as only these methods write. queryAll returns every stored pair, and clearTable
 * empties the table so progress can be rebuilt from scratch.
 */
package com.zentavex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * @des 存储练习首页各种题型刷题进度 以便于随时更新其进度条的形状 前端显示时直接取进度条的name 然后到此表中读取
 */
public class QuestionShowDao {

    private DBOpenHelper mHelper;

    public QuestionShowDao(Context context) {
        mHelper = new DBOpenHelper(context);
    }

    /**
     * 保存各种题型进度比例（针对单个题型 如：单选题 37%）
     * @param schedule 进度值
     */
    public void saveProgressBarSchedule(String catId,int schedule) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("catid", catId);
        values.put("schedule", schedule);
        // count(*) always yields exactly one row, so the loop body runs once; a count of 0 falls
        // through to the insert below.
        Cursor cursor = db.query("iaskuexe_question_show", new String[]{"count(*)"}, " catid=?",
                new String[]{catId}, null, null, null);
        while(cursor.moveToNext()){
            if(cursor.getInt(0)>0){//表中已经添加有该题型所对应的进度值，做更新操作即可
                db.update("iaskuexe_question_show", values, "catid=?", new String[]{catId});
                cursor.close();
                db.close();
                return;
            }
        }
        cursor.close();
        db.insert("iaskuexe_question_show", null, values);
        db.close();
    }

    /**
     * 保存各种题型进度比例（全部题型）
     */
    public void saveProgressBarSchedule(Map<String,Integer> map) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // One ContentValues is reused for every entry; both keys are overwritten on each pass, so
        // no value carries over from the previous category.
        ContentValues values = new ContentValues();
        Set<String> set = map.keySet();
        Iterator<String> iterator = set.iterator();
        while(iterator.hasNext()){
            String id = iterator.next();
            values.put("catid",id);
            // For example, an entry 3→37 updates the existing row for catid 3 to 37, or inserts
            // one if it is absent; all entries share one open connection, which is closed after
            // the loop.
            values.put("schedule",map.get(id));
            //判断表中是否有该题型的记录,有则作更新操作
            Cursor cursor = db.query("iaskuexe_question_show", new String[]{"count(*)"}, " catid=?",
                    new String[]{id}, null, null, null);
            boolean exists = false;
            while(cursor.moveToNext()){
                if(cursor.getInt(0)>0){//表中已经添加有该题型所对应的进度值，做更新操作即可
                    db.update("iaskuexe_question_show", values, "catid=?", new String[]{id});
                    exists = true;
                    break;
                }
            }
            cursor.close();
            if (!exists) {
                db.insert("iaskuexe_question_show", null, values);
            }
        }
        db.close();
    }

    /**
     *从数据中获取所有的题型以及所对应的进度
     * @return 返回一个键值对,键--所对应的题型ID ; 值--该题型的进度
     */
    public Map<String,Integer> queryAll(){
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor cursor = db.query("iaskuexe_question_show", new String[]{"catid", "schedule"}, null,
                null, null, null, null);
        Map<String,Integer> map = new HashMap<String, Integer>();
        while(cursor.moveToNext()){
            // Column 0 is catid and column 1 is schedule, matching the projection order; duplicate
            // catid rows would collapse to the last one read.
            map.put(cursor.getString(0),cursor.getInt(1));
        }
        cursor.close();
        db.close();
        return map;
    }

    /**
     * 清空表中所有的数据
     */
    public void clearTable() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.execSQL("delete from iaskuexe_question_show");
        db.close();
    }
}
