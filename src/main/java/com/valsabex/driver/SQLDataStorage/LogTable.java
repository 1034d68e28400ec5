/*
 * Keeps the table and column names in one place, so the CREATE statement, the insert and the
 * cursor reads in this package all use the same strings; LogEntry inherits the _id column name
 * from BaseColumns.
 */
package com.valsabex.driver.SQLDataStorage;

import android.provider.BaseColumns;

public final class LogTable {
    public LogTable(){}
    public static abstract class LogEntry implements BaseColumns{
        public static final String TABLE_NAME = "log";
        public static final String COLUMN_NAME_LOG_TYPE = "type";
        public static final String COLUMN_NAME_LOG_TIME = "datetime";
        public static final String COLUMN_NAME_LOG_DETAIL = "detail";
        public static final String COLUMN_NAME_LOG_DRIVER_ID = "driverid";
        public static final String COLUMN_NAME_LOG_CUSTOMER_ID = "customerid";
        public static final String COLUMN_NAME_LOG_REQUEST_ID = "requestid";
    }
}
