/*
 * Builds the ASCII command lines for one receiver family and sends each one through the inherited
 * putCommand. Set commands start with "$PASHS", queries with "$PASHQ", and every line ends in CR
 * LF. Message-output, port and logging commands take the port letter from mPort. Some commands are
 * sent only for certain device types, which are read from getDeviceType(). File writes are the one
 * binary path: writeDataToFile assembles a frame in the shared mBuffer and sends it with an
 * explicit length. Each method logs its command with the last two characters (the CR LF) removed;
 * some do this only when DBG is set.
 */
package com.renveren.gnssloader;

import android.util.Log;

import java.util.Locale;

public class ListOfBlazeCommands extends ListOfGpsCommands {
    static final String TAG = "ListOfBlazeCommands";

    /**
     * Port letter placed into the NME, ATM and PRT commands; it stays 'C' unless the two-argument
     * constructor supplies another.
     */
    char mPort = 'C';

    /**
     * Leaves mPort at 'C' and does not call setDeviceType, so the type-gated methods act on
     * whatever type the superclass already holds.
     */
    ListOfBlazeCommands(BluetoothSocketExt socket) {
        super(socket);
    }

    /**
     * The device type is set to SP60 whatever port is given, so every gated method behaves as for
     * SP60 until the type is changed elsewhere.
     */
    ListOfBlazeCommands(char port, BluetoothSocketExt socket) {
        super(socket);
        mPort = port;
        setDeviceType(DeviceType.SP60);
    }

    /**
     * Scratch buffer used only by writeDataToFile and overwritten on every call, so two writes
     * must not overlap. A frame longer than 65000 bytes throws ArrayIndexOutOfBoundsException.
     */
    byte mBuffer[] = new byte[65000];



    // Not supported on this receiver family.
    @Override
    public void setIdle(int pTime, int batteryLevel){
    }

    /**
     * Enables the GGA message on the configured port.
     */
    @Override
    public void enableGgaMessage()	{
        // Every NME enable command follows the pattern "$PASHS,NME,<message>,<port>,ON". With the
        // default port this gives "$PASHS,NME,GGA,C,ON" followed by CR LF.
        String command = String.format("$PASHS,NME,GGA,%c,ON\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }


    /*
     * Resets the device using the given INI mode index.
     */
    @Override
    public void reset(int index) {
        // The index is inserted as a decimal number; for example, reset(2) sends "$PASHS,INI,2".
        String command = String.format("$PASHS,INI,%d\r\n", index);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * Uses the same NME pattern as enableGgaMessage; only the message name differs, as in the GSA,
     * GST, RMC, GSV and DTM methods below.
     */
    @Override
    public void enableZdaMessage() {
        String command = String.format("$PASHS,NME,ZDA,%c,ON\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void enableGsaMessage() {
        String command = String.format("$PASHS,NME,GSA,%c,ON\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }


    @Override
    public void enableGstMessage()	{
        String command = String.format("$PASHS,NME,GST,%c,ON\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void enableRmcMessage()	{
        String command = String.format("$PASHS,NME,RMC,%c,ON\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void enableGsvMessage() {
        String command = String.format("$PASHS,NME,GSV,%c,ON\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void enableDtmMessage() {
        String command = String.format("$PASHS,NME,DTM,%c,ON\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * Sent only for SP60 and SP80; for any other type nothing is sent and no error is raised.
     */
    @Override
    public void queryPowerStatusMessage() {
        DeviceType deviceType = getDeviceType();
        if(
            deviceType == DeviceType.SP60  ||
            deviceType == DeviceType.SP80
        ) {
            String command = "$PASHQ,PWR\r\n";
            putCommand(command.getBytes());
            if (DBG)
                Log.d(TAG, command.substring(0, command.length() - 2));
        }
    }

    /**
     * Sent for every type except PROMARK700. The argument is appended, so 0 gives
     * "$PASHQ,FIL,LST,0".
     */
    @Override
    public void queryListOfFilesReceiver(int arg) {
        DeviceType deviceType = getDeviceType();
        if(
            deviceType != DeviceType.PROMARK700
        ) {
            String command = String.format("$PASHQ,FIL,LST,%d\r\n", arg);
            putCommand(command.getBytes());
            if (DBG) Log.d(TAG, command.substring(0, command.length() - 2));
        }
    }

    /**
     * Uses the ALL keyword with mPort in place of a single message name.
     */
    @Override
    public void disableNmeaMessages() {
        String command = String.format("$PASHS,NME,ALL,%c,OFF\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * The ATM counterpart of disableNmeaMessages, with the same ALL keyword and port.
     */
    @Override
    public void disableAtomMessages() {
        String command = String.format("$PASHS,ATM,ALL,%c,OFF\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * When showConfig is true, ",1" is appended to the RID query. This log line is written whether
     * or not DBG is set.
     */
    @Override
    public void queryMslFwVersionMessage(boolean showConfig) {
        String command;
        if (showConfig) {
            command = "$PASHQ,RID,1\r\n";
        } else {
            command = "$PASHQ,RID\r\n";
        }
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }


    @Override
    public void queryOptionExpMessage() {
        String command = "$PASHQ,OPTION,EXP\r\n";
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }


    /**
     * Sends nothing on this receiver family.
     */
    @Override
    public void queryGpsFwVersionMessage() {

    }


    @Override
    public void queryOptionMessage() {
        String command = "$PASHQ,OPTION\r\n";
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void queryPrtMessage() {
        String command = "$PASHQ,PRT\r\n";
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * Sends nothing; session control goes through startSession and stopSession.
     */
    @Override
    public void configureSession() {

    }

    /**
     * This is not an override and does nothing. Java names are case-sensitive, so this method is
     * distinct from stopSession, which sends ATL OFF.
     */
    public void StopSession(String szFilenameLogSession) {

    }


    /**
     * %S upper-cases its argument, but both arguments are already upper case, so the result is
     * "$PASHS,ETH,ON" or "$PASHS,ETH,OFF".
     */
    @Override
    public void setPowerEthernetPort(boolean power) {
        String command;
        if (power) {
            command = String.format("$PASHS,ETH,%S\r\n", "ON");
        } else {
            command = String.format("$PASHS,ETH,%S\r\n", "OFF");
        }
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * Sends exactly the same bytes as setSbaTrackingStatus with the same flag.
     */
    @Override
    public void setWaasMode(boolean enableWaas) {
        String command;
        if (enableWaas) {
            command = "$PASHS,SBA,ON\r\n";
        } else {
            command = "$PASHS,SBA,OFF\r\n";
        }
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * Skipped only for SP80; every other type, including one never set, gets the GLB command.
     */
    @Override
    public void setLBandMode(boolean enableLBand) {
        if (getDeviceType() != DeviceType.SP80) {
            String command;
            if (enableLBand) {
                command = "$PASHS,GLB,ON\r\n";
            } else {
                command = "$PASHS,GLB,OFF\r\n";
            }
            putCommand(command.getBytes());
            Log.d(TAG, command.substring(0, command.length() - 2));
        }
    }

    /**
     * Clears ATL recording, which startSession sets; queryAtlDataRecordingMode asks for the
     * current state.
     */
    @Override
    public void stopSession() {
        String command = "$PASHS,ATL,OFF\r\n";
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }


    @Override
    public void startSession() {
        String command = "$PASHS,ATL,ON\r\n";
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    public void beeperSetUp(boolean bEnableBeep){
        String command;
        if(bEnableBeep)
            command = "$PASHS,BEEP,ON\r\n";
        else
            command = "$PASHS,BEEP,OFF\r\n";

        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void scanBluetoothDevices() {
        String command = "$PASHS,BTH,SCN\r\n";
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void queryListScannedBluetoothDevices() {
        String command = "$PASHQ,BTH,SCN\r\n";
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void queryRawDataRecordingMode() {
        String command = "$PASHQ,REC\r\n";
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void queryL1band() {
        String command = "$PASHQ,GL1\r\n";
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setL1band(boolean bEnable) {

        String command;
        if (bEnable) {
            command = "$PASHS,GL1,ON\r\n";
        } else {
            command = "$PASHS,GL1,OFF\r\n";
        }
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void queryL2band() {
        String command = "$PASHQ,GL2\r\n";
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setL2band(boolean bEnable) {

        String command;
        if (bEnable) {
            command = "$PASHS,GL2,ON\r\n";
        } else {
            command = "$PASHS,GL2,OFF\r\n";
        }
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void queryLband() {
        String command = "$PASHQ,GLB\r\n";
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void queryAtlDataRecordingMode() {
        String command = "$PASHQ,ATL\r\n";
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * The REC setting uses Y and N rather than ON and OFF, and is separate from the ATL state
     * switched by the session methods.
     */
    @Override
    public void setRawDataRecordingMode(boolean onOff){
        String command;
        if (onOff) {
            command = "$PASHS,REC,Y\r\n";
        } else {
            command = "$PASHS,REC,N\r\n";
        }
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setRtxDatumTransformationDefault() {
        String command = "$PASHS,RTX,DTM,ON,AUTO,AUTO\r\n";
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * The SQZ, SBD, SSB and SGA methods follow the same NME pattern with mPort.
     */
    @Override
    public void enableSqzMessage() {
        String command = String.format("$PASHS,NME,SQZ,%c,ON\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void enableSbdMessage() {
        String command = String.format("$PASHS,NME,SBD,%c,ON\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void enableSsbMessage() {
        String command = String.format("$PASHS,NME,SSB,%c,ON\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void enableSgaMessage() {
        String command = String.format("$PASHS,NME,SGA,%c,ON\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }


    /**
     * Reads only the stored device type and sends nothing. It returns 0.0846 for SP80, 0.0687 for
     * SP60, and 0.0 for any other type.
     */
    @Override
    public double getDistL1PhaseCenterArp() {
        double distPcArp = 0.0;
        if (getDeviceType() == DeviceType.SP80)
            distPcArp = 0.0846;
        else if (getDeviceType() == DeviceType.SP60)
            distPcArp = 0.0687;
        return distPcArp;
    }

    @Override
    public void setAntennaHeight(double dAntennaHeight) {
        // Locale.US makes the decimal separator a period whatever the device locale. %.3f keeps
        // three decimals, so 1.5 becomes "$PASHS,ANH,1.500".
        String command = String.format(Locale.US, "$PASHS,ANH,%.3f\r\n", dAntennaHeight);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setPhaseCenterReductionMode() {
        //PC1 = phase center reduction mode
        String command = "$PASHS,ANR,PC1\r\n";
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * %C upper-cases the port, so a port of 'c' is sent here as 'C', while the %c commands send it
     * unchanged.
     */
    @Override
    public void enableAtmPvt() {
        // Set rate to 1. See command manual for other options
        String command = String.format("$PASHS,ATM,PVT,%C,ON,1.0,&COO,ERR,LCY\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void enableAtmNav(){
        // Unlike the PVT, DAT, RNX and ATR commands, this one uses %c, so the port letter is sent
        // with its case unchanged.
        String command = String.format("$PASHS,ATM,NAV,%c,ON,&EPH,ALM,GIT,GFT\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * %C upper-cases the port letter, as in enableAtmPvt.
     */
    @Override
    public void enableAtmDat() {
        // Output Correction.See command manual for other options
        String command = String.format("$PASHS,ATM,DAT,%C,ON,&COR,EXT\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * %C upper-cases the port; the fixed fields after ON are sent exactly as written.
     */
    @Override
    public void enableAtmRnx() {
        // Enable RNX Logging. See command manual for other options
        String command = String.format("$PASHS,ATM,RNX,%C,ON,1.0,&SCN,0\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * %C upper-cases the port; the ANM, RNM, ARP and CPB list is fixed.
     */
    @Override
    public void enableAtmAtr() {
        // Enable ATR Logging. See command manual for other options
        String command = String.format("$PASHS,ATM,ATR,%C,ON,&ANM,RNM,ARP,CPB\r\n", mPort);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * String.format has no specifiers to fill here, so the literal is returned unchanged; the same
     * holds for the other tracking queries.
     */
    @Override
    public void queryGpsTrackingStatus(){
        String command = String.format("$PASHQ,GPS\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void queryGloTrackingStatus(){
        String command = String.format("$PASHQ,GLO\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void queryGalTrackingStatus(){
        String command = String.format("$PASHQ,GAL\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void querySbaTrackingStatus(){
        String command = String.format("$PASHQ,SBA\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void queryBdsTrackingStatus(){
        String command = String.format("$PASHQ,BDS\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void queryQzsTrackingStatus(){
        String command = String.format("$PASHQ,QZS\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * Each constellation setter sends "<system>,ON" or "<system>,OFF"; the GLO, GAL, SBA, BDS and
     * QZS versions differ only in the system name.
     */
    @Override
    public void setGpsTrackingStatus(boolean bOn){
        String command;
        if(bOn)
            command = String.format("$PASHS,GPS,ON\r\n");
        else
            command = String.format("$PASHS,GPS,OFF\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setGloTrackingStatus(boolean bOn){
        String command;
        if(bOn)
            command = String.format("$PASHS,GLO,ON\r\n");
        else
            command = String.format("$PASHS,GLO,OFF\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setGalTrackingStatus(boolean bOn){
        String command;
        if(bOn)
            command = String.format("$PASHS,GAL,ON\r\n");
        else
            command = String.format("$PASHS,GAL,OFF\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setSbaTrackingStatus(boolean bOn){
        String command;
        if(bOn)
            command = String.format("$PASHS,SBA,ON\r\n");
        else
            command = String.format("$PASHS,SBA,OFF\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setBdsTrackingStatus(boolean bOn){
        String command;
        if(bOn)
            command = String.format("$PASHS,BDS,ON\r\n");
        else
            command = String.format("$PASHS,BDS,OFF\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setQzsTrackingStatus(boolean bOn){
        String command;
        if(bOn)
            command = String.format("$PASHS,QZS,ON\r\n");
        else
            command = String.format("$PASHS,QZS,OFF\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }


    /**
     * Logs the whole command, including its CR LF, unlike the other methods, which strip the last
     * two characters.
     */
    @Override
    public void queryTERIAsatInfo(){
        String command = String.format("$PASHQ,TRS\r\n");
        putCommand(command.getBytes());
        Log.d(TAG, command);
    }

    /**
     * Sent only for MB1 and MB2; this also applies to the three antenna-name methods that follow.
     */
    @Override
    public void queryExternalAntennaStatus() {
        DeviceType deviceType = getDeviceType();
        if(
            deviceType == DeviceType.MB2  ||
            deviceType == DeviceType.MB1
        ) {
            String command = String.format("$PASHQ,AST\r\n");
            putCommand(command.getBytes());
            if (DBG) Log.d(TAG, command.substring(0, command.length() - 2));
        }
    }

    /**
     * Targets antenna index 2. An empty name produces "$PASHS,2,ANP,OWN,," and a null name throws
     * NullPointerException from isEmpty() before anything is sent.
     */
    @Override
    public void setExternalAntennaName(String name) {
        DeviceType deviceType = getDeviceType();
        if(
            deviceType == DeviceType.MB2  ||
            deviceType == DeviceType.MB1
        ) {
            String command;
            if (!name.isEmpty())
                command = String.format("$PASHS,2,ANP,OWN,%s\r\n", name);
            else
                command = String.format("$PASHS,2,ANP,OWN,,\r\n");
            putCommand(command.getBytes());
            Log.d(TAG, command.substring(0, command.length() - 2));
        }
    }

    /**
     * Targets antenna index 1 with no empty check, so an empty name leaves the last field blank
     * and a null name is formatted as "null".
     */
    @Override
    public void setInternalAntennaName(String name) {
        DeviceType deviceType = getDeviceType();
        if(
            deviceType == DeviceType.MB2  ||
            deviceType == DeviceType.MB1
        ) {
            String command = String.format("$PASHS,1,ANP,OWN,%s\r\n", name);
            putCommand(command.getBytes());
            if (DBG) Log.d(TAG, command.substring(0, command.length() - 2));
        }
    }

    @Override
    public void queryAntennaName() {
        DeviceType deviceType = getDeviceType();
        if(
            deviceType == DeviceType.MB2  ||
            deviceType == DeviceType.MB1
        ) {
            String command = String.format("$PASHQ,ANP,OWN\r\n");
            putCommand(command.getBytes());
            Log.d(TAG, command.substring(0, command.length() - 2));
        }
    }


    /**
     * Sends "UPL,PAR" with no further fields, whereas setInternalUpgradeMode adds "MOD,0".
     */
    @Override
    public void setModeZeroForFirmwareUpgrade(){
        String command;
        command = String.format("$PASHS,UPL,PAR\r\n");
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * Fields are sent in argument order; for example, (0, "a", 100) gives
     * "$PASHS,FIL,WRT,OPN,0,a,100".
     */
    @Override
    public void createFileIntoReceiver(int storageDriver, String splitName, int lenghtOfFileToUpload) {
        String command = String.format("$PASHS,FIL,WRT,OPN,%d,%s,%d\r\n", storageDriver, splitName, lenghtOfFileToUpload);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * The location string is inserted exactly as given.
     */
    @Override
    public void upgradeFirmware(String strUpgradeFileLocation){
        String command = String.format("$PASHS,UPL,UPG,%s\r\n", strUpgradeFileLocation);
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }

    /**
     * Builds the frame as the header, the storage driver bytes, the separator, the length bytes,
     * the first iOffset bytes of the file block, the checksum byte, and then CR LF. No commas are
     * added between parts, so the caller's bytes must already carry the format the receiver
     * expects.
     */
    @Override
    public void writeDataToFile(byte[] storageDriverBytes, byte separator, byte[] dataLengthBytes, byte[] fileBlockBytes, int iOffset, byte checkSumByte) {
        byte[] szHeader=null;
        szHeader = "$PASHS,FIL,WRT,DAT,".getBytes();
        // iIdx counts the bytes written so far and ends as the frame length passed to putCommand.
        int iIdx = 0;
        // The header is 19 bytes. With a 1-byte driver, a 1-byte separator, 3 length bytes,
        // iOffset 512, a checksum and CR LF, the frame is 19+1+1+3+512+1+2 = 539 bytes.
        for(int i = 0; i < szHeader.length; i++) {
            mBuffer[iIdx++] = szHeader[i];
        }

        for(int i = 0; i < storageDriverBytes.length; i++) {
            mBuffer[iIdx++] = storageDriverBytes[i];
        }
        mBuffer[iIdx++] = separator;
        for(int i = 0; i < dataLengthBytes.length; i++) {
            mBuffer[iIdx++] = dataLengthBytes[i];
        }
        // Only iOffset bytes are copied, so iOffset must not exceed fileBlockBytes.length;
        // otherwise ArrayIndexOutOfBoundsException is thrown.
        for(int i = 0; i < iOffset; i++) {
            mBuffer[iIdx++] = fileBlockBytes[i];
        }
        mBuffer[iIdx++] = checkSumByte;
        mBuffer[iIdx++] = '\r';
        mBuffer[iIdx++] = '\n';
        // The buffer is passed with the length iIdx, since bytes beyond iIdx are left over from
        // earlier, longer frames.
        putCommand(mBuffer, iIdx);
        // Logs only the header text, because the frame holds binary data.
        if (DBG) Log.d(TAG, "$PASHS,FIL,WRT,DAT,.." );
    }

    @Override
    public void setBaudRate(int iBaudRate){
        String strPort;
        // For example, mPort 'C' and 115200 give "$PASHS,PRT,C,115200".
        strPort = String.format("$PASHS,PRT,%c,%d\r\n", mPort, iBaudRate);
        putCommand(strPort.getBytes());
        Log.d(TAG, strPort.substring(0, strPort.length()-2));
    }

    @Override
    public void startFileTransfer(String strFileName, int iStartAddress, int iFileLenghtRounded, int iSingleBlockSize, int iCheckSum) {
        // The five fields follow the parameter order: name, start address, rounded length, block
        // size and checksum.
        String command = String.format("$PASHS,FIL,GET,%s,%d,%d,%d,%d\r\n", strFileName,
                iStartAddress, iFileLenghtRounded, iSingleBlockSize, iCheckSum);

        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void deleteFile(int iStorageDrive, String strFileId) {
        // The empty field between the drive and the file id is part of the command; for example,
        // (0, "abc") gives "$PASHS,FIL,DEL,0,,abc".
        String command = String.format("$PASHS,FIL,DEL,%d,,%s\r\n" , iStorageDrive, strFileId);
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void configuringMsensor(String strWhatToSet, int iPower, int iOutRate) {
        // %S upper-cases strWhatToSet before it is sent, while the two numbers are sent as
        // decimals.
        String command = String.format("$PASHS,SNS,%S,%d,%d\r\n",strWhatToSet, iPower, iOutRate );
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setPinSettings(int iPinNumber, String strActiveDirection) {
        // %S upper-cases strActiveDirection, so "in" and "IN" produce the same command.
        String command = String.format("$PASHS,PIN,%d,%S\r\n",iPinNumber, strActiveDirection );
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setReceiverName(String strReceiverName) {
        // The name is inserted exactly as given, with no check on its contents.
        String command = String.format("$PASHS,RCP,OWN,%s\r\n", strReceiverName);
        putCommand(command.getBytes());
        if (DBG) Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void installReceiverOption(String strReceiverName, String strCode) {
        // Both strings are inserted exactly as given, in argument order.
        String command = String.format("$PASHS,OPTION,%s,%s\r\n", strReceiverName, strCode);
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void resetReceiver() {
        String command = String.format("$PASHS,RST\r\n");
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setZdaTime(int iHour, int iMinute, double dSecond, int iDay, int iMonth, int iYear){
        // Hour and minute are zero-padded to two digits, and seconds are padded to width 5 with
        // two decimals, so 9, 5 and 7.5 give "090507.50". The year is padded with spaces, not
        // zeros.
        String command = String.format(Locale.ENGLISH, "$PASHS,ZDA,%02d%02d%05.2f,%02d,%02d,%4d\r\n", iHour, iMinute, dSecond, iDay, iMonth, iYear);
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void queryUploadState(){
        String command= "$PASHQ,UPL\r\n";
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void setInternalUpgradeMode(){
        // This is the longer form of the "UPL,PAR" command sent by setModeZeroForFirmwareUpgrade,
        // with "MOD,0" appended.
        String command= "$PASHS,UPL,PAR,MOD,0\r\n";
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }

    @Override
    public void removeReceiverOption(String strOptionName){
        // %S upper-cases the option name, and the fixed value 0 is appended after it.
        String command = String.format(Locale.ENGLISH,"$PASHS,OPTION,%S,0\r\n", strOptionName);
        putCommand(command.getBytes());
        Log.d(TAG, command.substring(0, command.length()-2));
    }

}
