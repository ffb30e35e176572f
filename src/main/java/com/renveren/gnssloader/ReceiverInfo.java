/*
 * Holds one process-wide record of receiver facts: firmware version strings, an RTX option expiry
 * date, RTK mode, antenna power and external power status, plus the service that antenna height is
 * passed to. Every field is static and every accessor locks on the class object, so threads read
 * and write one shared value per field. Package code fills the values through the setters, and
 * other code reads them through the public getters.
 */
package com.renveren.gnssloader;

import java.util.Date;

public class ReceiverInfo {
    /**
     * Target of setAntennaHeight; it stays null when the instance was created by the no-argument
     * getInstance.
     */
    private static GpsService mGpsService = null;
    private static ReceiverInfo mReceiverInfo = null;
    private static String mGpsFwVersion = "";
    private static String mMslFwVersion = "";
    private static Date mRtxOptionExpiredDate = null;
    private static int mRtkMode = -1;
    private static int mPwrAnt = -1;
    private static  int mExternalPowerStatus = -1;


    private ReceiverInfo(GpsService inst){
        mGpsService = inst;
    }

    /**
     * The first call creates the instance. Later calls bind the new service and reset every cached
     * value to its initial value, so facts read through a previous service do not carry over.
     */
    static ReceiverInfo getInstance(GpsService inst){
        synchronized(ReceiverInfo.class){
            if(mReceiverInfo == null){
                mReceiverInfo = new ReceiverInfo(inst);
            }else{
                mGpsService = inst;
                mGpsFwVersion = "";
                mMslFwVersion = "";
                mRtxOptionExpiredDate = null;
                mRtkMode = -1;
                mPwrAnt= -1;
                mExternalPowerStatus = -1;
            }
            return mReceiverInfo;
        }
    }
    /**
     * Creates the instance with a null service if none exists; it never replaces a service that is
     * already bound.
     */
    public static ReceiverInfo getInstance(){
        synchronized(ReceiverInfo.class){
            if(mReceiverInfo == null) {
                mReceiverInfo = new ReceiverInfo(null);
            }
            return mReceiverInfo;
        }
    }

    public Date getRtxOptionExpiredDate(){
        synchronized(ReceiverInfo.class){
            return mRtxOptionExpiredDate;
        }
    }
    
    void setRtxOptionExpiredDate(Date value){
        synchronized(ReceiverInfo.class){
            mRtxOptionExpiredDate = value;
        }
    }


    public String getGpsFwVersion() {
        synchronized (ReceiverInfo.class) {
            return mGpsFwVersion;
        }
    }

    void setGpsFwVersion(final String version) {
        synchronized (ReceiverInfo.class) {
            mGpsFwVersion = version;
        }
    }

    public String getMslFwVersion() {
        synchronized (ReceiverInfo.class) {
            return mMslFwVersion;
        }
    }

    void setMslFwVersion(final String version) {
        synchronized (ReceiverInfo.class) {
            mMslFwVersion = version;
        }
    }


    public int getRtkMode() {
        synchronized (ReceiverInfo.class) {
            return mRtkMode;
        }
    }

    void setRtkMode(int i) {
        synchronized (ReceiverInfo.class) {
            mRtkMode = i;
        }
    }

    public void setAntennaHeight(double antennaHeight){
        synchronized(ReceiverInfo.class){
            // With no bound service the height is dropped without error.
            if(mGpsService!= null)
                mGpsService.setAntennaHeight(antennaHeight);
        }
    }


    public int getPwrAnt(){
        synchronized (ReceiverInfo.class) {
            return mPwrAnt;
        }
    }
    void setPwrAnt(int val){
        synchronized (ReceiverInfo.class) {
            mPwrAnt = val;
        }
    }

    void setPowerStatus(int val){
        synchronized (ReceiverInfo.class) {
            mExternalPowerStatus = val;
        }
    }
    public int getPowerStatus(){
        synchronized (ReceiverInfo.class) {
            return mExternalPowerStatus;
        }
    }

}
