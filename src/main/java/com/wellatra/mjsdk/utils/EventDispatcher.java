/*
 * Process-wide event hub: a lazily created Observable where observers register, and dispatchEvent
 * hands each event to all of them as an Object[] of {Integer id, Bundle}.
 */
package com.wellatra.mjsdk.utils;

import android.os.Bundle;

import java.util.Observable;
import java.util.Observer;

/**
 * 描述：广播中心
 */
public class EventDispatcher extends Observable {

    private static volatile EventDispatcher instance = null;

    public static EventDispatcher getInstance(){
        // Double-checked locking; the volatile field makes the fully built instance visible to
        // other threads.
        if(null == instance){
            synchronized (EventDispatcher.class){
                if(null == instance){
                    instance = new EventDispatcher();
                }
            }
        }

        return instance;
    }

    private EventDispatcher() {
    }

    /**
     * 派发事件
     */
    public void dispatchEvent(int id, Bundle bundle){
        // Observable.notifyObservers does nothing unless the changed flag is set, so this call
        // must come first.
        setChanged();
        notifyObservers(new Object[]{id, bundle });
    }

    /**
     * 注册广播事件观察者
     */
    public void registerObserver(Observer observer){
        addObserver(observer);
    }

    /**
     * 解除广播
     */
    public void unregisterObserver(Observer observer){
        deleteObserver(observer);
    }

    public void clearObservers(){
        deleteObservers();
    }
}
