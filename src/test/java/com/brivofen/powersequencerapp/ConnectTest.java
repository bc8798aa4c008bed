/*
 * Drives the app end to end through AppHost against devices served by standIn on loopback
 * addresses. Each test checks which settings screen a connection opens, the connection type
 * recorded in DefData, and the alert shown when the relay refuses or cannot be reached. A remote
 * connection first stores a relay address with setRelay, then adds the device by its remote name,
 * picks it and presses connect. The alert text is read from the AlertDialog in front. Every test
 * starts from the static state that AppHost resets.
 */
package com.brivofen.powersequencerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.brivofen.powersequencerapp.comunicate.ManageClientConServer;
import com.brivofen.powersequencerapp.comunicate.MinaClientThread;
import com.brivofen.powersequencerapp.struct.DefData;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import stubs.SequencerStandIn;

/** LAN and remote connection, keep-alive, demo. */
public class ConnectTest extends AppTestBase {

    /**
     * Fails with a ClassCastException if the dialog in front is not an AlertDialog, so call it
     * only after one is known to be up.
     */
    private String alert() {
        return shadowOf((AlertDialog) host.dialog()).getMessage().toString();
    }

    /** Adds a remote device, connects to it and returns the message of the alert that follows. */
    private String connectRemote(String name) throws Exception {
        addRemote(name);
        host.pick(0);
        host.click(R.id.btnconnectdevice);
        await("an alert", () -> host.dialog() instanceof AlertDialog);
        return alert();
    }

    @Test
    public void lanConnectToAnS214OpensItsSettings() throws Exception {
        standIn(96, "127.0.0.2");
        // Product 96 leads to SettingActivity, while product 95 below leads to Setting108Activity.
        searchAndConnect(SettingActivity.class);
        assertEquals("S214", host.text(R.id.txtdevicename));
        // The LAN path records connection type 1; the relay path in the next test records 2.
        assertEquals(1, DefData.nConnType);
        assertEquals("connectbtn_on", host.image(R.id.imgwifi));
    }

    @Test
    public void lanConnectToAnS208OpensItsSettings() throws Exception {
        standIn(95, "127.0.0.3");
        searchAndConnect(Setting108Activity.class);
        assertEquals("S208", host.text(R.id.txtdevicename));
    }

    @Test
    public void remoteConnectThroughTheRelayGoesOnAsADeviceSession() throws Exception {
        SequencerStandIn s214 = standIn(96, "127.0.0.2");
        host.setRelay("127.0.0.2");
        startApp();
        addRemote(s214.remoteName());
        host.pick(0);
        connect(SettingActivity.class);
        assertEquals(2, DefData.nConnType);
        assertEquals("S214", host.text(R.id.txtdevicename));
    }

    @Test
    public void relayRefusalsShowWhy() throws Exception {
        SequencerStandIn s208 = standIn(95, "127.0.0.3");
        host.setRelay("127.0.0.3");
        startApp();
        // The name carries product code 5f but a device id unlike the one the served device was
        // given, and the alert shows that refusal.
        assertEquals("连接设备失败", connectRemote("5f1080202200ff"));
        ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.tick();

        // A second socket sends the D0 frame with the device id and reads the 21-byte reply, whose
        // byte 18 is 1. While this socket stays open, the app's own attempt is refused with the
        // other message.
        try (Socket other = new Socket("127.0.0.3", 5500)) {
            MsgData d0 = new MsgData();
            d0.WriteData108((byte) 1, (byte) 95, (byte) 0xD0, (byte) 0, (byte) 0, (byte) 0, (byte) 1);
            // substring(2) drops the two product digits, leaving the 12 hex digits of the id,
            // which become 6 bytes.
            d0.setBuf(MsgData.Transform.StringToHex(s208.remoteName().substring(2)));
            other.getOutputStream().write(d0.getByteArray());
            byte[] reply = new byte[21];
            new java.io.DataInputStream(other.getInputStream()).readFully(reply);
            assertEquals(1, reply[18]);
            assertEquals("已有终端连接", connectRemote(s208.remoteName()));
            ((AlertDialog) host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.tick();
            // Byte 1 of the S208 settings chooses the alert language. Writing 0 back through
            // ByteToSys108 makes the next alert English.
            byte[] english = DefData.SysData108.Sys108ToByte();
            english[1] = 0;
            DefData.SysData108.ByteToSys108(english);
            assertEquals("The device is already connected to another terminal.", connectRemote(s208.remoteName()));
        }
    }

    @Test
    public void unreachableDeviceShowsNetworkFailed() throws Exception {
        host.setRelay("127.0.0.9");
        startApp();
        assertEquals("The network connection failed", connectRemote("60108020220c09"));
        assertTrue(ManageClientConServer.clent.connector.isDisposed());
    }

    @Test
    public void invalidIpShowsAWarning() throws Exception {
        // 300 cannot be an IPv4 octet, so the alert is already up right after the click, with no
        // wait, and no client is ever created.
        host.setRelay("300.1.2.3");
        startApp();
        addRemote("60108020220c09");
        host.pick(0);
        host.click(R.id.btnconnectdevice);
        assertEquals("The IP address is invalid", alert());
        assertNull(ManageClientConServer.clent);
    }

    @Test
    public void heartbeatShowsVoltageAndCurrentAndSilenceDropsTheSession() throws Exception {
        SequencerStandIn s208 = standIn(95, "127.0.0.3");
        searchAndConnect(Setting108Activity.class);
        // The served device's voltage and relay 0 change what it reports; the wait holds until the
        // screen shows ~231V and ~0.5A.
        s208.voltage = 231;
        s208.relays[0] = 1;
        await("heartbeat", () -> host.text(R.id.txtvaltage).equals("~231V") && host.text(R.id.txtcurrent).equals("~0.5A"));

        // This socket accepts the TCP connection but never answers, so the app must drop the
        // session by itself within 15 s.
        try (ServerSocket silent = new ServerSocket(5500, 1, InetAddress.getByName("127.0.0.5"))) {
            host.setRelay("127.0.0.5");
            host.back();
            addRemote("60108020220c05");
            host.pick(0);
            host.click(R.id.btnconnectdevice);
            try (Socket s = silent.accept()) {
                await("connected", () -> ManageClientConServer.clent != null && ManageClientConServer.clent.IsConnect());
                // Kept because clent is set back to null when the session drops, and this client's
                // connector is checked after that.
                MinaClientThread silentClient = ManageClientConServer.clent;
                host.await("timeout", 15000, () -> ManageClientConServer.clent == null);
                await("its connector released", () -> silentClient.connector.isDisposed());
                // read returns -1 once the app closes its end; the 2 s timeout throws instead of
                // hanging if the socket stays open.
                s.setSoTimeout(2000);
                while (s.getInputStream().read() >= 0) {
                    // the frames the app sent before it gave up
                }
            }
        }
    }

    @Test
    public void demoOpensTheSettingsOfTheCurrentProduct() throws Exception {
        startApp();
        host.click(R.id.btnDemo);
        assertTrue(host.front() instanceof Setting108Activity);
        host.back();
        // Demo picks its screen from CurProduct alone: the 94 set by AppHost opens
        // Setting108Activity, and 96 opens SettingActivity.
        DefData.CurProduct = 96;
        host.click(R.id.btnDemo);
        assertTrue(host.front() instanceof SettingActivity);
    }
}
