/*
 * Robolectric tests of Setting108Activity against a SequencerStandIn on a loopback address, with
 * each test searching and connecting first. Clicks send commands, and await polls until both the
 * sequencer's public fields and the views agree. Product 95 (S208) shows the current text, while
 * product 94 (S108) hides it. Changes made directly on the sequencer reach the screen only when
 * the app reads them again.
 */
package com.brivofen.powersequencerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.brivofen.powersequencerapp.comunicate.ManageClientConServer;

import org.junit.Test;

import stubs.SequencerStandIn;

/** The S108 / S208 screen switches the device and follows it. */
public class S108ScreenTest extends AppTestBase {

    @Test
    public void modePowerAndChannelSwitchTheDevice() throws Exception {
        SequencerStandIn s208 = standIn(95, "127.0.0.3");
        searchAndConnect(Setting108Activity.class);
        assertEquals(View.VISIBLE, host.view(R.id.txtcurrent).getVisibility());
        // the loading dialog, seen before the looper runs: the stand-in's reply may close it in the next tick
        host.view(R.id.btnmode2).performClick();
        assertEquals("Loading…", host.text(R.id.tipTextView));
        await("mode 2", () -> host.dialog() == null);
        // loadedMode is the mode the sequencer received; modalbtn marks the selected mode button.
        assertEquals(2, s208.loadedMode);
        assertEquals("modalbtn", host.background(R.id.btnmode2));
        // Mode 2 switches on the first two channels, at 0.5 A each while power is on, so the
        // current reads ~1.0A.
        await("mode 2's current", () -> host.text(R.id.txtcurrent).equals("~1.0A"));

        host.click(R.id.btnpower);
        await("power off", () -> s208.power == 0 && host.image(R.id.btnpower).equals("power_off"));

        host.click(R.id.id_tab_channel);
        // After mode 2, channels 1 and 2 are on and channel 3 is off.
        assertEquals("connect1", host.image(R.id.btnchannel2));
        assertEquals("disconnect", host.image(R.id.btnchannel3));
        host.click(R.id.btnchannel4);
        // Buttons count channels from 1 and relays count from 0, so btnchannel4 is relays[3].
        await("channel 4 on", () -> s208.relays[3] == 1 && host.image(R.id.btnchannel4).equals("connect1"));
        host.click(R.id.btnchpower);
        await("power on", () -> s208.power == 1 && host.image(R.id.btnchpower).equals("power_on"));
    }

    @Test
    public void refreshRereadsTheDeviceAndDeviceIdIsClampedAndSent() throws Exception {
        SequencerStandIn s108 = standIn(94, "127.0.0.4");
        searchAndConnect(Setting108Activity.class);
        assertEquals(View.INVISIBLE, host.view(R.id.txtcurrent).getVisibility());
        // refresh first: the device id change below flags a re-read in the next heartbeat, which would
        // read the power too
        s108.power = 0;
        host.tick();
        // Setting the sequencer's power directly is not pushed to the app, so after a tick the
        // button still shows power_on until the refresh.
        assertEquals("power_on", host.image(R.id.btnpower));
        host.click(R.id.imgrefresh);
        await("refresh", () -> host.image(R.id.btnpower).equals("power_off"));

        host.click(R.id.id_tab_system);
        host.<EditText>view(R.id.editdeviceid).setText("40");
        // 40 is rewritten at once to 16 in the field, and 16 is the value the sequencer receives.
        assertEquals("16", host.text(R.id.editdeviceid));
        await("device id 16", () -> s108.deviceNumber == 16);
    }

    @Test
    public void wifiButtonAndBackKeyDisconnect() throws Exception {
        standIn(95, "127.0.0.3");
        searchAndConnect(Setting108Activity.class);
        host.click(R.id.imgwifi);
        // The wifi button drops the connection; a mode click then opens no loading dialog, and a
        // second wifi click returns to MainActivity.
        assertNull(ManageClientConServer.clent);
        assertEquals("connectbtn_off", host.image(R.id.imgwifi));
        host.click(R.id.btnmode1);
        assertNull(host.dialog());
        host.click(R.id.imgwifi);
        assertTrue(host.front() instanceof MainActivity);

        // Reconnects to the first device in the grid, then checks that the back key also
        // disconnects.
        host.pick(0);
        connect(Setting108Activity.class);
        host.back();
        assertTrue(host.front() instanceof MainActivity);
        assertNull(ManageClientConServer.clent);
    }
}
