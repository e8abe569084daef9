/*
 * Opens the app database file ghstv.db at schema version 1 and defines its three tables. Callers
 * reach it through the getInstance singleton, so every utility in this package shares one open
 * helper.
 */
package readtv.ghs.tv.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite数据库管理工具
 * */
public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file to decide whether
     * onUpgrade runs.
     */
    private static final int dbVersion = 1;
    private static SQLiteHelper sqLiteHelper;
    public static final String DB_NAME = "ghstv.db";

    private Context context;

    /**
     * Double-checked creation. Later contexts are ignored once the helper exists.
     */
    public static SQLiteHelper getInstance(Context context) {
        if (sqLiteHelper == null) {
            synchronized (SQLiteHelper.class) {
                if (sqLiteHelper == null) {
                    sqLiteHelper = new SQLiteHelper(context);
                    sqLiteHelper.context = context;
                }
            }
        }
        return sqLiteHelper;
    }

    public SQLiteHelper(Context context) {
        super(context, DB_NAME, null, dbVersion);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file is first created. "if not exists"
     * keeps a repeated call from failing.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sql = "create table if not exists table_fund_change_log(id integer primary key," +
                "type_name varchar(50),fund double,loggedAt varchar(50),balance double)";
        sqLiteDatabase.execSQL(sql);

        sql = "create table if not exists table_channel_view_reward_rule(startsTime varchar(20),endsTime varchar(20)," +
                "interval int,reward double)";
        sqLiteDatabase.execSQL(sql);

        // oneright and tworight are text columns holding "true" or "false", as written by
        // DbQuestionUtil.
        sql = "create table if not exists table_question(id integer primary key," +
                "content varchar(200),oneid integer,onecontent varchar(50),onereward integer,oneright varchar(10)," +
                "twoid integer,twocontent varchar(200),tworeward integer,tworight varchar(10)," +
                "reward integer)";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
