/*
 * Lazily created, process-wide SQLite helper. getInstance builds one instance from the application
 * context, and the constructor opens the writable database at once and exposes it through the
 * public db field. onCreate builds the TaskItem table, and onUpgrade runs onCreate again.
 */
package com.zalvolio.gongpaipai.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvolio.gongpaipai.model.TaskItem;

/**
 * SqlHelper 使用的数据库（gpp.db）。建库时即建好上传任务表 TaskItem（列由 SqlHelper.BeanToTable
 * 按 TaskItem 的字段生成），查询在第一次保存之前也能进行。
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "gpp.db";
    /**
     * Raising this makes existing installs run onUpgrade on their next open.
     */
    private static final int DB_VERSION = 1;

    private static DBHelper instance = null;

    public SQLiteDatabase db;

    /**
     * synchronized so two threads cannot each create a helper.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (instance == null) {
            // Uses the application context so the singleton never keeps an Activity alive.
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Opening here runs onCreate on first launch, before any caller can query.
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SqlHelper.BeanToTable(TaskItem.class));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 表都用 CREATE TABLE IF NOT EXISTS 建，已有的任务保留
        onCreate(db);
    }
}
