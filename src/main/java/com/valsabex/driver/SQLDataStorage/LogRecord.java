/*
 * Carries one log entry between the log table and the rest of the app: a type code, a timestamp,
 * free detail text and the driver, customer and request ids it refers to. SQLHelper stores it, and
 * LogRecordsList rebuilds it from query rows.
 */
package com.valsabex.driver.SQLDataStorage;

import com.valsabex.driver.util.utils;

import java.util.Date;

public class LogRecord {
    private int logType;
    private Date dateTime;
    private String logDetail;
    private int driverID;
    private int customerID;
    private long requestID;

    public LogRecord() {
    }

    /**
     * Takes the timestamp as a ready Date; setDateTime below is the only path that parses text.
     */
    public LogRecord(int logType, Date dateTime, String logDetail, int driverID, int customerID, long requestID) {
        this.logType = logType;
        this.dateTime = dateTime;
        this.logDetail = logDetail;
        this.driverID = driverID;
        this.customerID = customerID;
        this.requestID = requestID;
    }

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public Date getDateTime() {
        return dateTime;
    }

    /**
     * Stores the Date that utils.dateTimeFormat gives for the text, so the getter and the setter
     * work with different types.
     */
    public void setDateTime(String dateTime) {
        this.dateTime = utils.dateTimeFormat(dateTime);
    }

    public String getLogDetail() {
        return logDetail;
    }

    public void setLogDetail(String logDetail) {
        this.logDetail = logDetail;
    }

    public int getDriverID() {
        return driverID;
    }

    public void setDriverID(int driverID) {
        this.driverID = driverID;
    }

    public int getCustomerID() {
        return customerID;
    }

    public void setCustomerID(int customerID) {
        this.customerID = customerID;
    }

    public long getRequestID() {
        return requestID;
    }

    public void setRequestID(long requestID) {
        this.requestID = requestID;
    }
}
