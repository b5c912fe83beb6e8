/*
 * Runs the installer's Main as a separate JVM against a Minecraft folder that
 * stubs/minecraft-launcher.sh lays out under a fresh temporary root before each test. The run is
 * told it is on Linux with a home inside that root, so it reads and writes only there. The
 * top-level tests then inspect the versions folder, the patched jar and the profile JSON files the
 * run left behind. The nested Refusals tests delete one prerequisite each and expect exit code 1
 * with a matching message.
 */
package org.torvovel.installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each job through the real installer, on the stand-in's Minecraft folder laid out in a temporary folder
class InstallerJobsTest {

    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * The reinstall test plants a1.0.8 beside this version to check that a folder for an earlier
     * release of the same mod is removed.
     */
    private static final String NEW_VERSION = "1.17.1-mine-fortress-a1.0.9";

    /**
     * JUnit creates a new directory for each test and deletes it afterwards, so runs never see
     * each other's files.
     */
    @TempDir
    Path root;
    Path home;
    Path minecraft;
    Path workingDirectory;

    @BeforeEach
    void layOutTheStandIn() throws Exception {
        home = root.resolve("home");
        minecraft = home.resolve(".minecraft");
        workingDirectory = root.resolve("work");
        // The script gets the home and working directory as arguments and builds the layout there;
        // inheritIO sends its output to the test log.
        final var standIn = new ProcessBuilder("bash", "stubs/minecraft-launcher.sh", home.toString(), workingDirectory.toString())
                .inheritIO().start();
        // A non-zero exit from the script fails setup, so no test runs against a half-built
        // layout.
        assertEquals(0, standIn.waitFor());
    }

    // The installer looks in <user.home>/.minecraft
    private InstallerProcess install() throws Exception {
        // Forcing os.name to Linux makes the run take the <user.home>/.minecraft branch whatever
        // the host system is.
        return InstallerProcess.run(workingDirectory, "os.name=Linux", "user.home=" + home);
    }

    private JsonNode profiles(final String fileName) throws Exception {
        // Returns only the "profiles" object, which Jackson gives as null if the file has no such
        // field.
        return mapper.readTree(minecraft.resolve(fileName).toFile()).get("profiles");
    }

    @Test
    void installsThePatchedVersionAndItsProfile() throws Exception {
        final var vanilla = minecraft.resolve("versions/1.17.1");
        // The vanilla jar and JSON are read before the install so that the checks after it can
        // prove both came through byte for byte unchanged.
        final var vanillaJar = Files.readAllBytes(vanilla.resolve("1.17.1.jar"));
        final var vanillaJson = Files.readAllBytes(vanilla.resolve("1.17.1.json"));

        final var run = install();

        assertEquals(0, run.exitCode(), run.output());
        assertTrue(run.output().contains("All done! Happy playing!"), run.output());
        final var version = minecraft.resolve("versions/" + NEW_VERSION);
        final var json = mapper.readTree(version.resolve(NEW_VERSION + ".json").toFile());
        assertEquals(NEW_VERSION, json.get("id").asText());
        assertFalse(json.has("downloads"));
        try (var jar = new ZipFile(version.resolve(NEW_VERSION + ".jar").toFile())) {
            assertEquals("patched main\n", new String(jar.getInputStream(jar.getEntry("net/minecraft/client/Main.class")).readAllBytes()));
            assertTrue(jar.getEntry("org/torvovel/fortress/Fortress.class") != null);
            assertTrue(jar.getEntry("org/torvovel").isDirectory());
            // File entries under META-INF must all be gone from the patched jar, while directory
            // entries there are allowed to stay.
            assertTrue(Collections.list(jar.entries()).stream()
                    .noneMatch(entry -> entry.getName().startsWith("META-INF/") && !entry.isDirectory()));
        }
        assertArrayEquals(vanillaJar, Files.readAllBytes(vanilla.resolve("1.17.1.jar")));
        assertArrayEquals(vanillaJson, Files.readAllBytes(vanilla.resolve("1.17.1.json")));
        final var profiles = profiles("launcher_profiles.json");
        assertTrue(profiles.has("vanilla"));
        assertEquals(NEW_VERSION, profiles.get("mine-fortress").get("lastVersionId").asText());
    }

    @Test
    void reinstallRemovesEarlierInstallsAndRebuildsTheCurrentOne() throws Exception {
        // A first install has to succeed before the earlier version's folder is planted, so the
        // second run is a true reinstall.
        assertEquals(0, install().exitCode());
        final var earlier = minecraft.resolve("versions/1.17.1-mine-fortress-a1.0.8");
        // The nested natives file checks that the earlier folder is removed with all its contents,
        // not just when it is empty.
        Files.createDirectories(earlier.resolve("natives"));
        Files.writeString(earlier.resolve("1.17.1-mine-fortress-a1.0.8.json"), "{}");
        Files.writeString(earlier.resolve("natives/lwjgl.so"), "native");

        final var run = install();

        assertEquals(0, run.exitCode(), run.output());
        assertFalse(Files.exists(earlier), run.output());
        assertTrue(Files.exists(minecraft.resolve("versions/" + NEW_VERSION + "/" + NEW_VERSION + ".jar")));
        // Two entries, vanilla plus mine-fortress, show the second run replaced its profile
        // instead of adding another one.
        assertEquals(2, profiles("launcher_profiles.json").size());
    }

    @Test
    void theMicrosoftStoreLaunchersProfilesWin() throws Exception {
        final var launcherProfiles = minecraft.resolve("launcher_profiles.json");
        // Starting the store file as a copy of the ordinary file means the only difference after
        // the run is where the mine-fortress profile was written.
        Files.copy(launcherProfiles, minecraft.resolve("launcher_profiles_microsoft_store.json"));
        final var before = Files.readAllBytes(launcherProfiles);

        assertEquals(0, install().exitCode());

        assertTrue(profiles("launcher_profiles_microsoft_store.json").has("mine-fortress"));
        // The ordinary profiles file must stay byte-identical when the store file exists.
        assertArrayEquals(before, Files.readAllBytes(launcherProfiles));
    }

    @Nested
    class Refusals {

        /**
         * Refusals must end with exit code 1 and print the given message; the output goes into
         * each failure message.
         */
        private void assertRefused(final String message) throws Exception {
            final var run = install();
            assertEquals(1, run.exitCode(), run.output());
            assertTrue(run.output().contains(message), run.output());
        }

        @Test
        void withoutAMinecraftFolder() throws Exception {
            FileUtils.deleteDirectory(minecraft.toFile());
            assertRefused("Minecraft installation not found!");
        }

        @Test
        void withoutVersion1171() throws Exception {
            FileUtils.deleteDirectory(minecraft.resolve("versions/1.17.1").toFile());
            assertRefused("Version 1.17.1 not found!");
        }

        @Test
        void withoutALauncherProfilesFile() throws Exception {
            Files.delete(minecraft.resolve("launcher_profiles.json"));
            assertRefused("Unable to find launcher profiles file!");
        }

        @Test
        void withoutPatchJar() throws Exception {
            // patch.jar is looked up in the process's working directory, which install() sets to
            // the work folder.
            Files.delete(workingDirectory.resolve("patch.jar"));
            assertRefused("Unable to patch new installation");
        }
    }
}
