/*
 * Installs a modded copy of Minecraft 1.17.1 into the local launcher folder, driven entirely by
 * main. main finds the game folder for the current OS, checks that the vanilla 1.17.1 version
 * exists, removes files and folders left by earlier installs of the mod, then copies the vanilla
 * version folder under a new id. It then adds a launcher profile for that id, edits the copied
 * version JSON, renames the jar and JSON to the new id, writes the entries of patch.jar into the
 * jar and strips its META-INF files. Most failing steps print a message and end the process with
 * exit status 1, so a later step only runs after the earlier ones succeeded.
 */
package org.torvovel.installer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class Main {

    private static final ObjectMapper mapper = new ObjectMapper();

    private static final String MOD_VERSION = "1.0.9";
    private static final String NEEDED_VERSION = "1.17.1";

    /**
     * Appended to the vanilla id to form the new version name: with these values the folder, jar,
     * JSON and the profile's lastVersionId all use 1.17.1-mine-fortress-a1.0.9.
     */
    private static final String MOD_VERSION_POSTFIX = "-mine-fortress-a" + MOD_VERSION;
    /**
     * Matched as a substring of paths under versions, so it also matches the current postfix
     * -mine-fortress-a1.0.9 and any other a1.0.x postfix, not only a1.0 itself.
     */
    private static final String VERSION_TO_REMOVE = "-mine-fortress-a1.0";

    public static void main(String[] args) {
        System.out.println("Looking for Minecraft installation...");
        var minecraftPath = getMinecraftFolderDependingOnOs();
        // null means the OS is none of the three known ones; this branch returns without
        // System.exit, so the process ends with status 0.
        if(minecraftPath == null) {
            System.out.println("Unsupported OS type: " + OsUtils.getOS());
            System.out.println("If you think this is a bug, please report it at mod-support.example");
            return;
        }

        if(!minecraftPath.toFile().exists()) {
            System.out.println("Minecraft installation not found!");
            System.out.println("Minecraft installation path: " + minecraftPath);
            System.out.println("Please run the MinecraftLauncher first and try again");
            System.exit(1);
            return;
        }

        System.out.println("Minecraft folder found!");

        System.out.println("Looking for version needed version...");
        // The vanilla folder is only the copy source; nothing in it is changed.
        final Path versionPath = minecraftPath.resolve("versions/" + NEEDED_VERSION);
        if(!versionPath.toFile().exists()) {
            System.out.println("Version " + NEEDED_VERSION + " not found!");
            System.out.println("Version path: " + versionPath);
            System.out.println("Please run the MinecraftLauncher and install the version number: " + NEEDED_VERSION);
            System.out.println("This version is needed to run this mod");
            System.exit(1);
            return;
        }

        System.out.println("Removing all other patches of this mod version...");
        try {
            // First delete the files of earlier mod installations, then their now empty directories
            Files.walkFileTree(minecraftPath.resolve("versions"), new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // The match is on the full path string, so a file also matches when only a
                    // parent folder name holds the marker; this empties such folders for the
                    // second pass.
                    if (file.toString().contains(VERSION_TO_REMOVE)) {
                        System.out.println("Removing: " + file);
                        Files.delete(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });

            // Files.walk lists a directory before its contents, so the paths are taken in reverse
            // order: subfolders are deleted before their folder. Failures are only printed.
            Files.walk(minecraftPath.resolve("versions"), FileVisitOption.FOLLOW_LINKS).sorted(Comparator.reverseOrder()).filter(path -> new File(path.toUri()).isDirectory()).forEach(path -> {
                try {
                    // Every path below a marked folder contains the marker too, so nested folders
                    // are removed before their parent, leaving the parent empty when its turn
                    // comes.
                    if (path.toString().contains(VERSION_TO_REMOVE)) {
                        System.out.println("Removing: " + path);

                        Files.delete(path);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
        } catch (IOException e) {
            System.out.println("Error while removing existing versions");
            System.out.println(e.getMessage());
            System.out.println("Please report this bug at mod-support.example");
            System.exit(1);
        }

        System.out.println("Version 1.17 found! No worries, we will not touch original installation, we will configure new one.");

        System.out.println("Creating new installation...");
        final Path newVersionPath = minecraftPath.resolve("versions/" + NEEDED_VERSION + MOD_VERSION_POSTFIX);
        try {
            // An existing target is deleted and not recreated here; commons-io copyDirectory
            // creates a missing destination itself, so both branches end with a fresh full copy of
            // the vanilla files.
            if(!newVersionPath.toFile().exists()) {
                Files.createDirectory(newVersionPath);
            } else {
                FileUtils.deleteDirectory(newVersionPath.toFile());
            }

            FileUtils.copyDirectory(versionPath.toFile(), newVersionPath.toFile());
        } catch (IOException exp) {
            System.out.println("Error while creating new installation: " + exp.getMessage());
            System.out.println("Unable to copy files from existing installation");
            System.out.println("Please report this bug at mod-support.example");
            System.exit(1);
            return;
        }

        System.out.println("New installation created!");

        System.out.println("Creating new launcher profile...");
        // The Microsoft Store launcher's profiles file is preferred; launcher_profiles.json is
        // used only when that one is absent.
        var profiles = minecraftPath.resolve("launcher_profiles_microsoft_store.json");
        if(!profiles.toFile().exists()) {
            profiles = minecraftPath.resolve("launcher_profiles.json");
        }
        if(!profiles.toFile().exists()) {
            System.out.println("Unable to find launcher profiles file!");
            System.out.println("Run the launcher first and download "+ NEEDED_VERSION +" version with the launcher");
            System.exit(1);
            return;
        }

        try {
            createNewLauncherProfile(profiles);
        } catch (IOException exp) {
            System.out.println("Error while creating new launcher profile: " + exp);
            System.out.println("Unable to create new launcher profile");
            System.exit(1);
            return;
        }

        // These still carry the vanilla names because copyDirectory keeps file names; the JSON
        // edit below must run before the rename since it reads the file under this old name.
        final var newInstallationJar = newVersionPath.resolve(NEEDED_VERSION + ".jar");
        final var newInstallationJson = newVersionPath.resolve(NEEDED_VERSION + ".json");

        System.out.println("Updating new installation json...");
        try {
            updateNewInstallationJson(newInstallationJson);
        } catch (IOException exception) {
            System.out.println("Error while updating JSON" + exception.getMessage());
            System.out.println("Unable to update JSON");
            System.out.println("Please report this bug at mod-support.example");
            System.exit(1);
            return;
        }

        System.out.println("New installation json updated!");

        System.out.println("Renaming new installation...");
        // File.renameTo signals failure by returning false rather than throwing; both renames are
        // attempted before either result is checked.
        boolean renamedTheJar = newInstallationJar.toFile().renameTo(newInstallationJar.resolveSibling(NEEDED_VERSION + MOD_VERSION_POSTFIX + ".jar").toFile());
        boolean renamedTheJson = newInstallationJson.toFile().renameTo(newInstallationJson.resolveSibling(NEEDED_VERSION + MOD_VERSION_POSTFIX + ".json").toFile());

        if(!renamedTheJar || !renamedTheJson) {
            System.out.println("Error while renaming new installation. Please check that previous installation of the mod for this " +
                    " Minecraft version doesn't exist");
            System.exit(1);
            return;
        }

        System.out.println("New installation renamed!");

        System.out.println("Patching new installation...");
        // Resolved again from the old jar path, since newInstallationJar still names the vanilla
        // file.
        var newJar = newInstallationJar.resolveSibling(NEEDED_VERSION + MOD_VERSION_POSTFIX + ".jar").toFile();
        try {
            // patch.jar is looked up relative to the process working directory, not on the
            // classpath.
            var patch = Paths.get("patch.jar").toFile();
            patchJar(newJar, patch);
        } catch (IllegalStateException | IOException exception) {
            System.out.println("Error while patching new installation: " + exception);
            exception.printStackTrace();
            System.out.println("Unable to patch new installation");
            System.out.println("Please report this bug at mod-support.example");
            System.exit(1);
            return;
        }

        System.out.println("New installation patched!");

        System.out.println("Deleting metainf dir from new installation...");
        try {
            // Runs after patching, so META-INF files that patch.jar itself added are deleted as
            // well.
            deleteMetainfDir(newJar.toPath());
        } catch (IOException exception) {
            System.out.println("Error while deleting metainf dir from new installation: " + exception);
            exception.printStackTrace();

            System.out.println("Unable to delete metainf dir from new installation");
            System.out.println("Please report this bug at mod-support.example");
            System.exit(1);
            return;
        }

        System.out.println("All done! Happy playing!");
    }

    // Deletes every file under META-INF inside the given jar
    private static void deleteMetainfDir(final Path path) throws IOException {
        // The jar is opened as a zip file system and the deletions are written back into it when
        // it closes at the end of the try. A jar without META-INF makes walkFileTree fail on the
        // missing start path, and that IOException reaches main.
        try(var zipfs = FileSystems.newFileSystem(path, (ClassLoader) null)) {
            var metainf = zipfs.getPath("META-INF");
            Files.walkFileTree(metainf, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // Only files are deleted; the emptied META-INF directories stay in the jar.
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Adds or replaces the profile stored under the key mine-fortress, then rewrites the whole
     * profiles file through the shared mapper. lastVersionId equals the new version folder name,
     * which ties the profile to the copied installation, and created holds epoch milliseconds.
     * Running the installer again overwrites the same key instead of adding a second profile. The
     * file needs a top-level profiles object for the cast and set to work.
     */
    private static void createNewLauncherProfile(final Path pathToProfilesFile) throws IOException {
        final File profiles = pathToProfilesFile.toFile();

        final var profilesJson = mapper.readTree(profiles);

        final var profileslist = (ObjectNode)profilesJson.get("profiles");

        final var newProfileNode = mapper.createObjectNode();

        newProfileNode.put("name", "TorvoVel Alpha " + MOD_VERSION);
        newProfileNode.put("type", "custom");
        newProfileNode.put("created", System.currentTimeMillis());
        newProfileNode.put("lastVersionId", NEEDED_VERSION + MOD_VERSION_POSTFIX);
        newProfileNode.put("icon", "Grass");

        profileslist.set("mine-fortress", newProfileNode);

        mapper.writeValue(profiles, profilesJson);
    }

    // Copies every entry of the patch jar into the installation jar, overwriting existing entries
    private static void patchJar(final File newInstallation, final File patch) throws IOException {
        // The jar: scheme in front of the file URI selects the zip file-system provider for
        // newFileSystem(uri, env).
        final URI uri = URI.create("jar:" + newInstallation.toURI());

        Map<String, String> env = new HashMap<>();
        // create=true lets the provider create the jar if it is missing; here it already exists
        // from the rename.
        env.put("create", "true");
        try (var patchZip = new ZipFile(patch); var zipFilesystem = FileSystems.newFileSystem(uri, env)) {
            var entries = patchZip.entries();
            while(entries.hasMoreElements()) {
                final var entry = entries.nextElement();
                // Entry names are used unchanged as paths inside the jar, so a patch entry
                // a/b/C.class replaces the same entry. The zip file system needs a/b to exist
                // first, so patch.jar must list new folders before the files in them.
                final var path = zipFilesystem.getPath(entry.getName());
                // Directory entries are created as folders, not copied: a copy would write an empty
                // file in their place, and copying over a non-empty directory fails.
                if(entry.isDirectory()) {
                    Files.createDirectories(path);
                    continue;
                }
                Files.copy(patchZip.getInputStream(entry), path, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Looks the name up through the class loader and turns a found resource into a File; a missing
     * one raises IllegalStateException instead of returning null.
     */
    private static File getFileFromResources(final String fileName) throws URISyntaxException {
        final var resource = getUrlFromResources(fileName);
        if (resource == null) {
            throw new IllegalStateException("Can't find patch file on classpath: " + fileName);
        } else {
            var uri = resource.toURI();
            System.out.println("Found patch file: " + uri);
            return Paths.get(uri).toFile();
        }
    }

    private static URL getUrlFromResources(final String fileName) {
        return Main.class.getClassLoader().getResource(fileName);
    }

    /**
     * The URL is not checked here: a missing resource gives null and toURI then throws
     * NullPointerException.
     */
    private static Path getPathFromResources(final String fileName) throws URISyntaxException {
        return Paths.get(getUrlFromResources(fileName).toURI());
    }

    private static void updateNewInstallationJson(final Path newInstallationJson) throws IOException {
        // The copied version JSON is edited in place: id is set to the new version name so it
        // agrees with the folder and with the file names given by the later rename, and downloads
        // is dropped; every other field is written back as read.
        JsonNode jsonNode = mapper.readTree(newInstallationJson.toFile());
        ((ObjectNode) jsonNode).put("id", NEEDED_VERSION + MOD_VERSION_POSTFIX);
        ((ObjectNode) jsonNode).remove("downloads");
        mapper.writeValue(newInstallationJson.toFile(), jsonNode);
    }

    private static Path getMinecraftFolderDependingOnOs() {
        // The paths are built by string concatenation on user.home, so the Windows case spells its
        // separators as backslashes.
        switch (OsUtils.getOS()) {
            case WINDOWS:
                // Each path lies in the user's home folder (user.home). Any other OS value
                // gives null, which main reports as unsupported.
                return Paths.get(System.getProperty("user.home") + "\\AppData\\Roaming\\.minecraft");
            case MAC:
                return Paths.get(System.getProperty("user.home") + "/Library/Application Support/minecraft");
            case LINUX:
                return Paths.get(System.getProperty("user.home") + "/.minecraft");
            default:
                return null;
        }
    }
}
