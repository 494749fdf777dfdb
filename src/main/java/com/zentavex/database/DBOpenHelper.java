/*
 * Opens the SQLite file zentavex.db at schema version 11 and declares the five tables that the DAO
 * classes in this package read and write: wrong-answer records, favorites, saved page numbers,
 * video play positions and per-category progress. SQLiteOpenHelper calls onCreate when the file
 * does not exist yet and onUpgrade when the stored version is lower than 11. Both methods only run
 * create-if-not-exists statements, so an upgrade adds missing tables but leaves the columns of
 * existing tables unchanged.
 */
package com.zentavex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * @des 定义数据库
 *      1.iaskuexe_error表
 *         功能：记录学生的错题的题号和对错
 *      2.iaskuexe_favorite表
 *         功能：保存学生收藏的题
 *      3.iaskuexe_queshow_page表
 *         功能：保持学生做每种题型时所在哪一页
 *      4.iaskuexe_playrecord表
 *         功能：保存习题讲解page的看视频 片头已经播放到的地方 以便可以随时退出后接着播放
 *      5.iaskuexe_question_show表
 *         功能：保持学生刷完当前每套题所在的进度，按钮所对应的进度展示
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    /**
     * Each DAO builds its own helper with this name, so all of them share one database file.
     */
    private static final String DBNAME = "zentavex.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older file is
     * opened.
     */
    private static final int VERSION = 11;

    public DBOpenHelper(Context context) {
        super(context, DBNAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table if not exists iaskuexe_error(questionno string primary key,hasvideo string not null,isright integer)";
        db.execSQL(sql);
        sql = "create table if not exists iaskuexe_favorite(questionno string primary key,hasvideo string not null default '')";
        db.execSQL(sql);
        //存储页面所在的页数
        sql = "create table if not exists iaskuexe_queshow_page(_id integer primary key autoincrement,knowpoint_type string not null,page integer not null default '0')";
        db.execSQL(sql);
        sql = "create table if not exists iaskuexe_playrecord(questionno string primary key,videopath string not null,playtime int not null)";
        db.execSQL(sql);
        //存储首页各种题型刷题进度 以便于随时更新其进度条的形状 前端显示时直接取进度条的name 然后到此表中读取
        // schedule : 百分比 catid：题型
        sql = "create table if not exists iaskuexe_question_show(_id int primary key,schedule int not null, catid string not null)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No drop or alter runs here, so rows already stored survive any version change.
        String sql = "create table if not exists iaskuexe_error(questionno string primary key,hasvideo string not null,isright integer)";
        db.execSQL(sql);
        sql = "create table if not exists iaskuexe_favorite(questionno string primary key,hasvideo string not null)";
        db.execSQL(sql);
        sql = "create table if not exists iaskuexe_queshow_page(_id integer primary key autoincrement,knowpoint_type string not null,page integer not null default '0')";
        db.execSQL(sql);
        sql = "create table if not exists iaskuexe_playrecord(questionno string primary key,videopath string not null,playtime int not null)";
        db.execSQL(sql);
        sql="create table if not exists iaskuexe_question_show(_id int primary key,schedule int not null, catid int not null)";
        db.execSQL(sql);
    }
}
