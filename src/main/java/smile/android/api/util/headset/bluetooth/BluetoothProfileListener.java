/*
 * Receives Bluetooth profile proxies and uses them to push a bonded device onto that profile. The
 * constructor picks the device. On each proxy that arrives, onServiceConnected stores the proxy
 * and calls the profile's non-public connect or disconnect on that device by reflection, which may
 * set ClientSingleton's bluetooth-connected flag. onServiceDisconnected drops proxies and clears
 * the flag once none remain. The headset proxy and the device are static, shared with
 * BluetoothConnection's state receiver and with every instance.
 */
package smile.android.api.util.headset.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

import smile.android.api.client.ClientSingleton;

public class BluetoothProfileListener implements BluetoothProfile.ServiceListener{

    private BluetoothA2dp mBluetoothA2DP;
    /**
     * Static so BluetoothConnection's state receiver can read it; it is set when a HEADSET proxy
     * arrives with a device chosen, and cleared when that service disconnects.
     */
    public static BluetoothHeadset mBluetoothHeadset;
    private BluetoothHealth mBluetoothHealth;
    /**
     * Static, so every new instance overwrites the value left by the last one.
     */
    public static BluetoothDevice mDevice = null;
    /**
     * Picks connect over disconnect in onServiceConnected; it is initialised true and never
     * changed in this class.
     */
    private boolean mIsConnect = true;

    private String TAG = "BluetoothProfile";

    public BluetoothProfileListener() {

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(mBluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice dev : pairedDevices) {
                Log.e(TAG, "BluetoothAdapter dev "+ dev + " device.getBondState()=" + dev.getBondState());
                // The last bonded device in iteration order wins. With bonded devices A then B,
                // mDevice ends as B, but Set order is not defined. With no bonded devices, the
                // static keeps its earlier value.
                if (dev.getBondState() == BluetoothDevice.BOND_BONDED){
                    mDevice = dev;
                }
            }
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        Log.e(TAG,"mDevice "+mDevice + " mIsConnect="+mIsConnect + " profile="+ profile +" proxy="+proxy);

        // Without a device even the proxy is not stored, so mBluetoothHeadset keeps its earlier
        // value.
        if (mDevice == null)
            return;

        if (profile == BluetoothProfile.HEADSET) {
            // The proxy is stored before the reflective call, so it stays available even if
            // connect throws.
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            try {
                if (mIsConnect){
                    // connect(BluetoothDevice) is reached by reflection. Any failure is logged
                    // and leaves the flag unchanged.
                    Method method = BluetoothHeadset.class.getDeclaredMethod("connect", BluetoothDevice.class);

                    // getDeclaredMethod also finds non-public methods; setAccessible lets invoke
                    // call them.
                    method.setAccessible(true);
                    Object result = method.invoke(mBluetoothHeadset, mDevice);
                    // The flag is set only when connect is accepted or the device is already
                    // connected (connect returns false for a connected device).
                    if (Boolean.TRUE.equals(result) || mBluetoothHeadset.getConnectionState(mDevice) == BluetoothProfile.STATE_CONNECTED)
                        ClientSingleton.getClassSingleton().setBluetoothConnected(true);
                    Log.e(TAG, "ClientSingleton.getClassSingleton().isBluetoothConnected() "+ ClientSingleton.getClassSingleton().isBluetoothConnected());

                }
                else{
                    Method method = BluetoothHeadset.class.getDeclaredMethod("disconnect", BluetoothDevice.class);

                    method.setAccessible(true);
                    // The disconnect result is ignored and the flag is left as it is.
                    method.invoke(mBluetoothHeadset, mDevice);
                }
            } catch (Exception e) {
                Log.e(TAG, "headset connect/disconnect failed", e);
            }

        } else if (profile == BluetoothProfile.A2DP) {
            mBluetoothA2DP = (BluetoothA2dp)proxy;
            try {
                if (mIsConnect) {
                    Method method = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);

                    method.setAccessible(true);
                    Object result = method.invoke(mBluetoothA2DP, mDevice);
                    // Same rule as the headset branch. For example, if connect returns false
                    // because the device is already connected, getConnectionState gives
                    // STATE_CONNECTED and the flag is still set.
                    if (Boolean.TRUE.equals(result) || mBluetoothA2DP.getConnectionState(mDevice) == BluetoothProfile.STATE_CONNECTED)
                        ClientSingleton.getClassSingleton().setBluetoothConnected(true);
                    Log.e(TAG, "ClientSingleton.getClassSingleton().isBluetoothConnected() "+ ClientSingleton.getClassSingleton().isBluetoothConnected());

                }
                else{
                    Method method = BluetoothA2dp.class.getDeclaredMethod("disconnect", BluetoothDevice.class);

                    method.setAccessible(true);
                    method.invoke(mBluetoothA2DP, mDevice);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (profile == BluetoothProfile.HEALTH) {
            mBluetoothHealth = (BluetoothHealth)proxy;
            try {
                if (mIsConnect) {
                    Method method = BluetoothHealth.class.getDeclaredMethod("connect", BluetoothDevice.class);

                    method.setAccessible(true);
                    method.invoke(mBluetoothHealth, mDevice);
                    // Here the invoke result is not checked; only an exception thrown by
                    // getDeclaredMethod or invoke keeps the flag from being set.
                    ClientSingleton.getClassSingleton().setBluetoothConnected(true);
                }
                else{
                    Method method = BluetoothHealth.class.getDeclaredMethod("disconnect", BluetoothDevice.class);

                    method.setAccessible(true);
                    method.invoke(mBluetoothHealth, mDevice);
                }
            } catch (Exception e) {
                Log.e(TAG, "health connect/disconnect failed", e);
            }
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // When a profile goes away, only its proxy is dropped; the flag is cleared once no
        // proxy remains.
        if (profile == BluetoothProfile.A2DP && mBluetoothA2DP != null) {
            mBluetoothA2DP = null;
        }
        if (profile == BluetoothProfile.HEADSET && mBluetoothHeadset != null) {
            mBluetoothHeadset = null;
        }

        if (profile == BluetoothProfile.HEALTH && mBluetoothHealth != null) {
            mBluetoothHealth = null;
        }
        // For example, if A2DP disconnects while the headset proxy is still held, the flag stays
        // true; once all three are null it becomes false.
        if (mBluetoothA2DP == null && mBluetoothHeadset == null && mBluetoothHealth == null) {
            ClientSingleton.getClassSingleton().setBluetoothConnected(false);
        }
    }
}
