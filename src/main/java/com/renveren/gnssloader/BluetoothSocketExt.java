/*
 * Wraps one link to a GNSS receiver behind a single connect/close/stream API and picks the
 * transport once, in the constructor, from the address string. When the address equals
 * serialPortInterface, calls go to the native GNSSJni device and a
 * SerialInputStream/SerialOutputStream pair. Any other address gets a Bluetooth RFCOMM socket for
 * that device. Every method branches on IsSerialInterface(), and the address is only assigned in
 * the constructor, so an instance keeps its mode. Callers construct it, call connect(), read and
 * write through the returned streams, then call close().
 */
package com.renveren.gnssloader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.teltelio.sbas.GNSSJni;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothSocketExt  {

    private final static String TAG = "BluetoothSocketExt";
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mBluetoothSocket = null;
    private String mBlutoothAddress = null;

    /**
     * Passing this exact string (case-sensitive equals) selects the serial path. It is public and
     * not final, so reassigning it changes how existing instances classify themselves on their
     * next call.
     */
    public static String serialPortInterface = "SerialPortInterface";

    private SerialInputStream serialInputStream = null;
    private SerialOutputStream serialOutputStream = null;

    /**
     * blutoothAddress must not be null, since IsSerialInterface() calls equals on it. enable()
     * only requests that the radio be turned on, so it may still be off when getRemoteDevice and a
     * later connect() run.
     */
    public BluetoothSocketExt(String blutoothAddress) {
        Log.d(TAG, "BluetoothSocketExt");

        mBlutoothAddress = blutoothAddress;

        if (IsSerialInterface() == false) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter.isEnabled() == false) {
                mBluetoothAdapter.enable();
            }

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBlutoothAddress);

            // The SPP UUID is not used; the socket is created on RFCOMM channel 1 through the hidden API
            try
            {
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                Method m = device.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                // On any of the failures caught below mBluetoothSocket stays null: isConnected and
                // the stream getters then report false or null, connect and close throw IOException.
                mBluetoothSocket = (BluetoothSocket)m.invoke(device, 1);
            } catch (NoSuchMethodException e1) {
                Log.e(TAG, "mBluetoothSocket fail");
            } catch (IllegalAccessException e2) {
                Log.e(TAG, "mBluetoothSocket fail");
            } catch (InvocationTargetException e3) {
                Log.e(TAG, "mBluetoothSocket fail");
            } catch (NullPointerException e4) {
                Log.e(TAG, "mBluetoothSocket fail");
            } catch (IllegalArgumentException e5) {
                Log.e(TAG, "mBluetoothSocket fail");
            }
        }
        else {
            serialInputStream = new SerialInputStream();
            serialOutputStream = new SerialOutputStream();
        }
    }

    public boolean IsSerialInterface() {
        return mBlutoothAddress.equals(serialPortInterface);
    }

    public void connect() throws IOException {
        Log.d(TAG, "call connect()");

        if (IsSerialInterface() == false) {
            if (mBluetoothSocket == null)
                throw new IOException("mBluetoothSocket fail");
            mBluetoothSocket.connect();
        }
        else {
            // Thanks to short-circuiting, openDevice() runs only when the device is not already
            // open, so a repeated connect() does nothing. A failed open throws an IOException with
            // no message.
            if (!GNSSJni.isOpen() && !GNSSJni.openDevice())
                throw new IOException();
        }
    }

    public void close() throws IOException {
        Log.d(TAG, "Close");

        if (IsSerialInterface() == false) {
            if (mBluetoothSocket == null)
                throw new IOException("mBluetoothSocket fail");
            mBluetoothSocket.close();
        }
        else {
            // With both stream references gone, getInputSream and getOutputSream return null and
            // reset() does nothing for the rest of this object's life, even if connect() reopens
            // the native device.
            GNSSJni.closeDevice();
            serialInputStream = null;
            serialOutputStream = null;
        }
    }

    public boolean isConnected() {
        if (IsSerialInterface() == false) {
            if (mBluetoothSocket != null)
                return mBluetoothSocket.isConnected();
            else
                return false;
        }
        else
            return (GNSSJni.isOpen()) ? true : false;
    }

    public InputStream getInputSream() throws IOException {
        if (IsSerialInterface() == false) {
            // Returns null instead of throwing when socket creation failed, so callers must check
            // the result for null.
            if (mBluetoothSocket != null)
                return mBluetoothSocket.getInputStream();
            else
                return null;
        }
        else
            return (InputStream)serialInputStream;
    }

    public OutputStream getOutputSream() throws IOException {
        if (IsSerialInterface() == false) {
            if (mBluetoothSocket != null)
                return mBluetoothSocket.getOutputStream();
            else
                return null;
        }
        else
            return (OutputStream)serialOutputStream;
    }

    /**
     * Serial mode has no adapter, so it reports true and does nothing.
     */
    boolean cancelDiscovery() {
        boolean ret = true;
        if (IsSerialInterface() == false)
            ret = mBluetoothAdapter.cancelDiscovery();
        return ret;
    }

    /**
     * Only acts in serial mode and only between construction and close(), while serialInputStream
     * still exists.
     */
    void reset() {
        if (IsSerialInterface()) {
            if (serialInputStream != null)
                serialInputStream.reset();
        }
    }
}
