/*
 * Robolectric tests of the APOS pinpad through a shared harness: building and opening, display and
 * info commands, generic commands reported to the harness, refused input, properties, the device
 * service helper's caching and rebinding, and passing over a provider whose check fails. Teardown
 * closes the harness after each test.
 */
package com.alnolix.lar.bc.apos;

import static com.alnolix.lar.bc.Pinpad.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ServiceConnection;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadOutput;
import com.usdk.apiservice.USDKDeviceService;
import com.usdk.apiservice.aidl.device.UDeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 1, 2, 14, 15: build, open, messages, info, generic commands, close; the device service. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class APOSPinpadTest {
    private final Harness h = new Harness();

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void buildsOpensShowsInformsAndCloses() throws Exception {
        Pinpad pp = h.open().pinpad;
        assertTrue(pp instanceof APOSPinpad);
        // A second open on an open pinpad reports already open rather than reopening.
        assertEquals(PP_ALREADYOPEN, pp.open());
        assertEquals(PP_OK, pp.display("HELLO"));
        // displayEx takes a three-digit length then the text, so 005WORLD shows WORLD.
        assertEquals(PP_OK, pp.displayEx("005WORLD"));

        PinpadOutput gin = pp.getInfo("00");
        assertEquals(PP_OK, gin.getResultCode());
        String info = gin.getOutput();
        // The info for 00 is a fixed-width block of 100 characters; characters 20 to 38, trimmed,
        // give the device model, and character 39 is C.
        assertEquals(20 + 19 + 1 + 20 + 4 + 16 + 20, info.length());
        assertEquals("C", info.substring(39, 40));
        assertEquals(android.os.Build.MODEL, info.substring(20, 39).trim());

        // Generic commands report their result to the harness as an output, and next takes one
        // from it.
        assertEquals(PP_OK, pp.genericCmd("DSPVIA GEN", h));
        assertEquals(PinpadOutput.DSP, h.next().getCommand());
        assertEquals(PP_OK, pp.genericCmd("GIN00", h));
        assertEquals(info, h.next().getOutput());

        assertEquals(PP_OK, pp.close("BYE"));
        assertEquals(Arrays.asList("0:HELLO", "0:WORLD", "0:VIA GEN", "0:BYE"), h.messages);
        // After close every command reports not open, and a second close does too.
        assertEquals(PP_NOTOPEN, pp.display("AGAIN"));
        assertEquals(PP_NOTOPEN, pp.getInfo("00").getResultCode());
        assertEquals(PP_NOTOPEN, pp.close());
        h.pinpad = null;
    }

    @Test
    public void refusesBadInput() throws Exception {
        Pinpad pp = h.open().pinpad;
        // The length 009 does not match the five characters of WORLD.
        assertEquals(PP_INVPARM, pp.displayEx("009WORLD"));
        assertEquals(PP_INVPARM, pp.display("THIS MESSAGE IS LONGER THAN THIRTY-TWO"));
        assertEquals(PP_INVPARM, pp.getInfo("01").getResultCode());
        assertEquals(PP_INVPARM, pp.genericCmd("XYZ00", h));
        // Key reading is not offered on this model, directly or as the generic GKY, which still
        // hands the harness one output with that code.
        assertEquals(PP_INVMODEL, pp.getKey(h));
        assertEquals(PP_INVMODEL, pp.genericCmd("GKY", h));
        assertEquals(PP_INVMODEL, h.next().getResultCode());
        assertTrue(h.outputs.isEmpty());
    }

    @Test
    public void properties() {
        Pinpad pp = h.open(PARAM_BYPASS_ALLOWED, "yes").pinpad;
        // The string yes given at build does not read as true; after setProperties with a boolean
        // it does, and an absent key gives the default.
        assertFalse(pp.getPropertiesBoolean(PARAM_BYPASS_ALLOWED, false));
        pp.setProperties(PARAM_BYPASS_ALLOWED, true);
        assertTrue(pp.getPropertiesBoolean(PARAM_BYPASS_ALLOWED, false));
        assertTrue(pp.getPropertiesBoolean("absent", true));
    }

    @Test
    public void otherDeviceTypeFindsNothing() {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_CONTEXT, Harness.context());
        // Asking for the mobile device type builds nothing, so build returns null.
        params.put(PARAM_DEVICE_TYPE, TYPE_MPOS);
        assertNull(Pinpad.build(params, h));
    }

    @Test
    public void deviceServiceInterfacesAreFetchedOnceAndCached() throws Exception {
        h.open();
        DeviceHelper dh = DeviceHelper.me();
        // Calls every public instance getter of the helper that returns an interface, with
        // arguments chosen by parameter count: none, 1 for an int or USBD otherwise, a fixed pair
        // for two, three zeros for any other count.
        for (Method m : DeviceHelper.class.getMethods()) {
            if (m.getName().startsWith("get") && m.getReturnType().isInterface()
                    && !Modifier.isStatic(m.getModifiers())) {
                Object[] args = m.getParameterCount() == 0 ? new Object[0]
                        : m.getParameterCount() == 1 ? new Object[]{m.getParameterTypes()[0] == int.class ? 1 : "USBD"}
                        : m.getParameterCount() == 2 ? new Object[]{"KEYMAPPER", "KEYMAP.INI"} : new Object[]{0, 0, 0};
                Object first = m.invoke(dh, args);
                assertTrue(m.getName(), first != null);
                // A second call with the same arguments must return the very same object, so each
                // interface is fetched once.
                assertSame(m.getName(), first, m.invoke(dh, args));
            }
        }
    }

    /** The service restarts: its clients stay bound, the interfaces of the lost binder are fetched anew. */
    @Test
    public void serviceRestartKeepsClientsAndRenewsInterfaces() throws Exception {
        h.open();
        DeviceHelper dh = DeviceHelper.me();
        assertTrue(dh.bindService());
        assertTrue(dh.bindService());
        // The private connection is read by reflection so the test can drive the disconnect and
        // reconnect callbacks itself.
        Field field = DeviceHelper.class.getDeclaredField("mConnection");
        field.setAccessible(true);
        ServiceConnection connection = (ServiceConnection) field.get(dh);
        ComponentName cn = new ComponentName(Harness.SERVICE, Harness.SERVICE + ".USDKDeviceService");
        UDeviceManager before = dh.getDeviceManager();
        connection.onServiceDisconnected(cn);
        // A fresh binder after the disconnect must yield a new device manager rather than the
        // cached one.
        connection.onServiceConnected(cn, USDKDeviceService.binder());
        UDeviceManager after = dh.getDeviceManager();
        assertNotSame(before, after);
        dh.unbindService();
        dh.unbindService();
        assertSame(after, dh.getDeviceManager());
    }

    /** An installed provider whose device is absent. */
    public static class Failing extends APOSPinpad {
        @Override
        public boolean check() {
            throw new IllegalStateException("no device");
        }
    }

    @Test
    public void failingProviderIsPassedOver() throws Exception {
        // Writes a service-loader file naming Failing into a temporary directory, as an installed
        // provider would be listed.
        Path dir = Files.createTempDirectory("providers");
        Path services = dir.resolve("META-INF/services/" + Pinpad.class.getName());
        Files.createDirectories(services.getParent());
        Files.write(services, Failing.class.getName().getBytes());
        ClassLoader parent = getClass().getClassLoader();
        // This loader lists the temporary directory's resource before those the parent finds, so
        // Failing is found along with them.
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                List<URL> urls = new ArrayList<>();
                if (Files.exists(dir.resolve(name))) {
                    urls.add(dir.resolve(name).toUri().toURL());
                }
                urls.addAll(Collections.list(parent.getResources(name)));
                return Collections.enumeration(urls);
            }
        };
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_CONTEXT, Harness.context());
        params.put(PARAM_CLASSLOADER, loader);
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The loader also serves as the thread's context loader during the build and is restored
        // in finally, so later tests get the original.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            h.pinpad = Pinpad.build(params, h);
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
        // The failing provider is skipped, and the plain APOS pinpad is built and opens.
        assertEquals(APOSPinpad.class, h.pinpad.getClass());
        assertEquals(PP_OK, h.pinpad.open());
        // Builds once more with the parent loader, which does not list Failing, then unbinds the
        // device service.
        params.put(PARAM_CLASSLOADER, parent);
        Pinpad.build(params, h);
        DeviceHelper.me().unbindService();
    }
}
