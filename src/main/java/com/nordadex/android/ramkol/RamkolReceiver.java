/*
 * Routes system broadcasts into the CallHandler singleton and the Bluetooth lists in
 * PreferenceHelper. Boot completion and phone-state changes are forwarded as call lifecycle
 * events. A wired headset plug is reported as a wired headset change unless pressy handling is
 * enabled. Bond events record new audio devices only when manual configuration and automatic add
 * are both on. ACL connect and disconnect keep the list of connected headset addresses current and
 * notify CallHandler of Bluetooth headset changes. isAudio decides whether a device counts as
 * audio by checking known addresses, then the device class, then the manual list.
 */
package com.nordadex.android.ramkol;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.nordadex.android.common.logger.Logger;
import com.nordadex.android.ramkol.utils.CallHandler;
import com.nordadex.android.ramkol.utils.PreferenceHelper;

public class RamkolReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("Received action: %s", intent.getAction());
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Logger.info("Received message: Boot Completed");
			CallHandler.getInstance().onBootComplete();
		}
		else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())){
			if (PreferenceHelper.isHandlePressy()){
				Logger.info("Handle pressy is on - Ignoring headset status change");
			}
			else{
			    // A state of 1 is treated as plugged and any other value as unplugged; the first
			    // argument, true, marks the change as wired.
			    int	state = intent.getExtras().getInt("state");
				Logger.info("Received message: Handset status changed: %d", state);
				
				CallHandler.getInstance().onHeadsetStatusChanged(true, state == 1);
			}
		}
		else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
			if (!PreferenceHelper.isManualBluetoothConfiguration()) {
				Logger.info("Ignoring, not using manual configuration");
			}
			else if (!PreferenceHelper.isAutomaticAddAudioDevices()) {
				Logger.info("Ignoring, automatic add is disabled");
			}
			else {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A missing bond-state extra gives -1, which never equals BOND_BONDED, so the
				// event is ignored below.
				int bluetoothBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,-1);

				if (null == device){
					Logger.info("Unknown bluetooth device bounded");
				}
				else if (BluetoothDevice.BOND_BONDED != bluetoothBondState) {
					Logger.info("Ignoring, not bond event");
				}
				else if (isAudio(device)){
					// Storing the address in the manual audio list lets isAudio accept this device
					// later through its manual-list check, even if its class does not report
					// audio.
					PreferenceHelper.addAudioBluetoothDevice(device.getAddress());
					Logger.info("Received message: Adding bluetooth audio/video device bond(%s, %s): %s",getBluetoothClass(device),device.getAddress(),device.getName());
				}
				else {
					Logger.info("Received message: Ignoring bluetooth device bound %s", getBluetoothClass(device));
				}
			}
		}
		else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())){
			Bundle extras = intent.getExtras();
			BluetoothDevice device = (BluetoothDevice) extras.get(BluetoothDevice.EXTRA_DEVICE);
			if (null == device) {
				Logger.info("Unknown bluetooth device connected");
			}
			else if (isAudio(device)){
				Logger.info("Received message: Bluetooth audio/video device connected (%s, %s): %s",getBluetoothClass(device),device.getAddress(),device.getName());
				// The address is recorded before CallHandler is notified; false marks a Bluetooth
				// headset, and true means connected.
				PreferenceHelper.addBluetoothHeadsetAddress(device.getAddress());
				CallHandler.getInstance().onHeadsetStatusChanged(false, true);
			}
			else {
				Logger.info("Received message: Bluetooth device connected %s", getBluetoothClass(device));
			}
		}
		else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())){
			Bundle extras = intent.getExtras();
			BluetoothDevice device = (BluetoothDevice) extras.get(BluetoothDevice.EXTRA_DEVICE);
			if (null == device) {
				Logger.info("Unknown bluetooth device disconnected");
			}
			else {
				Logger.info("Received message: Bluetooth device disconnected %s", getBluetoothClass(device));
				// The address is removed first, so isBluetoothHeadsetConnected only reflects other
				// devices. A disconnect is reported only when the departing device is audio and no
				// recorded headset remains.
				PreferenceHelper.removeBluetoothHeadsetAddress(device.getAddress());
				if (!isAudio(device) || PreferenceHelper.isBluetoothHeadsetConnected()) {
					Logger.info("Skip notification, other audio bluetooth device(s) connected");
				}
				else {
					CallHandler.getInstance().onHeadsetStatusChanged(false, false);
				}
			 } 
		}
		else if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())){
			String phoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

			Logger.info("Received message: Phone state changed %s", phoneState);
			// Each TelephonyManager state maps to one CallHandler call; any other state value,
			// including null, triggers nothing.
			if(TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState))
				CallHandler.getInstance().callEnded();
			else if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState))
				CallHandler.getInstance().callStarted();
			else if(TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState))
				CallHandler.getInstance().callRing();
		}
		else {
			Logger.info("Received message: %s", intent.getAction());
			
		}
		
		Logger.info("Action handled: %s",intent.getAction());
	}
	
	/**
	 * Applies three checks, each only if the one before returned false: whether the address is in
	 * the headset address list, then whether the class has the AUDIO service and the AUDIO_VIDEO
	 * major class, then the manual audio list when manual configuration is on. A null class skips
	 * the class check.
	 */
	private boolean isAudio(BluetoothDevice device) {
		BluetoothClass bc = getBluetoothClass(device);
		boolean isAudio = PreferenceHelper.getBluetoothHeadsetAddresses().contains(device.getAddress());
		Logger.info("Bluetooth class by address: %s", isAudio);
		if(!isAudio && null != bc) {
			/**
			 * Check if the device which was just connected is bluetooth audio headset
			 * Device must have audio flag and must be of Major Device Class AUDIO_VIDEO (1024)
			 */
			isAudio = (bc.hasService(BluetoothClass.Service.AUDIO)&&(bc.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO));
			Logger.info("Set audio Bluetooth by class: %s", isAudio);
		}
		
		if (!isAudio && PreferenceHelper.isManualBluetoothConfiguration() && PreferenceHelper.getAudioBluetoothDevices().contains(device.getAddress())) {
			Logger.info("Force audio Bluetooth by manual settings");
			isAudio = true;
		}
		
		Logger.info("Is audio Bluetooth (%s, %s, %s): %s", device.getName(), bc, device.getAddress(), isAudio);
		return isAudio;
	}
	
	/**
	 * Returns null for a null device or when reading the class throws, and the exception is only
	 * logged; callers must accept a null class.
	 */
	private static BluetoothClass getBluetoothClass(BluetoothDevice device) {
		BluetoothClass bc = null;
		if (null != device) {
			try {
				bc = device.getBluetoothClass();
			}
			catch(Exception e) {
				Logger.error(e, "Failed to get Bluetooth Class");
			}
		}
		return bc;
	}
}
