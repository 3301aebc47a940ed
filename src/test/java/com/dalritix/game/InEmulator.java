package com.dalritix.game;

import java.io.File;

import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator, as the phone runs the game: each class starts the
 * MIDlet afresh, and the test class is loaded by the same MIDlet class loader as the game, so it
 * reads and drives that game's own state.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

    public InEmulator(Class<?> testClass) throws Exception {
        super(startMidlet().loadClass(testClass.getName()));
    }

    private static ClassLoader startMidlet() {
        Headless.main(new String[] {"--appclasspath",
                "target/classes" + File.pathSeparator + "target/test-classes",
                "--appclassloader", "delegating", Midtown.class.getName()});
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // The runner and the test class must share these classes with the emulator, not copy them.
        loader.disableClassPreporcessing(Test.class);
        loader.disableClassPreporcessing(MIDletBridge.class);
        loader.disableClassPreporcessing(MIDletAccess.class);
        loader.disableClassPreporcessing(DisplayAccess.class);
        return loader;
    }
}
