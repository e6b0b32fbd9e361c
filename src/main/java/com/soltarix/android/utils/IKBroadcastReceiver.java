/*
 * Turns system broadcasts into state. Headset plugs and USB attach or detach feed a single
 * audio-route code. Volume changes reach the listener as a fraction from 0 to 1, outgoing calls
 * are forwarded, and the battery level is recorded. On a USB change the first attached device is
 * described as a HardwareInfo and merged with the list stored in preferences. Without a listener,
 * USB changes are not recorded and the route code does not change.
 */
package com.soltarix.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;

import com.soltarix.android.nativemenu.UnzipPreferences;
import com.soltarix.android.utils.config.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Tracks headset, USB audio, volume, battery and outgoing-call broadcasts. Only the Context
 * constructor sets usbManager and deviceStore, so the USB paths need it.
 */
public class IKBroadcastReceiver extends BroadcastReceiver {
    private Context context;
    private int batteryLevel;
    public AudioListener listener;

    // HEADSET
    private boolean headsetPlugged;
    private boolean microphone;
    /**
     * Route code from updateState: 0 for none, 1 headset without mic, 2 headset with mic, 3 to 5
     * USB audio by direction.
     */
    private int audioState;

    // USB
    private UsbManager usbManager;
    private boolean usbAudioAttached;
    /**
     * 0 for both directions or neither, 1 input only, 2 output only; reportDevices sets it from
     * the first device.
     */
    private int usbDirection;

    private Preferences deviceStore;

    public interface AudioListener {
        void onVolume(float volume);
        void onOutgoingCall();
    }

    public IKBroadcastReceiver() {
        super();
    }

    public IKBroadcastReceiver(Context context) {
        super();

        this.context = context;
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        this.deviceStore = new UnzipPreferences(context);
    }

    private void reportDevices(ArrayList<UsbDevice> list) {
        // A receiver built with the no-argument constructor has no store, so nothing is recorded.
        if(this.deviceStore == null) return;
        ArrayList<HardwareInfo> infos = new ArrayList<HardwareInfo>();

        // Only the first device is described, and the device map's iteration order decides which
        // one that is.
        if(list.size() > 0) {
            UsbDevice device = list.get(0);
            HardwareInfo info = new HardwareInfo();

            String name = "";

            // Manufacturer and product names come from Lollipop on; before that both are empty
            // strings.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                info.manufacturerName = device.getManufacturerName();
                name = device.getProductName();
            }
            else {
                info.manufacturerName = "";
            }

            info.productName = name;
            // These fields get fixed values, so they take part in matching but never tell two
            // devices apart.
            info.serialNumber = "ANDROIDSN";
            info.hardwareRevision = "";
            info.firmwareRevision = "";
            info.deviceDetails = "ANDDeviceId " + device.getDeviceId() + "|ANDDeviceName " + device.getDeviceName() + "|ANDProductId " + device.getProductId();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                info.deviceDetails += "|ANDVersion " + device.getVersion();
            }

            // Spaces become underscores, so "ANDDeviceId 1002" is stored as "ANDDeviceId_1002".
            info.deviceDetails = info.deviceDetails.replace(" ", "_");

            // Only endpoints on audio-class interfaces count toward input and output.
            for(int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);

                if(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
                    if(usbInterface.getEndpointCount() != 0) {

                        for(int j = 0; j < usbInterface.getEndpointCount(); j++) {
                            UsbEndpoint ep = usbInterface.getEndpoint(j);

                            if(UsbConstants.USB_DIR_OUT == ep.getDirection()) {
                                info.hasOutput = true;
                            }
                            else if(UsbConstants.USB_DIR_IN == ep.getDirection()) {
                                info.hasInput = true;
                            }
                        }
                    }
                }
            }

            // A device with both directions or neither keeps 0.
            int direction = 0;

            if(info.hasInput && !info.hasOutput) {
                direction = 1;
            }
            else if(!info.hasInput && info.hasOutput) {
                direction = 2;
            }

            this.usbDirection = direction;

            infos.add(info);
        }

        // A stored entry is appended after the current one unless all its fields match
        // case-insensitively, so a device seen again is not duplicated and past devices are kept.
        HardwareInfo[] oldDeviceInfos = this.deviceStore.getHardwareInfos();

        if(oldDeviceInfos != null) {
            for(int i = 0; i < oldDeviceInfos.length; i++) {
                HardwareInfo info = oldDeviceInfos[i];
                boolean isNewItem = true;

                for(HardwareInfo curInfo : infos) {
                    // A current entry with a null manufacturer name matches nothing, so the stored
                    // copy is kept beside it.
                    if(curInfo.manufacturerName != null && curInfo.manufacturerName.equalsIgnoreCase(info.manufacturerName) && curInfo.productName.equalsIgnoreCase(info.productName) && curInfo.serialNumber.equalsIgnoreCase(info.serialNumber) && curInfo.hardwareRevision.equalsIgnoreCase(info.hardwareRevision) && curInfo.firmwareRevision.equalsIgnoreCase(info.firmwareRevision) && curInfo.deviceDetails.equalsIgnoreCase(info.deviceDetails)) {
                        isNewItem = false;
                    }
                }

                if(isNewItem)
                    infos.add(info);
            }
        }

        // The current device, if there is one, comes first in the saved array.
        HardwareInfo[] response = infos.toArray(new HardwareInfo[infos.size()]);

        this.deviceStore.saveHardwareInfos(response);
    }

    private boolean hasUsbAudio() {
        // usbManager is set only by the Context constructor.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        boolean hasAudio = false;
        // Any audio-class interface on any attached device makes this true.
        while(deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();

            int count = device.getInterfaceCount();

            for(int i = 0; i < count; i++) {
                UsbInterface usbInterface = device.getInterface(i);

                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO)
                    hasAudio = true;
            }
        }

        return hasAudio;
    }

    private void onUsbChanged() {
        ArrayList<UsbDevice> devices = new ArrayList<UsbDevice>();

        for (UsbDevice device : this.usbManager.getDeviceList().values()) {
            devices.add(device);
        }

        reportDevices(devices);

        // The direction just stored feeds the route code.
        this.updateState();
    }

    private boolean hasAnyUsbDevice() {
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();

        return deviceList.values().size() > 0;
    }

    /**
     * A plugged headset takes priority over USB audio.
     */
    public final void updateState() {
        int newState = 0;

        if (headsetPlugged) {
            newState = microphone ? 2 : 1;
        }
        else if (this.usbAudioAttached) {
            // With USB audio attached and an input-only device, usbDirection is 1 and the code is
            // 4.
            newState = this.usbDirection == 0 ? 3 : this.usbDirection == 1 ? 4 : this.usbDirection == 2 ? 5 : 0;
        }

        // The code is stored only while a listener is set; the listener itself gets no call here.
        if (this.listener != null && newState != this.audioState) {
            this.audioState = newState;
        }
    }

    public final void notifyVolume(Context context) {
        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Volume is the music stream's level over its maximum, so 6 of 15 gives 0.4; a maximum of
        // 0 reports nothing.
        float max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float current = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        if(max > 0) {
            float volume = current / max;

            if(this.listener != null) {
                this.listener.onVolume(volume);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Screen on and off are accepted but change nothing.
        if(action.equals(Intent.ACTION_SCREEN_ON)) {
        }
        else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
        }
        else if(action.equals("android.media.VOLUME_CHANGED_ACTION")) {
            // The volume broadcast is matched by its literal action string.
            this.notifyVolume(context);
        }
        else if(action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // Missing extras read as -1: a missing state counts as unplugged, and a missing mic
            // flag counts as a mic present.
            int state = intent.getIntExtra("state", -1);
            int mic = intent.getIntExtra("microphone", -1);

            this.headsetPlugged = state == 1;
            this.microphone = this.headsetPlugged && mic != 0;

            this.updateState();
        }
        else if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            // The audio flag is set with or without a listener; the device list is recorded only
            // when there is one.
            this.usbAudioAttached = hasUsbAudio();

            if(this.listener != null) {
                boolean hasAnyUsbDevice = this.hasAnyUsbDevice();
                this.onUsbChanged();
            }
        }
        else if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            // Another USB audio device may still be attached.
            this.usbAudioAttached = hasUsbAudio();

            if(this.listener != null) {
                boolean hasAnyUsbDevice = this.hasAnyUsbDevice();
                this.onUsbChanged();
            }
        }
        else if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            // The raw EXTRA_LEVEL value is kept, relative to the broadcast's scale; a missing
            // level reads as 0.
            this.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        else if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            if (this.listener != null) {
                listener.onOutgoingCall();
            }
        }
    }
}
