/*
 * Tracks a file path by key, with a one-level undo of the path and slots for a last and a current
 * hash.
 */
package com.ralvidex.nbr.controller.state;

import java.util.Arrays;

public class FileToken
{

   private String key;
   private String label;
   private String file;
   private String filePrevious;
   private byte[] hashLast;
   private byte[] hashCurrent;

   public FileToken( String key )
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

   public FileToken setKey( String key )
   {
      this.key = key;
      return this;
   }

   public String getLabel()
   {
      return label;
   }

   public FileToken setLabel( String label )
   {
      this.label = label;
      return this;
   }
   public String getFile()
   {
      return file;
   }

   public FileToken setFile( String file )
   {
      this.file = file;
      return this;
   }

   /**
    * Saves the current path before replacing it, one level deep: with file A, pushing B and then C
    * leaves previous as B, so a pop restores B and A is lost.
    */
   public FileToken pushFile( String file )
   {
      filePrevious = this.file;
      this.file = file;
      return this;
   }

   /**
    * Does nothing when no previous path is saved, and clears it after restoring, so a second pop
    * in a row leaves the file unchanged.
    */
   public void popFile()
   {
      if ( null != filePrevious )
      {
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

   /**
    * Both hash setters keep the array reference given, with no copy.
    */
   public FileToken setHashLast( byte[] hash )
   {
      hashLast = hash;
      return this;
   }

   public byte[] getHashCurrent()
   {
      return hashCurrent;
   }

   public FileToken setHashCurrent( byte[] hash )
   {
      hashCurrent = hash;
      return this;
   }

   @Override
   public String toString()
   {
      return "FileToken{" + "key='" + key + '\'' + ", label='" + label + '\'' + ", file='"
         + file + '\'' + ", filePrevious='" + filePrevious + '\'' + ", hashLast="
         + Arrays.toString( hashLast ) + ", hashCurrent="
         + Arrays.toString( hashCurrent ) + '}';
   }
}
