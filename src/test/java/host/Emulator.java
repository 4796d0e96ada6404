/*
 * Sets up MicroEmulator once with a headless context, then runs test methods under a fresh class
 * loader. That loader redefines every class without a package, which covers the game, Play and the
 * tests, so their statics start new on each run. Classes with a package name, Emulator included,
 * come from the parent loader. This means the flag, the device and the in-memory record store stay
 * shared between runs.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// MicroEmulator's 240 x 320 device with an in-memory record store and no display, set up
// as its Headless runner does; each run() is a new process of the game on that record store.
public final class Emulator {
    /**
     * This flag is shared across runs, because Emulator has a package name and is always loaded by
     * the parent.
     */
    private static boolean ready;

    public static synchronized void setUp() {
        if (ready) {
            return;
        }
        // Each accessor returns the one object made with the context. The display is built with
        // the context itself passed in.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Names without a leading slash get one, so the lookup starts at the classpath
                // root and not in package host.
                return Emulator.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // These are MicroEmulator's command-line arguments. "--rms memory" keeps records in
        // memory, and the device is resizable at 240 x 320.
        List params = new ArrayList();
        params.add("--rms");
        params.add("memory");
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        new Common(context).initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The flag is set only after initParams returns, so a setup that throws is tried again on
        // the next call.
        ready = true;
    }

    // Runs the static method of the test class in a new process: its own copy of the game's classes.
    public static void run(Class test, String method) throws Throwable {
        setUp();
        ClassLoader process = new ClassLoader(Emulator.class.getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // A name with a dot belongs to a package (java, org.junit, org.microemu, host) and
                // is shared through the parent. Only names without a package are defined here.
                if (name.indexOf('.') >= 0) {
                    return super.loadClass(name, resolve);
                }
                // Each class is defined only once in this loader, because defining it a second
                // time would throw LinkageError.
                Class c = findLoadedClass(name);
                if (c == null) {
                    c = define(name);
                }
                return c;
            }

            private Class define(String name) throws ClassNotFoundException {
                try {
                    // A class with no resource leaves in null. The read then throws, and the catch
                    // turns that into ClassNotFoundException.
                    InputStream in = getParent().getResourceAsStream(name + ".class");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    byte[] bytes = out.toByteArray();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name);
                }
            }
        };
        try {
            // The test class is loaded through this loader, so its references to Play and DCLonely
            // resolve to this run's copies. getMethod finds only public methods without
            // parameters, and invoking on null needs a static one.
            process.loadClass(test.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets a failed assertion show up as itself instead of wrapped.
            throw e.getCause();
        }
    }
}
