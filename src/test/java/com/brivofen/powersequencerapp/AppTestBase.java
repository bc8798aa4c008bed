package com.brivofen.powersequencerapp;

import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.SequencerStandIn;

/** Starts the app in its host, with stand-ins for the devices and the relay on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppHost host;
    private final List<SequencerStandIn> standIns = new ArrayList<>();

    @Before
    public void newHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopStandIns() throws Exception {
        for (SequencerStandIn s : standIns) {
            s.stop();
        }
    }

    protected SequencerStandIn standIn(int product, String address) throws Exception {
        String name = product == 96 ? "S214" : product == 95 ? "S208" : "S108";
        SequencerStandIn s = new SequencerStandIn(product, address, 5500, name,
                String.format("108020220C%02X", standIns.size() + 1), 1);
        s.start();
        standIns.add(s);
        return s;
    }

    /** Starts the launcher activity and agrees to the first-use dialog. */
    protected void startApp() throws Exception {
        host.start();
        host.click(R.id.btnAgreen);
    }

    protected GridView grid() {
        return host.view(R.id.listdevice);
    }

    protected Map<String, Object> device(int i) {
        return (Map<String, Object>) grid().getAdapter().getItem(i);
    }

    protected void search(int devices) throws Exception {
        host.click(R.id.btnsearchdevice);
        host.await(devices + " devices", 5000, () -> grid().getCount() == devices);
    }

    /** Adds a remote device by name in the add-device dialog; returns the tip that it shows. */
    protected String addRemote(String name) throws Exception {
        host.click(R.id.btnadddevice);
        host.click(R.id.checkdeviceName);
        host.<android.widget.EditText>view(R.id.edtSceneName).setText(name);
        host.click(R.id.btnSceneOK);
        return host.dialog() == null ? "" : host.text(R.id.txtSceneTips);
    }

    protected void connect(Class<?> screen) throws Exception {
        host.click(R.id.btnconnectdevice);
        host.await(screen.getSimpleName(), 20000, () -> screen.isInstance(host.front()));
    }

    /** Connects to the first device that a search finds. */
    protected void searchAndConnect(Class<?> screen) throws Exception {
        startApp();
        search(1);
        host.pick(0);
        connect(screen);
    }

    protected void await(String what, java.util.function.BooleanSupplier condition) throws Exception {
        host.await(what, 10000, condition);
    }
}
