import java.io.File;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the built MIDlet jar in MicroEmulator's headless phone, with the project's
 * soft-key device, presses the device's buttons and reads the game's static fields.
 */
final class Phone {
    static final String JAR = "target/gloftbiah.jar";
    static final String DEVICE = "org/microemu/device/default/soft-keys.xml";

    static ClassLoader loader;

    /** Starts the MIDlet on a phone with no saved progress and waits until its screen is shown. */
    static void start() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        restart();
    }

    /** Starts the MIDlet again, keeping the phone's record stores (kept in files under user.home). */
    static void restart() throws Exception {
        Headless.main(new String[] {"--device", DEVICE, "--rms", "file", JAR});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        for (int i = 0; i < 250 && current() == null; i++) {
            Thread.sleep(20);
        }
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    static Object current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static Class<?> gameClass(String name) throws Exception {
        return loader.loadClass(name);
    }

    static Object get(String className, String field) throws Exception {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String className, String field, Object value) throws Exception {
        Field f = gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int game(String field) throws Exception {
        return ((Number) get("GameCanvas", field)).intValue();
    }

    /** Waits until the condition holds, up to the given seconds. */
    static boolean waitUntil(Callable<Boolean> condition, double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.call();
    }

    /** Waits until the game's int field has the value, up to the given seconds. */
    static boolean waitFor(String field, int value, double seconds) throws Exception {
        return waitUntil(() -> game(field) == value, seconds);
    }

    /** Presses '#' and then a cheat row's keys. */
    static void cheat(String... keys) throws Exception {
        press("POUND");
        for (String key : keys) {
            press(key);
        }
    }

    /** Calls the game's attack(source, damage) on a game object. */
    static void attack(Object target, Object source, int damage) throws Exception {
        target.getClass().getDeclaredMethod("attack", target.getClass(), int.class).invoke(target, source, damage);
    }

    /** Lets the given number of game frames pass. */
    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            int frame = game("frameCount");
            long end = System.currentTimeMillis() + 2000;
            while (game("frameCount") == frame && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
        }
    }

    /** Reads a field of one of the game's objects. */
    static int field(Object object, String field) throws Exception {
        Field f = object.getClass().getDeclaredField(field);
        f.setAccessible(true);
        Object value = f.get(object);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static int player(String field) throws Exception {
        return field(get("Character", "player"), field);
    }

    /** Starts the MIDlet and goes through the intro, the sound prompt (off) and the title to the main menu. */
    static void bootToMenu() throws Exception {
        start();
        waitFor("gameState", 23, 25);
        press("SOFT2");
        waitFor("gameState", 27, 10);
        press("5");
    }

    /** From a level's intro: soft-left, then the loading, into play. */
    static void playFromIntro() throws Exception {
        press("SOFT1");
        waitFor("gameState", 4, 10);
        frames(12);
    }

    static void hold(String name, int frameCount) throws Exception {
        J2SEButton button = button(name);
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        frames(1);
        input.buttonPressed(button, '\0');
        frames(frameCount);
        input.buttonReleased(button, '\0');
        frames(1);
    }

    static J2SEButton button(String name) {
        for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) {
                return b;
            }
        }
        return null;
    }

    /** Presses and releases a device button (SOFT1, SOFT2, UP, SELECT, 0..9, POUND...) between two frames. */
    static void press(String name) throws Exception {
        J2SEButton button = button(name);
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        frames(1);
        input.buttonPressed(button, '\0');
        input.buttonReleased(button, '\0');
        frames(2);
    }
}
