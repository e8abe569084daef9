/*
 * Stores quiz questions in the SQLite table table_question and reads single questions back, each
 * job on a newly started thread. setQuestions hands its list to writeIntoDb. getQuestion runs
 * readFromDb, which reports its result to the caller's Handler as a Message whose what is
 * ACTION_QUESTION_GET. Both workers lock the one shared instance, so a read and a write never run
 * at the same time. Database access goes through SQLiteHelper, using the Context kept from the
 * first getInstance call.
 */
package readtv.ghs.tv.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import readtv.ghs.tv.model.QuestionEntry;
import readtv.ghs.tv.util.LogUtil;

public class DbQuestionUtil implements Runnable {
    public static final String TAG = "DbQuestionUtil";

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static DbQuestionUtil instance;

    public static final int ACTION_QUESTION_GET = 611;
    private Context context;

    /**
     * Double-checked creation. Only the Context passed on the very first call is stored, and later
     * callers' contexts are ignored.
     */
    public static DbQuestionUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (DbQuestionUtil.class) {
                if (instance == null) {
                    instance = new DbQuestionUtil();
                    instance.context = context;
                }
            }
        }
        return instance;
    }


    @Override
    public void run() {

    }

    /**
     * Returns at once, before any row is written. The caller gets no completion or error signal.
     */
    public void setQuestions(final ArrayList<QuestionEntry> questions) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                writeIntoDb(questions);
            }
        };

        // Every call starts a fresh thread. Several threads may queue on the writeIntoDb lock and
        // then run one after another.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Each question must carry at least two answers. Only the first two are stored, in the "one"
     * and "two" column groups. Synchronized with readFromDb, since both close the helper's one
     * shared database object.
     */
    private synchronized void writeIntoDb(ArrayList<QuestionEntry> questions) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteHelper.getInstance(context).getWritableDatabase();
            // The eleven placeholders are bound in column order by the array below. id is the
            // primary key, so inserting an id that already exists makes execSQL throw.
            String sql = "insert into table_question(id,content,oneid,onecontent,onereward,oneright,twoid,twocontent,tworeward,tworight,reward)" +
                    " values (?,?,?,?,?,?,?,?,?,?,?)";
            // The rows are not inside a transaction. If insertion fails at item k, items 0 to k-1
            // stay in the table and the rest are skipped.
            for (int i = 0; i < questions.size(); i++) {
                QuestionEntry questionEntry = questions.get(i);
                QuestionEntry.AnswersBean answersBean1 = questionEntry.getAnswers().get(0);
                // With fewer than two answers, get throws IndexOutOfBoundsException. The
                // SQLException catch does not handle it, so after the finally block it ends the
                // worker thread.
                QuestionEntry.AnswersBean answersBean2 = questionEntry.getAnswers().get(1);
                // isRight is bound through String.valueOf, so it is stored as "true" or "false",
                // the exact text readFromDb compares against.
                db.execSQL(sql, new String[]{String.valueOf(questionEntry.getId()), questionEntry.getContent(),
                        String.valueOf(answersBean1.getId()), answersBean1.getContent(), String.valueOf(answersBean1.getReward()), String.valueOf(answersBean1.isRight()),
                        String.valueOf(answersBean2.getId()), answersBean2.getContent(), String.valueOf(answersBean2.getReward()), String.valueOf(answersBean2.isRight()),
                        String.valueOf(questionEntry.getVideo_view_reward())});
            }
        } catch (SQLException e) {
            e.printStackTrace();
            LogUtil.i(TAG, "writeIntoDb error---" + e);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Asynchronous lookup. The answer arrives later at the Handler, never as a return value.
     */
    public void getQuestion(final int questionId, final Handler handler) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                readFromDb(questionId, handler);
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * A message is sent even when no row matches or reading fails. In that case obj is a
     * QuestionEntry on which no setter has run.
     */
    private synchronized void readFromDb(int questionId, Handler handler) {
        // Takes a Message from the platform's recycled pool instead of allocating a new one.
        Message message = Message.obtain();
        QuestionEntry questionEntry = new QuestionEntry();
        List<QuestionEntry.AnswersBean> answersBeanList = new ArrayList<QuestionEntry.AnswersBean>();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        String sql = "select * from table_question" + " where id=?";
        try {
            db = SQLiteHelper.getInstance(context).getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{String.valueOf(questionId)});
            // Only the first row is read. Because id is the primary key, at most one row can
            // match.
            if (cursor != null && cursor.moveToFirst()) {
                // The row's id is not copied into the entry. Callers must keep the questionId they
                // asked for.
                questionEntry.setContent(cursor.getString(cursor.getColumnIndex("content")));
                questionEntry.setVideo_view_reward(cursor.getInt(cursor.getColumnIndex("reward")));

                // the right flags are stored as String.valueOf(boolean)
                QuestionEntry.AnswersBean answersBean1 = new QuestionEntry.AnswersBean();
                answersBean1.setId(cursor.getInt(cursor.getColumnIndex("oneid")));
                answersBean1.setContent(cursor.getString(cursor.getColumnIndex("onecontent")));
                answersBean1.setReward(cursor.getInt(cursor.getColumnIndex("onereward")));
                // A NULL oneright column makes getString return null, and equals then throws. That
                // exception is caught below, leaving the entry partly filled.
                answersBean1.setRight(cursor.getString(cursor.getColumnIndex("oneright")).equals("true"));

                QuestionEntry.AnswersBean answersBean2 = new QuestionEntry.AnswersBean();
                answersBean2.setId(cursor.getInt(cursor.getColumnIndex("twoid")));
                answersBean2.setContent(cursor.getString(cursor.getColumnIndex("twocontent")));
                answersBean2.setReward(cursor.getInt(cursor.getColumnIndex("tworeward")));
                answersBean2.setRight(cursor.getString(cursor.getColumnIndex("tworight")).equals("true"));

                // Explicit indexes put the answers back in the order writeIntoDb stored them:
                // "one" first, "two" second.
                answersBeanList.add(0, answersBean1);
                answersBeanList.add(1, answersBean2);

                questionEntry.setAnswers(answersBeanList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(TAG, "readFromDb error---" + e);
        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Runs after the finally block, so the database is already closed. The message goes to the
        // Handler's own looper thread, not to this worker.
        message.what = ACTION_QUESTION_GET;
        message.obj = questionEntry;
        handler.sendMessage(message);
    }
}
