/*
 * Process-wide registry of ResultReceiver callbacks, created on first request. The set ignores
 * duplicate registrations, and getUICallBackListeners returns the live set itself, so changes made
 * through it or through the register methods act on the same collection.
 */
package com.renveren.gnssloader;

import android.os.ResultReceiver;

import java.util.HashSet;
import java.util.Set;

public class UICallBackManager {

    private static UICallBackManager callBackManager;

    private Set<ResultReceiver> uiCallBackListeners = new HashSet<>();

    private UICallBackManager(){

    }

    public static UICallBackManager getUICallBackManager(){
        if(callBackManager == null){
            callBackManager = new UICallBackManager();
        }

        return callBackManager;
    }

    public void registerLocationListener(ResultReceiver uiCallback){
        uiCallBackListeners.add(uiCallback);
    }

    public void unRegisterLocationListener(ResultReceiver uiCallback){
        uiCallBackListeners.remove(uiCallback);
    }

    public Set<ResultReceiver> getUICallBackListeners(){
        return uiCallBackListeners;
    }

}
