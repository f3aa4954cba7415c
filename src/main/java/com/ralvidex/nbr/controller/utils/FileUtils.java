/*
 * Performs file operations inside the plugin's local storage directory supplied by
 * PluginInfoService: plain names are turned into full paths by localStorageFilePath, then read,
 * written, streamed, renamed, deleted or listed. Failures follow two styles: read, store,
 * configFileInputStream and the channel methods log an error and throw ActionException
 * (INTERNAL_ERROR, or INVALID_ARGUMENT where a FileNotFoundException is caught), while exists,
 * fileSize, delete, rename and enumerate swallow failures and return a default or only log a
 * warning. Every name-based call needs the local storage to be set; otherwise localStorageFilePath
 * throws INTERNAL_ERROR. forceDirectory flushes a directory's metadata to disk.
 */
package com.ralvidex.nbr.controller.utils;

import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.List;

public class FileUtils {

    /**
     * Joins the storage path, the platform separator and the name unchanged, e.g. storage
     * "/data/plugin" and "cfg.bin" give "/data/plugin/cfg.bin" where the separator is '/'; a name
     * containing separators therefore reaches into subdirectories.
     */
    public static String localStorageFilePath(String file) throws ActionException {
        if (null == PluginInfoService.getService().getPluginLocalStorage()) {
            throw new ActionException(FailureReason.INTERNAL_ERROR);
        }
        StringBuilder path = new StringBuilder(PluginInfoService.getService().getPluginLocalStorage().getPath());
        path.append(File.separator);
        path.append(file);
        return path.toString();
    }

    public static boolean forceDirectory(Path directory) {
        // On a backslash-separator platform the flush is skipped and success is reported without
        // touching the directory.
        if ('\\' == File.separatorChar) {
            return true;
        }
        // Opening the directory and forcing its channel asks the OS to persist directory entries,
        // so a preceding create or rename is durable; an I/O failure is logged as a warning and
        // reported as false instead of being thrown.
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
            return true;
        } catch (IOException ex) {
            PluginInfoService.getService()
                .warn(PluginInfoService.Component.GENERAL, "Failed to flush directory " + directory, ex);
        }
        return false;
    }

    /**
     * Any failure, including unset local storage, is reported as "does not exist".
     */
    public static boolean exists(String name) {
        try {
            return Files.exists(Paths.get(localStorageFilePath(name)));
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * File.length gives 0 for a missing file, and errors also give 0, so a zero result cannot be
     * told apart from an empty file.
     */
    public static long fileSize(String name) {
        try {
            String path = localStorageFilePath(name);
            return new File(path).length();
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Loads the whole file into memory; Error is caught as well, so an out-of-memory on a large
     * file is turned into INTERNAL_ERROR instead of propagating.
     */
    public static ByteString read(String name) throws ActionException {
        ByteString content = null;
        try {
            content = ByteString.copyFrom(Files.readAllBytes(Paths.get(localStorageFilePath(name))));
        } catch (FileNotFoundException ex) {
            PluginInfoService.getService()
                .error(PluginInfoService.Component.GENERAL, "Failed to open: " + name + " (missing)", ex);
            throw new ActionException(FailureReason.INVALID_ARGUMENT, ex);
        } catch (Exception | Error ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to read: " + name, ex);
            throw new ActionException(FailureReason.INTERNAL_ERROR, ex);
        }
        return content;
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public static FileInputStream configFileInputStream(String name) throws ActionException {
        String path = localStorageFilePath(name);
        FileInputStream read = null;

        try {
            read = new FileInputStream(path);
        } catch (IOException ex) {
            PluginInfoService.getService()
                    .error(PluginInfoService.Component.GENERAL, "Failed to read file \"" + name + "\"");
            throw new ActionException(FailureReason.INTERNAL_ERROR, ex);
        }
        return read;
    }

    /**
     * CREATE with TRUNCATE_EXISTING replaces any existing content; the bytes are written in place,
     * so the old content is gone as soon as the file is opened.
     */
    public static void store(String name, ByteString content) throws ActionException {
        try {
            Files.write(Paths.get(localStorageFilePath(name)), content.toByteArray(), StandardOpenOption.WRITE,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to store: " + name, ex);
            throw new ActionException(FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * With resolved true the name is used as a complete path and the local storage is bypassed;
     * the caller must close the returned channel.
     */
    public static WritableByteChannel writeChannel(String name, boolean resolved) throws ActionException {
        try {
            Path path = resolved ? Paths.get(name) : Paths.get(localStorageFilePath(name));
            return Files.newByteChannel(path, EnumSet.of(StandardOpenOption.WRITE, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING));
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to open: " + name, ex);
            throw new ActionException(FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * Same path rule as writeChannel; the channel is read-only and must be closed by the caller.
     */
    public static ReadableByteChannel readChannel(String name, boolean resolved) throws ActionException {
        try {
            Path path = resolved ? Paths.get(name) : Paths.get(localStorageFilePath(name));
            return Files.newByteChannel(path, EnumSet.of(StandardOpenOption.READ));
        } catch (FileNotFoundException ex) {
            PluginInfoService.getService()
                .error(PluginInfoService.Component.GENERAL, "Failed to open: " + name + " (missing)", ex);
            throw new ActionException(FailureReason.INVALID_ARGUMENT, ex);
        } catch (Exception ex) {
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, "Failed to open: " + name, ex);
            throw new ActionException(FailureReason.INTERNAL_ERROR, ex);
        }
    }

    /**
     * An absent file is not an error; any other failure is only logged, so callers cannot detect
     * it.
     */
    public static void delete(String name) {
        try {
            Files.deleteIfExists(Paths.get(localStorageFilePath(name)));
        } catch (Exception ex) {
            PluginInfoService.getService().warn(PluginInfoService.Component.GENERAL, "Failed to delete: " + name, ex);
        }
    }

    /**
     * REPLACE_EXISTING overwrites an existing target; failures are only logged, so the caller is
     * not told whether the move happened.
     */
    public static void rename(String from, String to) {
        try {
            Files.move(
                Paths.get(localStorageFilePath(from)), Paths.get(localStorageFilePath(to)),
                StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            PluginInfoService.getService()
                .warn(PluginInfoService.Component.GENERAL, "Failed to move: " + from + " -> " + to, ex);
        }
    }
    
    /**
     * Returns only storage entries whose exact name appears in the list; null is returned when
     * storage is unset, when listing throws, or when listFiles itself yields null.
     */
    public static File[] enumerate(final List<String> files) {
        if (null == PluginInfoService.getService().getPluginLocalStorage()) {
            return null;
        }
        try {
            return PluginInfoService.getService().getPluginLocalStorage().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return files.contains(filename);
                }
            });
        } catch (Exception ignore) {
            return null;
        }
    }

}
