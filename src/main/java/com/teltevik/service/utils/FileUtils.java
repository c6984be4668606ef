/*
 * Static file helpers: listing a directory's names with optional case-insensitive sorting, copying
 * a file through memory-mapped channels, writing a string as UTF-8, and reading a text file back
 * into one string. The helpers report failure by logging and returning false or null instead of
 * throwing checked exceptions. The path-based copyFile checks the source and handles an existing
 * destination, then hands the byte transfer to the File-based overload.
 */
package com.teltevik.service.utils;

import com.teltevik.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * @param dir directory to list
     * @param sort 0 for unsorted, positive for ascending, negative for descending
     * @return a list of files names in the given directory, or null on failure
     */
    public static List<String> getFileNames(String dir, int sort) {
        List<String> filesList = new ArrayList<String>();

        File fileDir = new File(dir);

        // A missing path and a regular file both give null. This differs from the empty list
        // returned for an empty directory.
        if (!fileDir.exists() || !fileDir.isDirectory()) {
            Log.w(true, TAG, "Invalid dir path: " + fileDir);
            return null;
        }

        // File.list returns null when the listing fails, for example on an I/O error.
        String[] files = fileDir.list();
        if (files == null) {
            Log.w(true, TAG, "Could not get listing of files in dir: " + fileDir);
            return null;
        }

        // Arrays.asList gives a fixed-size view backed by the array. Callers can sort it or set
        // entries, but adding or removing throws UnsupportedOperationException.
        filesList = Arrays.asList(files);
        
        // Example: names {"b", "A", "c"} give A, b, c for sort 1 and c, b, A for sort -1. A sort
        // of 0 keeps the order File.list returned, which is not guaranteed.
        if (sort != 0) {
        	
        	// Sort the names in ascending order
        	Collections.sort(filesList, String.CASE_INSENSITIVE_ORDER);
        	
        	// reverse the list if sort parameter is negative
        	if (sort < 0) {
        		Collections.reverse(filesList);
        	}
        }

        return filesList;
    }

    /**
     * Copies the source file to the given destination file.
     * @param overwriteExisting delete destination file if exists
     * @return boolean status
     */
    public static boolean copyFile(String srcFilePath, String destFilePath, boolean overwriteExisting) {
        Log.i(TAG, "Copying file from: " + srcFilePath + "to: " + destFilePath);

        try {
            File srcFile = new File(srcFilePath);
            
            // src file must exist to be copied
            if (!srcFile.exists()) {
                Log.e(true, TAG, "Source file doesn't exist");
                return false;
            }

            // delete destination file if it exists
            File destFile = new File(destFilePath);   
            // With overwriteExisting the destination is deleted first and the delete result is
            // ignored. The FileOutputStream in the overload truncates an existing file in any
            // case.
            if (destFile.exists()) {
            	if (overwriteExisting) {
                    Log.v(TAG, "Source file exists, deleting");
                    destFile.delete();
            	} else {
                    // The copy is refused so the existing destination is kept when
                    // overwriteExisting is false.
                    Log.w(true, TAG, "Source file exists, and not deleting");
                    return false;
            	}
            }   

            // Only SecurityException is caught at this level; I/O failures are handled inside the
            // overload and come back as false.
            return copyFile(srcFile, destFile);

        } catch (SecurityException e) {
            Log.e(true, TAG, "Could not copy file: ", e);
            return false;
        }
    }

    /**
     * Copies by memory-mapping the source in regions of at most Integer.MAX_VALUE bytes, the
     * largest a single mapping can hold.
     * Returns false on an IOException after trying to close both channels.
     */
    public static boolean copyFile(File srcFile, File destFile) {

        FileChannel in = null;
        FileChannel out = null;

        Log.i(TAG, "Copying file from: " + srcFile.getAbsolutePath() + "to: " + destFile.getAbsolutePath());
        try {
            in = new FileInputStream(srcFile).getChannel();
            out = new FileOutputStream(destFile).getChannel();

            long size = in.size();
            long position = 0;
            while (position < size) {
                // A single mapping is capped at Integer.MAX_VALUE bytes. Example: a
                // 5,000,000,000-byte file is mapped as 2,147,483,647, then 2,147,483,647, then
                // 705,032,706 bytes. An empty file skips the loop and yields an empty destination.
                long chunk = Math.min(size - position, Integer.MAX_VALUE);
                MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, position, chunk);

                out.write(buf);
                position += chunk;
            }
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            return true;

        } catch (IOException e) {
            Log.e(true, TAG, "Could not copy file: ", e);
            // Each channel is closed in its own try, so a failure closing the input still lets the
            // output be closed.
            try {
                if (in != null)
                    in.close();
            } catch (IOException e1) {
                Log.e(true, TAG, "Could not close in channel: ", e1);
            }
            try {
                if (out != null)
                    out.close();
            } catch (IOException e2) {
                Log.e(true, TAG, "Could not close out channel: ", e2);
            }
            return false;
        }

    }

    /**
     * Replaces the whole file with the UTF-8 bytes of data. The createNewFile result is ignored,
     * because opening the FileOutputStream creates or truncates the file either way.
     */
    public static boolean saveDataToFile(File destFile, String data) {
        Log.v(TAG, "saving data to file: " + destFile.getAbsolutePath() + ". Data is: " + data);
        BufferedOutputStream outputStreamWriter = null;
        try {
            if (!destFile.exists()) {
                Log.v(TAG, "Creating file");
                destFile.createNewFile();
            }

            outputStreamWriter = new BufferedOutputStream(new FileOutputStream(destFile));

            outputStreamWriter.write(data.getBytes("UTF-8"));
            outputStreamWriter.flush();
            outputStreamWriter.close();
            return true;
        } catch (FileNotFoundException e) {
            Log.e(true, TAG, "Could not save data to file cause it was not found: ", e);
            return false;
        } catch (IOException e) {
            Log.e(true, TAG, "Could not save data to file.", e);
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e1) {
                    Log.e(true, TAG, "Could not close output stream", e1);
                }
            }
            return false;
        }
    }

    /**
     * Uses the platform default charset and drops line terminators, so "a\nb\n" comes back as
     * "ab". Null on any IOException lets callers tell a failure apart from an empty file's "".
     */
    public static String getFileContent(File file) {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;

        try {
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(isr);
            StringBuilder fileContent = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                fileContent.append(line);
            }
            fis.close();
            isr.close();
            bufferedReader.close();
            return fileContent.toString();
        } catch (IOException e) {
            Log.e(true, TAG, "Could not get file content: " + file.getAbsolutePath(), e);
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e1) {
                    Log.e(true, TAG, "Could not close input stream", e1);
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e2) {
                    Log.e(true, TAG, "Could not close input stream reader", e2);
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e3) {
                    Log.e(true, TAG, "Could not close buffered reader", e3);
                }
            }
            return null;
        }
    }

}
