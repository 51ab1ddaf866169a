// Stand-in for the phone: the part of Android that Robolectric leaves undone. It grants the
// permissions a user grants, reports BLE support and Bluetooth on, sets an ANDROID_ID, keeps its
// sounds in the media store (PhoneMedia) with the ring volume up, starts the app from its launcher
// intent, opens the app's activities it asks for, creates and binds services (with PhoneContext),
// fires alarms, and keeps the main looper's clock moving with real time.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

public class Phone {

    public static Application App;
    public static final ArrayList<ActivityController<? extends Activity>> Activities = new ArrayList<>();
    public static final ArrayList<Intent> OtherIntents = new ArrayList<>();
    private static final HashMap<String, ServiceController<? extends Service>> Services = new HashMap<>();
    private static int StartId = 0;
    private static boolean PoweredOff = false;
    private static java.util.Set<Thread> SystemThreads = new java.util.HashSet<>();
    private static java.util.Set<android.content.BroadcastReceiver> ManifestReceivers = new java.util.HashSet<>();

    // What the phone has before the app starts
    public static void Boot() {
        App = RuntimeEnvironment.getApplication();
        PoweredOff = false;
        SystemThreads = new java.util.HashSet<>(Thread.getAllStackTraces().keySet());
        Activities.clear();
        OtherIntents.clear();
        Services.clear();
        shadowOf(App).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(App.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(App.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        BluetoothAdapter Adapter = ((BluetoothManager) App.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Adapter.enable();
        Settings.Secure.putString(App.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        ShadowAlarmManager.setAutoSchedule(true);
        ManifestReceivers = new java.util.HashSet<>();
        for (org.robolectric.shadows.ShadowApplication.Wrapper W : shadowOf(App).getRegisteredReceivers()) {
            ManifestReceivers.add(W.broadcastReceiver);
        }
    }

    // The user switches Bluetooth off or on: the adapter changes state and sends ACTION_STATE_CHANGED.
    // That broadcast is implicit, so from Android 8 an app targeting 26 or more hears it only
    // through receivers it registered at run time, not through those of its manifest.
    public static void Bluetooth(boolean On) {
        BluetoothAdapter Adapter = ((BluetoothManager) App.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (On) Adapter.enable(); else Adapter.disable();
        Intent I = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, On ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, On ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
        for (org.robolectric.shadows.ShadowApplication.Wrapper W : shadowOf(App).getRegisteredReceivers()) {
            if (!ManifestReceivers.contains(W.broadcastReceiver) && W.intentFilter.hasAction(I.getAction())) {
                W.broadcastReceiver.onReceive(W.context, I);
            }
        }
        Run(100);
    }

    // The user taps the app's icon
    public static Activity Launch() {
        Intent Launcher = App.getPackageManager().getLaunchIntentForPackage(App.getPackageName());
        return Open(Launcher);
    }

    // Lets the app run for Millis of real time, the looper's clock going along
    public static void Run(long Millis) {
        long End = System.currentTimeMillis() + Millis;
        do {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
            OpenStartedActivities();
            CloseFinishedActivities();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < End);
        ShadowLooper.shadowMainLooper().idle();
    }

    // Runs until Done says so, at most Millis
    public static boolean RunUntil(long Millis, java.util.function.BooleanSupplier Done) {
        long End = System.currentTimeMillis() + Millis;
        while (System.currentTimeMillis() < End) {
            Run(100);
            if (Done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public static Activity Top() {
        return Activities.isEmpty() ? null : Activities.get(Activities.size() - 1).get();
    }

    public static <T> T Running(Class<T> Cls) {
        ServiceController<? extends Service> SC = Services.get(Cls.getName());
        return SC == null ? null : Cls.cast(SC.get());
    }

    // The user presses back
    public static void Back() {
        Activity A = Top();
        if (A != null) {
            A.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            A.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            Run(100);
        }
    }

    // The app's process ends: its activities and services are destroyed and its threads stopped
    public static void Shutdown() {
        PoweredOff = true;
        for (int i = Activities.size() - 1; i >= 0; i--) {
            Activities.get(i).pause().stop().destroy();
        }
        Activities.clear();
        for (ServiceController<? extends Service> SC : Services.values()) {
            SC.destroy();
        }
        Services.clear();
        ShadowLooper.shadowMainLooper().idle();
        for (Thread T : Thread.getAllStackTraces().keySet()) {
            if (!SystemThreads.isEmpty() && !SystemThreads.contains(T) && T != Thread.currentThread()) {
                T.interrupt();
            }
        }
        long Deadline = System.currentTimeMillis() + 3000;
        for (Thread T : Thread.getAllStackTraces().keySet()) {
            if (!SystemThreads.isEmpty() && !SystemThreads.contains(T) && !T.isDaemon() && T != Thread.currentThread()) {
                try {
                    T.join(Math.max(1, Deadline - System.currentTimeMillis()));
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    private static Activity Open(Intent I) {
        try {
            Class<? extends Activity> Cls = Class.forName(I.getComponent().getClassName()).asSubclass(Activity.class);
            int LaunchMode = App.getPackageManager().getActivityInfo(I.getComponent(), 0).launchMode;
            boolean SingleTop = (I.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || LaunchMode != ActivityInfo.LAUNCH_MULTIPLE;
            for (ActivityController<? extends Activity> AC : Activities) {
                if (AC.get().getClass() == Cls && (SingleTop || (I.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                    AC.newIntent(I);
                    return AC.get();
                }
            }
            if (!Activities.isEmpty()) {
                Activities.get(Activities.size() - 1).pause();
            }
            ActivityController<? extends Activity> AC = Robolectric.buildActivity(Cls, I).setup();
            // The phone's ring volume, 5 of 7, as the activity's AudioManager tells it (Robolectric's starts at 0)
            ((AudioManager) AC.get().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
            Activities.add(AC);
            return AC.get();
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void OpenStartedActivities() {
        Intent I;
        while ((I = shadowOf(App).getNextStartedActivity()) != null) {
            ComponentName CN = I.getComponent();
            if (CN != null && CN.getPackageName().equals(App.getPackageName())) {
                Open(I);
            } else {
                OtherIntents.add(I);
            }
        }
    }

    private static void CloseFinishedActivities() {
        for (int i = Activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> AC = Activities.get(i);
            if (AC.get().isFinishing() && !AC.get().isDestroyed()) {
                Activities.remove(i);
                AC.pause().stop().destroy();
                if (i == Activities.size() && i > 0) {
                    Activities.get(i - 1).resume();
                }
            }
        }
    }

    // Android creates a started service, binds it and delivers its start commands (PhoneContext)
    static void StartService(Intent I) {
        if (!PoweredOff) {
            new Handler(Looper.getMainLooper()).post(() -> Create(I).withIntent(I).startCommand(0, ++StartId));
        }
    }

    static void BindService(Intent I, Runnable Bind) {
        if (!PoweredOff) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Create(I);
                Bind.run();
            });
        }
    }

    private static ServiceController<? extends Service> Create(Intent I) {
        try {
            String Name = I.getComponent().getClassName();
            ServiceController<? extends Service> SC = Services.get(Name);
            if (SC == null) {
                // Known before onCreate: create() runs the looper, where a start or bind posted
                // meanwhile must find this service, not make another
                SC = Robolectric.buildService(Class.forName(Name).asSubclass(Service.class), I);
                Services.put(Name, SC);
                shadowOf(App).setComponentNameAndServiceForBindService(I.getComponent(), SC.get().onBind(I));
                SC.create();
            }
            return SC;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static void StopService(Intent I) {
        ServiceController<? extends Service> SC = Services.remove(I.getComponent().getClassName());
        if (SC != null) {
            new Handler(Looper.getMainLooper()).post(SC::destroy);
        }
    }

    public static AlarmManager Alarms() {
        return (AlarmManager) App.getSystemService(Context.ALARM_SERVICE);
    }
}
