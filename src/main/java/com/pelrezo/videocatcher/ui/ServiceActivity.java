/*
 * Base activity that binds to a service and tells registered listeners when the binding comes up
 * or goes away. The connection stores the binder, calls the subclass hooks onBound or onUnbound,
 * then calls attachAds or detachAds on each listener still reachable. Listeners are held through
 * weak references, so registering does not keep them alive. A listener added after connection is
 * attached at once. The binding is released in onDestroy.
 */
package com.pelrezo.videocatcher.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.ActionBarActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Activity with support for binding to a service.
 */
public abstract class ServiceActivity extends ActionBarActivity {

    private boolean bound;
    IBinder binder;
    /**
     * Cleared references are pruned only by removeListener; notifications simply skip them.
     */
    private ArrayList<WeakReference<ServiceActivityListener>> listeners = new ArrayList<WeakReference<ServiceActivityListener>>();

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceActivity.this.binder = iBinder;
            ServiceActivity.this.onBound(iBinder);
            notifyListenersConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ServiceActivity.this.binder = null;
            ServiceActivity.this.onUnbound(name);
            notifyListenersDisconnected();
        }

    };

    abstract void onBound(IBinder iBinder);
    abstract void onUnbound(ComponentName name);

    protected void bindToService(Intent intent) {
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * An explicit unbind does not trigger onServiceDisconnected, so listeners are detached here.
     */
    protected void unbindFromService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
            notifyListenersDisconnected();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromService();
    }

    public void addListener(ServiceActivityListener listener) {
        listeners.add(new WeakReference<ServiceActivityListener>(listener));
        // A late listener gets attachAds straight away when the binder is already present.
        if (binder != null) {
            listener.attachAds(this);
        }
    }

    public void removeListener(ServiceActivityListener listener) {
        Iterator<WeakReference<ServiceActivityListener>> iterator = listeners.iterator();
        while(iterator.hasNext()) {
            ServiceActivityListener ref = iterator.next().get();
            if(ref == null) {
                iterator.remove();
            } else if(ref == listener) {
                iterator.remove();
                break;
            }
        }
    }

    private void notifyListenersConnected() {
        // Iterates over an array copy, so a listener that adds or removes listeners during the
        // callback does not disturb the loop.
        Object[] objects = listeners.toArray();
        for (int i = 0; i < objects.length; ++i) {
            ServiceActivityListener l = ((WeakReference<ServiceActivityListener>) objects[i]).get();
            if (l != null) {
                l.attachAds(this);
            }
        }
    }

    private void notifyListenersDisconnected() {
        Object[] objects = listeners.toArray();
        for (int i = 0; i < objects.length; ++i) {
            ServiceActivityListener l = ((WeakReference<ServiceActivityListener>) objects[i]).get();
            if (l != null) {
                l.detachAds(this);
            }
        }
    }
}
