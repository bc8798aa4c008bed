package com.brivofen.powersequencerapp;

import android.content.Context;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Starts the app in its host and prints what the screen in front shows when it changes. Each line
 * on standard input is a touch: a view id to click ("btnsearchdevice"), an id and a text to type
 * ("edtSceneName 60108020220c02"), "item N" for the N-th device in the grid, or "back".
 * -Drelay=127.0.0.x points the remote relay at a stand-in. Not run by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LinkedBlockingQueue<String> touches = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    touches.add(line.trim());
                }
            } catch (Exception e) {
                // no more input
            }
        });
        input.setDaemon(true);
        input.start();

        AppHost host = new AppHost();
        String relay = System.getProperty("relay", "");
        if (!relay.isEmpty()) {
            host.setRelay(relay);
        }
        host.start();
        String shown = "";
        while (host.front() != null) {
            String touch = touches.poll();
            if (touch != null && !touch.isEmpty()) {
                String[] words = touch.split(" ", 2);
                int id = app.getResources().getIdentifier(words[0], "id", app.getPackageName());
                if (words[0].equals("back")) {
                    host.back();
                } else if (words[0].equals("item")) {
                    GridView grid = host.view(R.id.listdevice);
                    String n = words.length > 1 ? words[1] : "";
                    if (grid == null || !n.matches("\\d+") || Integer.parseInt(n) >= grid.getCount()) {
                        System.out.println("no item " + n);
                    } else {
                        host.pick(Integer.parseInt(n));
                    }
                } else if (id == 0 || host.view(id) == null) {
                    System.out.println("no view " + words[0]);
                } else if (words.length > 1) {
                    ((TextView) host.view(id)).setText(words[1]);
                } else {
                    host.view(id).performClick();
                }
            }
            host.tick();
            String now = host.screen();
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
        }
    }
}
