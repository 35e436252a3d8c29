/*
 * While the service is running, a broadcast receiver watches close-system-dialogs broadcasts and,
 * when the reason extra is "homekey", starts MainActivity in a new task, so pressing Home returns
 * to this app. The receiver is registered in onCreate and unregistered in onDestroy. Accessibility
 * events and interrupts are ignored.
 */
package studio.syvinix.tv;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

/**
 * 无障碍服务：系统发出 Home 键的关闭对话框广播（reason=homekey）时，把本应用当作桌面拉起。
 */
public final class HomeRedirectService extends AccessibilityService {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Other close-dialog reasons, and a missing reason extra, return without doing
            // anything.
            if (!"homekey".equals(intent.getStringExtra("reason"))) return;
            // The new-task flag is required because the start comes from a service context rather
            // than from an activity.
            startActivity(new Intent(HomeRedirectService.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // On API 26 and later the receiver is registered as exported through the flagged overload;
        // older releases use the plain two-argument form.
        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiverWithFlags(this, receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The registerReceiver overload with flags was added in API 26. Call this only on such
     * devices.
     */
    private static Intent registerReceiverWithFlags(HomeRedirectService service, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration in onCreate, so the receiver does not
        // outlive the service.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}
}
