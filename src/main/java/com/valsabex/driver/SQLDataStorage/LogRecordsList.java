/*
 * Converts a cursor from the log table query into a list of LogRecord objects, looking each column
 * up by name so the cursor's column order does not matter; SQLHelper.readListOfLogRecords builds
 * one from a non-empty result.
 */
package com.valsabex.driver.SQLDataStorage;

import android.database.Cursor;

import com.valsabex.driver.util.utils;

import java.util.ArrayList;
import java.util.List;

public class LogRecordsList {
    /**
     * Stays null after the no-argument constructor, so getLogRecordsList then returns null.
     */
    private List<LogRecord> logRecords;
    public LogRecordsList() {
    }

    public LogRecordsList(Cursor cursor) {
        logRecords = new ArrayList<LogRecord>();
        int count = cursor.getCount();
        // Calls moveToPosition for each index, so the cursor's position before this constructor
        // runs has no effect.
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            LogRecord logRecord = new LogRecord(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(LogTable.LogEntry.COLUMN_NAME_LOG_TYPE)),
                    utils.dateTimeFormat(cursor.getString(
                            cursor.getColumnIndexOrThrow(LogTable.LogEntry.COLUMN_NAME_LOG_TIME))),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(LogTable.LogEntry.COLUMN_NAME_LOG_DETAIL)),
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(LogTable.LogEntry.COLUMN_NAME_LOG_DRIVER_ID)),
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(LogTable.LogEntry.COLUMN_NAME_LOG_CUSTOMER_ID)),
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(LogTable.LogEntry.COLUMN_NAME_LOG_REQUEST_ID)));
            // Index i always equals the list's size here, so this appends the records in cursor
            // order.
            logRecords.add(i, logRecord);
        }
    }
    public List<LogRecord> getLogRecordsList(){
        return logRecords;
    }
}
