/*
 * Keeps logged-in users in a private SQLite file, with one users row per uid and one tp_accounts
 * row per uid and slot. Every public call opens the database, makes sure both tables exist,
 * writes, and closes it again. The calls are synchronized on the class, so two threads never have
 * the file open through this class at once.
 */
package com.bravalio.platform.android.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.bravalio.platform.android.model.XinydTpUser;
import com.bravalio.platform.android.model.XinydUser;

/**
 * The SQLite store of the users that logged in here and their third-party accounts.
 */
public class UserDBManager {
    public static final String DB_NAME = "xinyd_users.db";

    private static SQLiteDatabase open(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        // IF NOT EXISTS lets every open run these statements: the first open creates the tables
        // and later opens do nothing.
        db.execSQL("CREATE TABLE IF NOT EXISTS users (uid TEXT PRIMARY KEY, user_type INTEGER, last_login_time INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS tp_accounts (uid TEXT, slot TEXT, tp_user_id TEXT, tp_data TEXT, PRIMARY KEY (uid, slot))");
        return db;
    }

    public static synchronized void insertUser(Context context, XinydUser user) {
        SQLiteDatabase db = open(context);
        try {
            ContentValues values = new ContentValues();
            values.put("uid", user.getUserId());
            values.put("user_type", user.getUserType());
            values.put("last_login_time", user.getLastLoginTime());
            // CONFLICT_REPLACE on the uid key means a second login of the same uid overwrites its
            // type and last login time instead of failing.
            db.insertWithOnConflict("users", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            SparseArray<XinydTpUser> tpUsers = user.getTpUsers();
            for (int i = 0; i < tpUsers.size(); i++) {
                // Slot numbers are stored as text, so slot 1 becomes '1'. Accounts stored earlier
                // in other slots are left as they are.
                putTpAccount(db, user.getUserId(), String.valueOf(tpUsers.keyAt(i)), tpUsers.valueAt(i));
            }
        } finally {
            // The database is closed in finally, so it is closed even when an insert throws.
            db.close();
        }
    }

    public static synchronized void updateUserTpAccount(Context context, String uid, String slot, XinydTpUser account) {
        SQLiteDatabase db = open(context);
        try {
            putTpAccount(db, uid, slot, account);
        } finally {
            db.close();
        }
    }

    private static void putTpAccount(SQLiteDatabase db, String uid, String slot, XinydTpUser account) {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("slot", slot);
        values.put("tp_user_id", account.getTpUserId());
        values.put("tp_data", account.getTpData());
        // Because the key is (uid, slot), a new account in a slot replaces the old row for that
        // slot.
        db.insertWithOnConflict("tp_accounts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
