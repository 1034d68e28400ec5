/*
 * Owns the SQLite database that holds the log table: the nested open helper creates the table on
 * first open, and the outer class keeps one writable handle between init and close.
 * insertNewLogRecord and readListOfLogRecords use that handle directly, so init must run before
 * either one, and after close neither can be used until init runs again. Records go in as
 * ContentValues keyed by LogTable names and come back as a LogRecordsList built from a cursor.
 */
package com.valsabex.driver.SQLDataStorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valsabex.driver.util.utils;

public class SQLHelper {
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * Built from LogTable names; _id is an autoincrement key, and the time column is declared
     * DATETIME and filled with the value that utils.dateTimeFormat gives on insert.
     */
    private static final String SQL_CREATE_APP_LOG_TABLE =
            "CREATE TABLE " + LogTable.LogEntry.TABLE_NAME + " (" +
                    LogTable.LogEntry._ID + INT_TYPE + "  NOT NULL PRIMARY KEY AUTOINCREMENT" + COMMA_SEP +
                    LogTable.LogEntry.COLUMN_NAME_LOG_TYPE + INT_TYPE + COMMA_SEP +
                    LogTable.LogEntry.COLUMN_NAME_LOG_TIME + " DATETIME" + COMMA_SEP +
                    LogTable.LogEntry.COLUMN_NAME_LOG_DETAIL + TEXT_TYPE + COMMA_SEP +
                    LogTable.LogEntry.COLUMN_NAME_LOG_DRIVER_ID + INT_TYPE + COMMA_SEP +
                    LogTable.LogEntry.COLUMN_NAME_LOG_CUSTOMER_ID + INT_TYPE + COMMA_SEP +
                    LogTable.LogEntry.COLUMN_NAME_LOG_REQUEST_ID + INT_TYPE +
            " )";
    /**
     * Null until init runs, and null again after close.
     */
    private SQLiteDatabase mDatabase;
    private SQLDatabaseOpenHelper mSQLDatabaseOpenHelper;

    public SQLHelper(Context context){
        mSQLDatabaseOpenHelper = new SQLDatabaseOpenHelper(context);
    }
    /**
     * Opens the writable handle once; later calls keep the same handle until close clears it.
     */
    public void init(){
        if(mDatabase == null){
            mDatabase = mSQLDatabaseOpenHelper.getWritableDatabase();
        }
    }
    /**
     * Closes the handle only if init opened one, and does nothing otherwise. A later init opens it
     * again.
     */
    public void close(){
        if(mDatabase != null){
            mDatabase.close();
            mDatabase = null;
        }
    }

    public long insertNewLogRecord(LogRecord logRecord){
        ContentValues values = new ContentValues();
        values.put(LogTable.LogEntry.COLUMN_NAME_LOG_TYPE, logRecord.getLogType());
        // Converts the Date through utils.dateTimeFormat, the same helper LogRecordsList uses when
        // it reads the column back, so writing and reading go through one conversion.
        values.put(LogTable.LogEntry.COLUMN_NAME_LOG_TIME, utils.dateTimeFormat(logRecord.getDateTime()));
        values.put(LogTable.LogEntry.COLUMN_NAME_LOG_DETAIL, logRecord.getLogDetail());
        values.put(LogTable.LogEntry.COLUMN_NAME_LOG_DRIVER_ID, logRecord.getDriverID());
        values.put(LogTable.LogEntry.COLUMN_NAME_LOG_CUSTOMER_ID, logRecord.getCustomerID());
        values.put(LogTable.LogEntry.COLUMN_NAME_LOG_REQUEST_ID, logRecord.getRequestID());

        // Naming the detail column as the null-column hack lets SQLite insert a row even from
        // empty values; the result is the new _id, or -1 if the insert failed.
        long newRowId = mDatabase.insert(LogTable.LogEntry.TABLE_NAME, LogTable.LogEntry.COLUMN_NAME_LOG_DETAIL, values);
        return newRowId;
    }
    /**
     * Returns every log row of one driver, sorted ascending by the stored time column, or null
     * when no row matches, so callers must check for null rather than for an empty list.
     */
    public LogRecordsList readListOfLogRecords(int driverID){
        String[] projection = {
                LogTable.LogEntry._ID,
                LogTable.LogEntry.COLUMN_NAME_LOG_TYPE,
                LogTable.LogEntry.COLUMN_NAME_LOG_TIME,
                LogTable.LogEntry.COLUMN_NAME_LOG_DETAIL,
                LogTable.LogEntry.COLUMN_NAME_LOG_DRIVER_ID,
                LogTable.LogEntry.COLUMN_NAME_LOG_CUSTOMER_ID,
                LogTable.LogEntry.COLUMN_NAME_LOG_REQUEST_ID
        };
        String selection = LogTable.LogEntry.COLUMN_NAME_LOG_DRIVER_ID + " = ?";
        String[] selectionArgs = { String.valueOf(driverID) };
        // No grouping: every row of the driver is returned.
        String groupBy = null;
        String order = LogTable.LogEntry.COLUMN_NAME_LOG_TIME + " ASC";
        Cursor cursor = mDatabase.query(
                LogTable.LogEntry.TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                groupBy,
                null,
                order
        );

        if(cursor == null || cursor != null && cursor.getCount() == 0){
            return null;
        }else{
            LogRecordsList records = new LogRecordsList(cursor);
            return records;
        }
    }
    /**
     * Uses the file tabtaxidriver.db at version 1; onCreate runs only when that file does not
     * exist yet, and the empty onUpgrade and onDowngrade leave an existing table as it is when the
     * version changes.
     */
    public class SQLDatabaseOpenHelper extends SQLiteOpenHelper {
        // If you change the database schema, you must increment the database version.
        private static final int DATABASE_VERSION = 1;

        private static final String DATABASE_NAME = "tabtaxidriver.db";

        public SQLDatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_APP_LOG_TABLE);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
