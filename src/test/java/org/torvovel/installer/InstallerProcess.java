/*
 * Builds a java command from the running JVM's own java.home and class path, adds each given
 * key=value as a -D system property, and starts Main in the given working directory. Standard
 * error is merged into standard output, and the whole output is read as UTF-8 before the exit code
 * is awaited.
 */
package org.torvovel.installer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

// Runs the installer's Main in its own JVM, as users start it: Main calls System.exit
record InstallerProcess(int exitCode, String output) {

    static InstallerProcess run(final Path workingDirectory, final String... systemProperties)
            throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        for (final String property : systemProperties) {
            // Passing, say, "os.name=Linux" as -Dos.name=Linux overrides what the child JVM would
            // report for its host.
            command.add("-D" + property);
        }
        command.add(Main.class.getName());
        final Process process = new ProcessBuilder(command).directory(workingDirectory.toFile())
                .redirectErrorStream(true).start();
        // Draining the output before waitFor keeps the child from blocking on a full pipe buffer.
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new InstallerProcess(process.waitFor(), output);
    }
}
