package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless device (record stores in memory) and plays it
 * through the canvas's own key handling. Each test class runs in a fresh JVM (see the pom).
 * The game runs in MicroEmulator's MIDlet class loader, which lets it open its files the way a
 * phone does, so the tests reach its objects by reflection.
 */
final class Phone {

    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5, LEFT_SOFT = 6, RIGHT_SOFT = 7;
    static final int NUM5 = '5', STAR = '*', POUND = '#';

    static Object canvas;

    /** Starts the MIDlet once and waits for the music question (mode 22). */
    static Object start() {
        if (canvas == null) {
            Headless.main(new String[] {"--quiet", "--appclasspath", System.getProperty("game.classes"), "--propertiesjad", "game.jad", "unnamed.GameMIDlet"});
            for (int i = 0; i < 200 && (canvas == null || mode() != 22); i++) {
                sleep(50);
                if (canvas == null && MIDletBridge.getCurrentMIDlet() != null) {
                    canvas = get(MIDletBridge.getCurrentMIDlet(), "canvas");
                }
            }
            if (canvas == null || mode() != 22) {
                throw new IllegalStateException("the game did not reach the music question");
            }
            parentLoadsReflection();
        }
        return canvas;
    }

    /** Music off, splash, title menu, first entry: a new game, up to the map after the opening. */
    static Object newGame() {
        start();
        pressUntil(RIGHT_SOFT, 2);
        pressUntil(FIRE, 11);
        pressUntil(FIRE, 9);
        for (int i = 0; i < 20 && mode() != 4; i++) {
            press(NUM5);
            sleep(300);
        }
        waitMode(4);
        return canvas;
    }

    /**
     * MicroEmulator 2.0.4 leaves "sun.reflect." to the parent loader, but since Java 9 these classes
     * are jdk.internal.reflect.*: after some 15 calls of one method by reflection (press does two
     * per key), the MIDlet loader defines its own copies for the generated accessor, which fails with
     * IllegalAccessError. start() calls it.
     */
    private static void parentLoadsReflection() {
        ClassLoader loader = canvas.getClass().getClassLoader();
        String[] names = {"MagicAccessorImpl", "MethodAccessorImpl", "ConstructorAccessorImpl", "SerializationConstructorAccessorImpl"};
        try {
            Method m = loader.getClass().getMethod("disableClassPreporcessing", new Class[] {String.class});
            for (int i = 0; i < names.length; i++) {
                m.invoke(loader, new Object[] {"jdk.internal.reflect." + names[i]});
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    static int mode() {
        return ((Number) get(canvas, "mode")).intValue();
    }

    /** A class of the game, as its class loader has it. */
    static Class cls(String name) {
        try {
            return canvas.getClass().getClassLoader().loadClass("unnamed." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(name);
        }
    }

    static int i(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    /** One key press, held until the game loop has taken it. */
    static void press(int key) {
        call(canvas, "keyPressed", new Object[] {new Integer(key)});
        for (int i = 0; i < 200 && i(canvas, "actionIndex2") != 0; i++) {
            sleep(25);
        }
        call(canvas, "keyReleased", new Object[] {new Integer(key)});
        sleep(150);
    }

    /** Steps on the map, one key each. */
    static void walk(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            step(keys[i]);
        }
    }

    /** One step on the map: mode 4 keeps walking while a key is held, so the key is let go as the step begins. */
    static void step(int key) {
        call(canvas, "keyPressed", new Object[] {new Integer(key)});
        for (int i = 0; i < 300 && i(canvas, "animFrame") == 0; i++) {
            sleep(10);
            if (i(canvas, "actionIndex2") == 0) {
                // dropped as a load ended: press again
                call(canvas, "keyPressed", new Object[] {new Integer(key)});
            }
        }
        call(canvas, "keyReleased", new Object[] {new Integer(key)});
        for (int i = 0; i < 200 && i(canvas, "animFrame") != 0; i++) {
            sleep(25);
        }
        sleep(150);
    }

    /** From the map: a random encounter on map 5 (put there by the door-warp path), started as a roaming monster's touch does. */
    static void battle() {
        waitMode(4);
        call(canvas, "applyMapEvent", new Object[] {new Integer(5), new Integer(5), new Integer(20)});
        waitMode(4);
        call(canvas, "spawnLoot", new Object[0]);
        waitMode(1);
    }

    /** In battle: the hero falls (hp 0); the next action, the hero's attack if his turn comes, ends in the revive offer (mode 12). */
    static void lose() {
        set(((Object[]) get(canvas, "playerUnits"))[0], "hp", new Integer(0));
        for (int i = 0; i < 100 && mode() == 1; i++) {
            int sub = i(canvas, "subState");
            if (sub == 18 || sub == 5) {
                press(FIRE);
            }
            sleep(100);
        }
        waitMode(12);
    }

    /**
     * Presses key until the game reaches mode: a key that comes while the game ends a load (the
     * loop then clears the key, as after the start-up load) is pressed again.
     */
    static void pressUntil(int key, int mode) {
        for (int i = 0; i < 5 && mode() != mode; i++) {
            press(key);
            for (int j = 0; j < 20 && mode() != mode; j++) {
                sleep(50);
            }
        }
        waitMode(mode);
    }

    static void waitMode(int mode) {
        for (int i = 0; i < 200 && mode() != mode; i++) {
            sleep(50);
        }
        if (mode() != mode) {
            throw new AssertionError("mode " + mode() + ", expected " + mode);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static Object get(Object o, String name) {
        try {
            Field f = field(o instanceof Class ? (Class) o : o.getClass(), name);
            return f.get(o instanceof Class ? null : o);
        } catch (Exception e) {
            throw new IllegalStateException(name + ": " + e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = field(o instanceof Class ? (Class) o : o.getClass(), name);
            f.set(o instanceof Class ? null : o, value);
        } catch (Exception e) {
            throw new IllegalStateException(name + ": " + e);
        }
    }

    /** Calls a method of the canvas (or any object) by name and argument count. */
    static Object call(Object o, String name, Object[] args) {
        Class c = o instanceof Class ? (Class) o : o.getClass();
        Method[] ms = c.getDeclaredMethods();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
                try {
                    ms[i].setAccessible(true);
                    return ms[i].invoke(o instanceof Class ? null : o, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new IllegalStateException(name + ": " + e.getCause(), e.getCause());
                } catch (Exception e) {
                    throw new IllegalStateException(name + ": " + e);
                }
            }
        }
        throw new IllegalStateException("no method " + name);
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
