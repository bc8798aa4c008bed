/*
 * Robolectric tests of SettingActivity, the S214 screen, against a SequencerStandIn with product
 * 96, searched and connected first. Mode, power, channel, refresh and device-id actions must reach
 * the sequencer, and its state must come back into the views. await polls until both sides agree.
 * Once the wifi button has dropped the connection, each command shows a network-failure alert
 * instead of being sent.
 */
package com.brivofen.powersequencerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.brivofen.powersequencerapp.comunicate.ManageClientConServer;

import org.junit.Test;

import stubs.SequencerStandIn;

/** The S214 screen switches the device and follows it. */
public class S214ScreenTest extends AppTestBase {

    @Test
    public void modePowerAndChannelSwitchTheDevice() throws Exception {
        SequencerStandIn s214 = standIn(96, "127.0.0.2");
        searchAndConnect(SettingActivity.class);
        // the loading dialog, seen before the looper runs: the stand-in's reply may close it in the next tick
        host.view(R.id.btnmode3).performClick();
        assertEquals("Loading…", host.text(R.id.tipTextView));
        await("mode 3", () -> host.dialog() == null);
        // Mode 3 is both the sequencer's loadedMode and the selected background, and mode 1 falls
        // back to the plain modebtn.
        assertEquals(3, s214.loadedMode);
        assertEquals("modalbtn", host.background(R.id.btnmode3));
        assertEquals("modebtn", host.background(R.id.btnmode1));

        host.click(R.id.btnmodepower);
        await("power off", () -> s214.power == 0 && host.image(R.id.btnmodepower).equals("power_off"));

        host.click(R.id.id_tab_channel);
        // Mode 3 switches on channels 1 to 3, so channel 3 shows connect1 and channel 4 shows
        // disconnect.
        await("mode 3's channels", () -> host.image(R.id.btnchannel3).equals("connect1"));
        assertEquals("disconnect", host.image(R.id.btnchannel4));
        host.click(R.id.btnchannel5);
        // btnchannel5 is relays[4].
        await("channel 5 on", () -> s214.relays[4] == 1 && host.image(R.id.btnchannel5).equals("connect1"));
        host.click(R.id.btnchpower);
        await("power on", () -> s214.power == 1 && host.image(R.id.btnchpower).equals("power_on"));
    }

    @Test
    public void refreshRereadsTheDeviceAndDeviceIdIsClampedAndSent() throws Exception {
        SequencerStandIn s214 = standIn(96, "127.0.0.2");
        searchAndConnect(SettingActivity.class);
        // refresh first: the device id change below flags a re-read in the next heartbeat, which would
        // read the power too
        s214.power = 0;
        host.tick();
        // Changing the sequencer's power alone does not reach the screen; only the refresh reads
        // it back.
        assertEquals("power_on", host.image(R.id.btnmodepower));
        host.click(R.id.imgrefresh);
        await("refresh", () -> host.image(R.id.btnmodepower).equals("power_off"));

        host.click(R.id.id_tab_system);
        host.<EditText>view(R.id.editdeviceid).setText("25");
        // 25 is clamped to 16 in the field, and 16 is what the sequencer receives.
        assertEquals("16", host.text(R.id.editdeviceid));
        await("device id 16", () -> s214.deviceNumber == 16);
    }

    @Test
    public void wifiButtonAndBackKeyDisconnectAndCommandsThenWarn() throws Exception {
        standIn(96, "127.0.0.2");
        searchAndConnect(SettingActivity.class);
        host.click(R.id.imgwifi);
        assertNull(ManageClientConServer.clent);
        assertEquals("connectbtn_off", host.image(R.id.imgwifi));
        // Each of these actions without a connection shows the same alert; dismissing it lets the
        // next click be checked against a new one.
        for (int id : new int[] {R.id.btnmode1, R.id.btnmodepower, R.id.btnchannel1, R.id.imgrefresh}) {
            host.click(id);
            assertEquals("The network connection failed", shadowOf((AlertDialog) host.dialog()).getMessage().toString());
            host.dialog().dismiss();
        }
        host.click(R.id.imgwifi);
        assertTrue(host.front() instanceof MainActivity);

        // Reconnects to the first grid device, then the back key must return to MainActivity and
        // drop the connection as the wifi button did.
        host.pick(0);
        connect(SettingActivity.class);
        host.back();
        assertTrue(host.front() instanceof MainActivity);
        assertNull(ManageClientConServer.clent);
    }
}
