package studio.syvinix.tv;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

// Outlined call to the registerReceiver overload that takes flags.
public final class Updater$$ExternalSyntheticApiModelOutline0 {
    /**
     * The registerReceiver overload with flags was added in API 26. Call this only on such
     * devices.
     */
    public static Intent m(HomeRedirectService homeRedirectService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return homeRedirectService.registerReceiver(broadcastReceiver, intentFilter, i);
    }
}
