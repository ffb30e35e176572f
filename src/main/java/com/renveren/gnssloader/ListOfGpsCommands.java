/*
 * Abstract base for a receiver command set: subclasses implement the many abstract query, enable
 * and set commands, and the shared putCommand overloads write raw bytes to the Bluetooth socket
 * held here. The socket can be swapped with changeBluetoothSocket, and the receiver model is
 * tracked in mDeviceType, which starts as UNKNOWN. Writes are best effort: with no socket, a
 * disconnected socket or a null output stream nothing is sent, and write failures are logged
 * rather than thrown, so callers get no signal that a command was lost.
 */
package com.renveren.gnssloader;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings("unused")
public abstract class ListOfGpsCommands
{
	static final String TAG ="ListGpsCommands";
	
	/**
	 * Copied from Satellites.DBG when each instance is created, so later changes to that flag do
	 * not reach existing instances.
	 */
	boolean DBG = Satellites.DBG;

	/**
	 * A null socket makes both putCommand overloads do nothing.
	 */
	BluetoothSocketExt mBluetoothSocket = null;
	
	private DeviceType mDeviceType = DeviceType.UNKNOWN;
	
	public static enum DeviceType {
		UNKNOWN, SP60, SP80, MB1, MB2, PROMARK700
	}
	
	ListOfGpsCommands(BluetoothSocketExt bSocket)
	{
		mBluetoothSocket = bSocket;
	}
	
	public DeviceType getDeviceType()
	{
		return mDeviceType;
	}
	
	public void setDeviceType(DeviceType documentType)
	{
		mDeviceType = documentType;
	}
	
	/**
	 * Writes the whole buffer in one call, and only when the socket reports isConnected; the check
	 * and the write are separate steps, so a socket that drops in between shows up as an
	 * IOException.
	 */
	public void putCommand(byte[] buffer)
	{
		if (mBluetoothSocket != null){
			try
			{
				if (mBluetoothSocket.isConnected())
				{
					OutputStream socketOutputSream = mBluetoothSocket.getOutputSream();
					if(socketOutputSream != null){
						// Locking on the stream itself keeps writes from threads that share this
						// stream from interleaving their bytes, as long as every writer locks the
						// same object.
						synchronized (socketOutputSream)
						{
							socketOutputSream.write(buffer);
						}
					}
				}
			} 
			catch (NullPointerException e)
			{
				// A NullPointerException raised while writing, such as from a null buffer, is
				// logged at debug level and swallowed.
				Log.d(TAG, "Null pointer exception");
			}
			catch (IOException e)
			{
				// An IOException is only logged; the command is not retried.
				Log.e(TAG, "Write is fail");
			}
		}
	}
		
	/**
	 * Sends only the first size bytes of buffer; a negative size or one larger than buffer.length
	 * makes OutputStream.write throw IndexOutOfBoundsException, which is not caught here.
	 */
	public void putCommand(byte[] buffer, int size)
	{
		if (mBluetoothSocket != null){
			try
			{
				if (mBluetoothSocket.isConnected())
				{
					OutputStream socketOutputSream = mBluetoothSocket.getOutputSream();
					if(socketOutputSream != null){
					synchronized (socketOutputSream)
					{
							socketOutputSream.write(buffer, 0, size);
					}
					}
				}
			} 
			catch (NullPointerException e)
			{
				Log.d(TAG, "Null pointer exception");
			}
			catch (IOException e)
			{
				Log.e(TAG, "Write is fail");
			}
		}
	}
	
	/**
	 * Later putCommand calls write to the new socket; passing null turns them into no-ops.
	 */
	public void changeBluetoothSocket(BluetoothSocketExt bSocket)
	{
		mBluetoothSocket = bSocket;
	}
	
	public abstract void reset(int type);
	public abstract void setIdle(int powerMode, int antennaMode);

	public abstract void enableSsbMessage();
	public abstract void enableSbdMessage();
	public abstract void enableSgaMessage();
	public abstract void enableGgaMessage();
	public abstract void enableDtmMessage();
	public abstract void enableRmcMessage();
	public abstract void enableGstMessage();
	public abstract void enableGsaMessage();
	public abstract void enableGsvMessage();
	public abstract void enableZdaMessage();
	public abstract void enableSqzMessage();
	
	public abstract void enableAtmAtr();
	public abstract void enableAtmDat();
	public abstract void enableAtmNav();
	public abstract void enableAtmPvt();
	public abstract void enableAtmRnx();

	public abstract void disableNmeaMessages();
	public abstract void disableAtomMessages();
	
	public abstract void queryGpsFwVersionMessage();
	public abstract void queryPowerStatusMessage();
	public abstract void queryMslFwVersionMessage(boolean isAuto);
	public abstract void queryAntennaName();	
	public abstract void queryOptionMessage();
	public abstract void queryOptionExpMessage();

	public abstract void queryL1band();
	public abstract void setL1band(boolean isOn);
	public abstract void queryL2band();
	public abstract void setL2band(boolean isOn);
	public abstract void queryLband();
	public abstract void setLBandMode(boolean isOn);

	public abstract void queryListOfFilesReceiver(int type);
	public abstract void queryPrtMessage();
	public abstract void startFileTransfer(String fileName, int blockSize, int offset, int fileSize, int type);
	public abstract void deleteFile(int type, String fileName);
	public abstract void createFileIntoReceiver(int type, String fileName, int size);
	/**
	 * Unlike the other file commands, blockNumber and type are single bytes here while fileSize
	 * stays an int.
	 */
	public abstract void writeDataToFile(byte[] transactionId, byte blockNumber, byte[] actualDataBlock, byte[] checksum, int fileSize, byte type);
	
	public abstract void setInternalUpgradeMode();
	public abstract void upgradeFirmware(String fileName);
	public abstract void setModeZeroForFirmwareUpgrade();
	
	public abstract void setRawDataRecordingMode(boolean rdrEnable);
	public abstract void queryRawDataRecordingMode();
	public abstract void queryAtlDataRecordingMode();
	
	public abstract void installReceiverOption(String optionNumber, String year);
	public abstract void removeReceiverOption(String specialOption);
	public abstract void resetReceiver();

	public abstract void queryUploadState();
	
	public abstract void configureSession();
	public abstract void startSession();
	public abstract void stopSession();
	
	/**
	 * seconds is a double, so fractional seconds can be passed.
	 */
	public abstract void setZdaTime(int hour, int minute, double seconds, int day, int month, int year);
		
	
	/**
	 * The constants at the end of this class give values only for SP60, SP80 and PROMARK700; none
	 * is defined for MB1 or MB2.
	 */
	public abstract double getDistL1PhaseCenterArp();
	
	//commands related to TERIASAT
	public abstract void queryExternalAntennaStatus();
	public abstract void setExternalAntennaName(String antennaName);
	public abstract void setPowerEthernetPort(boolean isOn);
	public abstract void queryTERIAsatInfo();
	
	public abstract void setSbaTrackingStatus(boolean aSetOn);
	public abstract void querySbaTrackingStatus();
	public abstract void setQzsTrackingStatus(boolean aSetOn);
	public abstract void queryQzsTrackingStatus();
	public abstract void setBdsTrackingStatus(boolean aSetOn);
	public abstract void queryBdsTrackingStatus();
	public abstract void setGalTrackingStatus(boolean aSetOn);
	public abstract void queryGalTrackingStatus();
	public abstract void setGloTrackingStatus(boolean aSetOn);
	public abstract void queryGloTrackingStatus();
	public abstract void setGpsTrackingStatus(boolean aSetOn);
	public abstract void queryGpsTrackingStatus();
	
	public abstract void setRtxDatumTransformationDefault();
	public abstract void setPhaseCenterReductionMode();
	public abstract void setInternalAntennaName(String antennaName);
	public abstract void setPinSettings(int pinNumber, String pinFunction);
	public abstract void setWaasMode(boolean enable);
	public abstract void setBaudRate(int baudRateCommand);
	public abstract void setReceiverName(String name);
	public abstract void setAntennaHeight(double height);
	public abstract void scanBluetoothDevices();
	public abstract void queryListScannedBluetoothDevices();

	public abstract void configuringMsensor(String strWhatToSet, int iPower, int iOutRate);
	
	//constants for defining the distance from the L1 Phase Center to Antenna Reference Point (ARP)
	static final double DIST_L1_PHASE_CENTER_AND_ARP_SP60 = 0.0687;
	static final double DIST_L1_PHASE_CENTER_AND_ARP_SP80 = 0.0846;
	static final double DIST_L1_PHASE_CENTER_AND_ARP_PROMARK700 = 0.0782;

	public static enum AntennaReductionMode {PC1, SPT, ARP};
}
