/*
 * Resolves names against the plugin's local storage directory, as reported by PluginInfoService,
 * and reads, writes, opens channels on, deletes, renames and lists files there. Every name-based
 * operation goes through localStorageFilePath first, so each one fails while no local storage is
 * set; the channel methods can bypass it and use a raw path instead. Read, store and open failures
 * are logged and rethrown as ActionException. The methods exists, fileSize, delete, rename and
 * enumerate instead swallow errors and report them as false, 0, a warning or null.
 */
package com.ralvidex.nbr.controller.utils;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.List;

public class FileUtils {

    /**
     * Builds the path by plain concatenation with the platform separator, so a storage directory
     * /data/plugin and file state.bin give /data/plugin/state.bin on Linux; the name is appended
     * as given.
     */
    public static String localStorageFilePath(final String file) throws ActionException {
        if (null == PluginInfoService.getService().getPluginLocalStorage()) {
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR);
        }

        StringBuilder path = new StringBuilder(PluginInfoService.getService().getPluginLocalStorage().getPath());
        path.append(File.separator);
        path.append(file);
        return path.toString();
    }

    /**
     * Any failure, including local storage not being set, counts as the file being absent.
     */
    public static boolean exists(String name) {
        try {
            return Files.exists(Paths.get(localStorageFilePath(name)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing file and an empty one both give 0, because File.length returns 0 for a missing
     * file and every exception is also mapped to 0.
     */
    public static long fileSize(String name) {
        try {
            String path = localStorageFilePath(name);
            return new File(path).length();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A missing file becomes INVALID_ARGUMENT so callers can tell it apart; any other Exception or
     * Error, such as running out of memory on a large file, becomes INTERNAL_ERROR. The whole file
     * is held in memory.
     */
    public static ByteString read(String name) throws ActionException {
        ByteString content = null;
        try {
            content = ByteString.copyFrom(Files.readAllBytes(Paths.get(localStorageFilePath(name))));
        } catch (FileNotFoundException | NoSuchFileException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to open: " + name + " (missing)", ex);
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, ex);
        } catch (Exception | Error ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to read: " + name, ex);
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
        return content;
    }

    /**
     * The caller owns the returned stream and must close it. A missing file also lands in the
     * IOException branch, since FileNotFoundException extends IOException.
     */
    public static FileInputStream configFileInputStream(final String file) throws ActionException {
        final String filePath = localStorageFilePath(file);
        FileInputStream read = null;
        try {
            read = new FileInputStream(filePath);
        } catch (IOException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to read file \"" + file + "\"");
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
        return read;
    }

    /**
     * Creates the file or truncates an existing one, so the stored bytes fully replace any earlier
     * content.
     */
    public static void store(String name, ByteString content) throws ActionException {
        try {
            Files.write(Paths.get(localStorageFilePath(name)), content.toByteArray(),
                    StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to store: " + name, ex);
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * When onNasDevicePath is true the name is used as a full path and local storage is not
     * consulted; otherwise it is resolved under local storage. The caller must close the channel.
     */
    public static WritableByteChannel writeChannel(String name, boolean onNasDevicePath) throws ActionException {
        try {
            Path path = onNasDevicePath ? Paths.get(name) : Paths.get(localStorageFilePath(name));
            return Files.newByteChannel(path, EnumSet.of(StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING));
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to open: " + name, ex);
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Same path choice as writeChannel; a missing file maps to INVALID_ARGUMENT and any other
     * failure to INTERNAL_ERROR.
     */
    public static ReadableByteChannel readChannel(String name, boolean onNasDevicePath) throws ActionException {
        try {
            Path path = onNasDevicePath ? Paths.get(name) : Paths.get(localStorageFilePath(name));
            return Files.newByteChannel(path, EnumSet.of(StandardOpenOption.READ));
        } catch (FileNotFoundException | NoSuchFileException ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to open: " + name + " (missing)", ex);
            throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, ex);
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to open: " + name, ex);
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * A missing file is not an error, and other failures are only logged, so callers cannot detect
     * them.
     */
    public static void delete(String name) {
        try {
            Files.deleteIfExists(Paths.get(localStorageFilePath(name)));
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to delete: " + name, ex);
        }
    }

    /**
     * Overwrites an existing target; failures are only logged and the method returns normally
     * either way.
     */
    public static void rename(String from, String to) {
        try {
            Files.move(Paths.get(localStorageFilePath(from)), Paths.get(localStorageFilePath(to)), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to move: " + from + " -> " + to, ex);
        }
    }

    /**
     * Returns only files whose names exactly match an entry of the list, in no guaranteed order.
     * Null means local storage is unset or the listing failed, since File.listFiles also yields
     * null on I/O errors.
     */
    public static File[] enumerate(final List<String> files) {
        if (null == PluginInfoService.getService().getPluginLocalStorage())
            return null;
        try {
            return PluginInfoService.getService().getPluginLocalStorage().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return files.contains(name);
                }
            });
        } catch (Exception ignore) {
        }
        return null;
    }
}
