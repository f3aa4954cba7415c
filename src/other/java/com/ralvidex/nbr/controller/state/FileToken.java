/*
 * Tracks one file by key and label, along with two hash byte arrays, for a one-step undo of file
 * changes. pushFile makes a new file current and saves the old one, and popFile puts that saved
 * file back. Callers must pair each push with its pop, because a second push overwrites the saved
 * file.
 */
package com.ralvidex.nbr.controller.state;

import java.util.Arrays;

public class FileToken
{
    private String key;
    private String label;
    private String file;
    /**
     * Holds at most one earlier file: pushFile sets it and popFile clears it.
     */
    private String filePrevious;

    private byte[] hashLast;
    private byte[] hashCurrent;

    public FileToken(String key)
    {
        this.key = key;
        this.label = null;
        this.file = null;
        this.filePrevious = null;
        this.hashLast = null;
        this.hashCurrent = null;
    }

    public String getKey()
    {
        return key;
    }

    public FileToken setKey(String value)
    {
        key = value;
        return this;
    }

    public String getLabel()
    {
        return label;
    }

    public FileToken setLabel(String value)
    {
        label = value;
        return this;
    }

    public String getFile()
    {
        return file;
    }

    public FileToken setFile(String value)
    {
        file = value;
        return this;
    }

    /*
        Make the given file current, remembering the previous one
    */

    public FileToken pushFile(String checkpoint)
    {
        // Pushing "a" and then "b" leaves file "b" and filePrevious "a". A pop then gives file
        // "a", and a second pop cannot restore the original.
        filePrevious = file;
        file = checkpoint;

        return this;
    }

    /*
        Restore the previous file if one was pushed
    */

    public void popFile()
    {
        // If file was null at push time, filePrevious is null here, so the pop leaves the pushed
        // file current.
        if (null != filePrevious) {
            file = filePrevious;
            filePrevious = null;
        }
    }

    public String getFilePrevious()
    {
        return filePrevious;
    }

    public byte[] getHashLast()
    {
        return hashLast;
    }

    public FileToken setHashLast(byte[] value)
    {
        hashLast = value;
        return this;
    }

    public byte[] getHashCurrent()
    {
        return hashCurrent;
    }

    public FileToken setHashCurrent(byte[] value)
    {
        hashCurrent = value;
        return this;
    }

    /*
        File token serialization
     */

    @Override
    public String toString()
    {
        // Arrays.toString prints hash contents, or "null" when a hash is unset.
        return "FileToken{" +
                "key='" + key + '\'' +
                ", label='" + label + '\'' +
                ", file='" + file + '\'' +
                ", filePrevious='" + filePrevious + '\'' +
                ", hashLast=" + Arrays.toString(hashLast) +
                ", hashCurrent=" + Arrays.toString(hashCurrent) +
                '}';
    }
}
