/*
 * Starts the installer with a chosen os.name, and for Windows and Mac a chosen user.home, to check
 * the Minecraft path it derives for each system. The working directory is an empty temporary
 * folder, and the derived paths do not exist on the test machine, so the Windows and Mac runs
 * print the path and then end with exit code 1.
 */
package org.torvovel.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OsBranchesTest {

    @TempDir
    Path workingDirectory;

    @Test
    void windowsLooksInTheUsersRoamingAppData() throws Exception {
        final var run = InstallerProcess.run(workingDirectory, "os.name=Windows 10", "user.home=C:\\Users\\steve");
        assertTrue(run.output().contains("Minecraft installation path: C:\\Users\\steve\\AppData\\Roaming\\.minecraft\n"), run.output());
        assertEquals(1, run.exitCode());
    }

    @Test
    void macLooksInTheUsersApplicationSupport() throws Exception {
        final var run = InstallerProcess.run(workingDirectory, "os.name=Mac OS X", "user.home=/Users/steve");
        assertTrue(run.output().contains("Minecraft installation path: /Users/steve/Library/Application Support/minecraft\n"), run.output());
        assertEquals(1, run.exitCode());
    }

    @Test
    void anyOtherSystemIsUnsupported() throws Exception {
        // No user.home is given here, so the child keeps the host's own home.
        final var run = InstallerProcess.run(workingDirectory, "os.name=SunOS");
        assertTrue(run.output().contains("Unsupported OS type: "), run.output());
        // For an unsupported system the installer prints its message and ends with exit code 0,
        // not the 1 seen when no Minecraft folder is found.
        assertEquals(0, run.exitCode());
    }
}
