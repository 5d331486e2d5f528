package net.alrolin.ovpn3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.BootHandler;

/**
 * Receiver for device restarts.
 */
public class OpenVPNRebootReceiver extends BroadcastReceiver {
	
	// Hands the boot broadcast over to the app's startup logic.
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			BootHandler.onBoot(context);
	}
	
}
