/*
 * Exercises the main screen's device grid through AppHost: a search that fills it from devices
 * served on loopback, picking an entry, adding remote devices by name and deleting them. The tests
 * check both the adapter's items, maps with text, ip, port, image, conntype and product, and the
 * list saved under "device" in SharedPreferences "devicelist" as name,ip,port; entries.
 */
package com.brivofen.powersequencerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import com.brivofen.powersequencerapp.struct.DefData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.SequencerStandIn;

/** Search, pick, add a remote device, delete. */
public class DeviceListTest extends AppTestBase {

    @Test
    public void searchListsEachDeviceOnceWithNameIpAndImage() throws Exception {
        standIn(96, "127.0.0.2");
        standIn(95, "127.0.0.3");
        startApp();
        search(2);
        host.tick();
        String found = "";
        for (int i = 0; i < 2; i++) {
            found += device(i).get("text") + "@" + device(i).get("ip") + ":" + device(i).get("port") + " "
                    + RuntimeEnvironment.getApplication().getResources().getResourceEntryName((Integer) device(i).get("image")) + ";";
        }
        assertTrue(found, found.contains("S214@127.0.0.2:5500 s214;"));
        assertTrue(found, found.contains("S208@127.0.0.3:5500 s208_80;"));
        // Replies that arrive after the grid first reached two entries would show here, so the
        // count must still be 2.
        Thread.sleep(300);
        host.tick();
        assertEquals(2, grid().getCount());
    }

    @Test
    public void pickHighlightsTheDeviceAndSetsIpAndProduct() throws Exception {
        standIn(95, "127.0.0.3");
        startApp();
        search(1);
        host.pick(0);
        assertEquals("127.0.0.3", host.text(R.id.editIP));
        assertEquals(95, DefData.CurProduct);
        // The picked entry's text turns pure blue.
        assertEquals(Color.rgb(0, 0, 255), ((TextView) grid().getChildAt(0).findViewById(R.id.txtdevice)).getCurrentTextColor());

        // more saved devices than the screen shows, scrolled to the end
        String saved = "";
        for (int i = 0; i < 30; i++) {
            saved += String.format("5f108020220c%02x,127.0.0.3,5500;", i);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("devicelist", 0).edit().putString("device", saved).commit();
        host.click(R.id.btnadddevice);
        host.click(R.id.btnSceneOK);
        host.pick(0);
        grid().setSelection(29);
        host.tick();
        // The grid has scrolled, so pick has to find position 29 at child index 29 minus the first
        // visible position; entry 29 is the name ending in 1d.
        assertTrue(grid().getFirstVisiblePosition() > 0);
        host.pick(29);
        TextView picked = grid().getChildAt(29 - grid().getFirstVisiblePosition()).findViewById(R.id.txtdevice);
        assertEquals("5f108020220c1d", picked.getText().toString());
        assertEquals(Color.rgb(0, 0, 255), picked.getCurrentTextColor());
    }

    @Test
    public void addRemoteDeviceSavesItAndOkUncheckedReloadsTheSavedList() throws Exception {
        SequencerStandIn s208 = standIn(95, "127.0.0.3");
        host.setRelay("127.0.0.3");
        startApp();
        // A name given in capitals is stored and shown in lower case; the empty tip means the
        // dialog has closed.
        assertEquals("", addRemote(s208.remoteName().toUpperCase()));
        assertEquals(1, grid().getCount());
        assertEquals(s208.remoteName(), device(0).get("text"));
        assertEquals("127.0.0.3", device(0).get("ip"));
        assertEquals(s208.remoteName() + ",127.0.0.3,5500;",
                RuntimeEnvironment.getApplication().getSharedPreferences("devicelist", 0).getString("device", ""));
        search(1);
        // A search that finds the same device on the LAN sets conntype to 1. Reloading the saved
        // list sets it back to 2, with product 95 from the name's first two hex digits, 5f.
        assertEquals(1, device(0).get("conntype"));
        host.click(R.id.btnadddevice);
        host.click(R.id.btnSceneOK);
        assertEquals(1, grid().getCount());
        assertEquals(2, device(0).get("conntype"));
        assertEquals((byte) 95, device(0).get("product"));
    }

    @Test
    public void wrongRemoteNamesAreRefusedWithATip() throws Exception {
        startApp();
        // An empty name and a name with non-hex digits each give their own tip, after which the
        // dialog is cancelled.
        assertEquals("设备名称不能为空", addRemote(""));
        host.click(R.id.btnSceneCancel);
        assertEquals("设备名称错误", addRemote("zz108020220c02"));
        host.click(R.id.btnSceneCancel);
        // With product 96, byte 1 of the settings set to 1 switches the tips to English; the
        // 12-digit name fails the 14-digit rule.
        DefData.CurProduct = 96;
        byte[] english = new byte[240];
        english[1] = 1;
        DefData.SysData.Byte2Sys(english);
        assertEquals("The device name is incorrect", addRemote("60108020220c"));
        assertEquals(0, grid().getCount());
    }

    @Test
    public void deleteAfterConfirmRemovesThePickedDeviceAndTheSavedList() throws Exception {
        host.setRelay("127.0.0.3");
        startApp();
        addRemote("5f108020220c03");
        addRemote("5e108020220c04");
        assertEquals(2, grid().getCount());
        host.pick(0);
        host.click(R.id.btnDelDevice);
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.tick();
        // The positive button leaves both entries in place.
        assertEquals(2, grid().getCount());
        host.click(R.id.btnDelDevice);
        ((AlertDialog) host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.tick();
        // The negative button deleted the picked entry at position 0, 5e108020220c04, the one
        // added last, since only 5f108020220c03 stays saved.
        assertEquals(1, grid().getCount());
        assertEquals("5f108020220c03,127.0.0.3,5500;",
                RuntimeEnvironment.getApplication().getSharedPreferences("devicelist", 0).getString("device", ""));
    }
}
