/*
 * Remembers, per knowledge-point type, the page the student was on, stored in
 * iaskuexe_queshow_page. Nothing in the table stops duplicate knowpoint_type values. Keeping one
 * row per type depends on calling isGetPage first, then updatePage for a known type or addData for
 * a new one, because every addData call inserts another row. getPage reads the first matching row.
 */
package com.zentavex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * @des 记录各题型所在页码的相关方法类
 */
public class QuestionTypeDao {
    /* 创建出DBOpenHelper对象 */
    private DBOpenHelper helper;

    public QuestionTypeDao(Context context) {
        this.helper = new DBOpenHelper(context);
    }

    /**
     *添加页面所在的page的值
     */
    public void addData(String knowpointtype,int page) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("knowpoint_type",knowpointtype);
        values.put("page", page);
        db.insert("iaskuexe_queshow_page", null, values);
        db.close();
    }

    /**
     * 取出page的值
     */
    public int getPage(String knowpointtype) {
        // A type with no row also returns 0, the same as a saved page 0; isGetPage tells the two
        // apart.
        int page = 0;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("iaskuexe_queshow_page", new String[]{"page"}, "knowpoint_type=?", new String[]{knowpointtype}
                , null, null, null);
        if (c != null && c.moveToFirst()) {
            page = c.getInt(c.getColumnIndex("page"));
        }
        c.close();
        db.close();
        return page;
    }
    /**
     * 是否已保存该题型的页码
     */
    public boolean isGetPage(String knowpointtype) {
        boolean page = false;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query("iaskuexe_queshow_page", new String[]{"page"}, "knowpoint_type=?", new String[]{knowpointtype}
                , null, null, null);
        if (c != null && c.moveToFirst()) {
            page = true;
            c.close();
            db.close();
        } else {
            c.close();
            db.close();
            return page;
        }
        return page;
    }

    /**
     * 更新页码值
     */
    public void updatePage(String knowpointtype,final int page){
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("page",page);
        // Changes every row with this type and adds none, so it does nothing for a type that was
        // never added.
        db.update("iaskuexe_queshow_page",values,"knowpoint_type=?",new String[]{knowpointtype});
        db.close();
    }



}
