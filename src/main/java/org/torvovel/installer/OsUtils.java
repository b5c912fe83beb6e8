/*
 * Maps the JVM's os.name property to one of four OS values by case-insensitive prefix; anything
 * unmatched, including a missing property, becomes OTHER.
 */
package org.torvovel.installer;

import java.util.Locale;

public class OsUtils {

    public enum OS {
        WINDOWS, MAC, LINUX, OTHER
    }

    // Tells the operating system from the "os.name" system property
    public static OS getOS() {
        // The empty default makes a missing property fall through every prefix check to OTHER, and
        // Locale.ROOT keeps the lowercasing independent of the host's language settings.
        final var osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if(osName.startsWith("windows")) {
            return OS.WINDOWS;
        }
        if(osName.startsWith("mac")) {
            return OS.MAC;
        }
        if(osName.startsWith("linux")) {
            return OS.LINUX;
        }
        return OS.OTHER;
    }
}
