package com.brivofen.powersequencerapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivofen.powersequencerapp.comunicate.ManageClientConServer;
import com.brivofen.powersequencerapp.struct.DefData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric: Wi-Fi with an address on loopback, the running-task
 * list that names the activity in front, each activity that the app starts brought up, and the main
 * looper run in real time.
 */
public class AppHost {
    /** The app broadcasts its search to 127.255.255.255, where every stand-in listens. */
    public static final String WIFI_ADDRESS = "127.255.255.1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public AppHost() throws Exception {
        // a new app process: the app's static state as it starts, the last one's session closed
        if (ManageClientConServer.clent != null) {
            ManageClientConServer.clent.CloseSession();
        }
        if (DefData.timer != null) {
            DefData.timer.cancel();
        }
        ManageClientConServer.clent = null;
        ManageClientConServer.msg = null;
        ManageClientConServer.nCount = 0;
        ManageClientConServer.m_bSendStatus = false;
        DefData.timer = null;
        DefData.SysData = null;
        DefData.SysData108 = null;
        DefData.Mode = null;
        DefData.CurProduct = 94;
        DefData.nConnType = 0;
        DefData.m_cCascade = 0;
        DefData.m_Language = 0;
        Arrays.fill(DefData.RelayStatus, (byte) 0);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(WIFI_ADDRESS));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Starts the manifest's launcher activity. */
    public Activity start() throws Exception {
        bringUp(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        tick();
        return front();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper for about 10 ms and lets the host follow what the app asked of it. */
    public void tick() throws Exception {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            bringUp(started);
        }
        for (ActivityController<? extends Activity> c : stack.toArray(new ActivityController[0])) {
            if (c.get().isFinishing()) {
                boolean wasFront = c == stack.peek();
                stack.remove(c);
                c.pause().stop().destroy();
                if (wasFront && !stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
        }
        if (!stack.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = front().getComponentName();
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                    .setTasks(Collections.singletonList(task));
        }
    }

    private void bringUp(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> previous = stack.peek();
        if (previous != null) {
            previous.pause();
        }
        ActivityController<? extends Activity> existing = null;
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass() == cls && !c.get().isFinishing()) {
                existing = c;
            }
        }
        if (existing != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            stack.remove(existing);
            stack.push(existing);
            existing.restart().resume();
        } else {
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        }
        if (previous != null && previous != stack.peek()) {
            previous.stop();
        }
    }

    /** Runs the host until the condition holds, or fails after the timeout. */
    public void await(String what, long timeoutMs, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + screen());
            }
            tick();
        }
    }

    /** The dialog in front, if one of the activity in front is showing: a dialog goes with its activity. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && owner == front()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** A view of the dialog in front, or else of the activity in front. */
    public <T extends View> T view(int id) {
        Dialog dialog = dialog();
        View v = dialog == null ? null : dialog.findViewById(id);
        return (T) (v != null ? v : front().findViewById(id));
    }

    /** Sets the remote relay's address, the setting "relay" of SharedPreferences "devicelist". */
    public void setRelay(String address) {
        app.getSharedPreferences("devicelist", Context.MODE_PRIVATE).edit().putString("relay", address).commit();
    }

    /** Picks the n-th device of the main screen's grid, as a tap on its view where the grid shows it. */
    public void pick(int n) throws Exception {
        GridView grid = view(R.id.listdevice);
        grid.performItemClick(grid.getChildAt(n - grid.getFirstVisiblePosition()), n, n);
        tick();
    }

    /** A whole press of the back key, down then up, as a phone sends it. */
    public void back() throws Exception {
        Activity pressed = front();
        pressed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pressed.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        tick();
    }

    public void click(int id) throws Exception {
        view(id).performClick();
        tick();
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The resource name of the image that an ImageView shows. */
    public String image(int id) {
        return name(((ImageView) view(id)).getDrawable());
    }

    /** The resource name of a view's background. */
    public String background(int id) {
        return name(view(id).getBackground());
    }

    private String name(Drawable drawable) {
        int res = shadowOf(drawable).getCreatedFromResId();
        return res == 0 ? null : app.getResources().getResourceEntryName(res);
    }

    /** What the screen in front shows: the activity, then its texts, images and pages, dialog first. */
    public String screen() {
        StringBuilder sb = new StringBuilder(front() == null ? "(no activity)" : front().getClass().getSimpleName());
        if (dialog() != null) {
            describe(dialog().getWindow().getDecorView(), sb);
            sb.append(" ||");
        }
        if (front() != null) {
            describe(front().getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private void describe(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof WebView) {
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            if (url != null) {
                sb.append(" | ").append(url.substring(url.lastIndexOf('/') + 1));
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                describe(((ViewGroup) v).getChildAt(i), sb);
            }
        } else if (v instanceof TextView && ((TextView) v).length() > 0) {
            sb.append(" | ").append(((TextView) v).getText());
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            String image = name(((ImageView) v).getDrawable());
            if (image != null) {
                sb.append(" [").append(image).append(']');
            }
        }
    }
}
