/*
 * Tracks which class of connection the device currently has (none, 2G, 3G or Wi-Fi) and tells
 * registered listeners when that class changes. The constructor reads the active network once;
 * after that, each connectivity-change broadcast received re-reads it through the same classifier.
 * Listeners are called only when the new class differs from the stored one.
 */
package com.elvivia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class Network extends BroadcastReceiver {
  public static final int TYPE_2G = 2;
  public static final int TYPE_3G = 3;
  public static final int TYPE_WIFI = 20;
  public static final int TYPE_NONE = 0;

  public static interface NetworkChangeListener {
    public void onNetworkChange(int newType);
  }

  private ArrayList<NetworkChangeListener> listeners;
  private int networkType;

  /**
   * Null or disconnected info counts as none and Wi-Fi as Wi-Fi. Any other type is judged by its
   * subtype: anything above EDGE counts as 3G (UMTS, for example), while EDGE and lower count as
   * 2G.
   */
  private void checkNetworkType(NetworkInfo info) {
    if (info == null)
      networkType = TYPE_NONE;
    else if (!info.isConnected())
      networkType = TYPE_NONE;
    else if (info.getType() == android.net.ConnectivityManager.TYPE_WIFI)
      networkType = TYPE_WIFI;
    else if (info.getSubtype() > android.telephony.TelephonyManager.NETWORK_TYPE_EDGE)
      networkType = TYPE_3G;
    else
      networkType = TYPE_2G;
  }

  public int getNetworkType() {
    return networkType;
  }

  public Network(Context context) {
    listeners = new ArrayList<NetworkChangeListener>(1);
    checkNetworkType(((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
  }

  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
      // The old value is kept so that a reconnect within the same class fires nothing, for example
      // Wi-Fi dropping and returning as Wi-Fi.
      int old_type = networkType;
      checkNetworkType(((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
      if (networkType != old_type)
        for (NetworkChangeListener l : listeners)
          l.onNetworkChange(this.networkType);
    }
  }

  public void addOnChangeListener(NetworkChangeListener l) {
    listeners.add(l);
  }

  public void removeOnChangeListener(NetworkChangeListener l) {
    listeners.remove(l);
  }

  /**
   * Only the listeners are dropped; networkType keeps its last value.
   */
  public void cleanup() {
    listeners.clear();
  }
}
