/*
 * Reads and inserts rows in two local tables: viewing-reward rules (start and end time, interval,
 * reward) and fund change logs (id, type name, amount, time, balance). Every method runs on the
 * caller's thread. Each opens the database through SQLiteHelper, runs a single statement, and
 * closes the database before returning. Nothing here is synchronized, matching the class comment.
 * The singleton keeps the Context from its first getInstance call.
 */
package readtv.ghs.tv.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import readtv.ghs.tv.model.FundLog;
import readtv.ghs.tv.model.RewardRule;

/**
 * 数据表处理工具类
 * 各表操作不同步
 */
public class DbUtil {
    private static DbUtil instance;

    private Context context;

    /**
     * Lazily created singleton. Contexts passed after the first call are ignored.
     */
    public static DbUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (DbUtil.class) {
                if (instance == null) {
                    instance = new DbUtil();
                    instance.context = context;
                }
            }
        }
        return instance;
    }

    /**
     * 获取收益规则信息
     * */
    public ArrayList<RewardRule> getRewardRules(){
        // The list starts empty and stays empty when the table has no rows.
        ArrayList<RewardRule> rewardRules = new ArrayList<RewardRule>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteHelper.getInstance(context).getReadableDatabase();
            // There is no ORDER BY, so rules come back in whatever order SQLite scans them.
            cursor = db.rawQuery("select * from table_channel_view_reward_rule", null);
            while (cursor.moveToNext()) {
                String startsAt = cursor.getString(cursor.getColumnIndex("startsTime"));
                String endsAt = cursor.getString(cursor.getColumnIndex("endsTime"));
                int interval = cursor.getInt(cursor.getColumnIndex("interval"));
                // The reward column is declared double, but getInt converts it to an integer. A
                // stored 2.5 comes back as 2.
                int reward = cursor.getInt(cursor.getColumnIndex("reward"));

                RewardRule rewardRule = new RewardRule();
                rewardRule.setStart_time(startsAt);
                rewardRule.setEnd_time(endsAt);
                rewardRule.setInterval(interval);
                rewardRule.setReward(reward);
                rewardRules.add(rewardRule);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return rewardRules;
    }

    /**
     * 插入收益规则信息
     */
    public void insertReward(String startsAt, String endsAt, int interval, int reward) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        String sql = "insert into table_channel_view_reward_rule(startsTime,endsTime,interval,reward)values(?,?,?,?)";
        // Numbers are bound as strings. Column type affinity turns "30" back into an integer for
        // interval and into a real for reward.
        db.execSQL(sql, new String[]{startsAt, endsAt, String.valueOf(interval), String.valueOf(reward)});
        db.close();
    }

    /**
     * 获取交易记录信息
     * */
    public ArrayList<FundLog> getFundLogs(){
        ArrayList<FundLog> fundLogs = new ArrayList<FundLog>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteHelper.getInstance(context).getReadableDatabase();
            // Every fund log row is returned, with no filter or ordering.
            cursor = db.rawQuery("select * from table_fund_change_log", null);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String typeName = cursor.getString(cursor.getColumnIndex("type_name"));
                double fund = cursor.getDouble(cursor.getColumnIndex("fund"));
                String loggedAt = cursor.getString(cursor.getColumnIndex("loggedAt"));
                double balance = cursor.getDouble(cursor.getColumnIndex("balance"));

                FundLog fundLog = new FundLog();
                fundLog.setId(id);
                fundLog.setType_name(typeName);
                fundLog.setFund(fund);
                fundLog.setLoggedAt(loggedAt);
                fundLog.setBalance(balance);
                fundLogs.add(fundLog);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return fundLogs;
    }

    /**
     * 插入交易记录信息
     */
    public void insertFund(int id, String typeName, double fund, String loggedAt, double balance) {
        SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
        String sql = "insert into table_fund_change_log(id,type_name,fund,loggedAt,balance)values(?,?,?,?,?)";
        // id is the table's primary key. Inserting an id that already exists throws SQLException
        // to the caller.
        db.execSQL(sql, new String[]{String.valueOf(id), typeName, String.valueOf(fund), loggedAt, String.valueOf(balance)});
        db.close();
    }
}
