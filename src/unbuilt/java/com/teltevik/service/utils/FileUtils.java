/*
 * Static helpers that list a directory's entries with optional case-insensitive ordering, copy one
 * file to another, write a string to a file as UTF-8, and read a text file back as one string.
 * Each method catches its own I/O failures, logs them under TAG and reports them through its
 * return value (null or false) instead of throwing, so callers must check it. The path-based
 * copyFile validates source and destination and then hands the byte transfer to the File-based
 * overload.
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
	
	private static final String TAG = "TeltevikFileUtils";
	
	/**
	 * Return ordered list of file names in given directory path. 
	 * @param dirPath The directory path
	 * @param sort 0 - for no order, -1 - descending order, 1 - ascending order
	 * @return ordered files names list if there are files in the directory, otherwise an empty list will be returned. If directory path doesn't exist - null value will be returned.
	 */
    public static List<String> getFileNames(String dirPath, int sort){
        List<String> filesList = new ArrayList<String>();
        File path = new File(dirPath);  

        if(path.exists() && path.isDirectory()){
            // list() returns bare entry names, covering both files and subdirectories, and returns
            // null when the listing itself fails.
            String[] files = path.list();
            
            if(null == files){
            	Log.w(true, TAG, "Could not get listing of files in dir: " + path);
            	return null;
            }
            
            // Arrays.asList gives a fixed-size list backed by the array, so sort and reverse work
            // in place but callers cannot add or remove entries; an empty directory yields an
            // empty list.
            filesList = Arrays.asList(files);
            
            // if not configured to return unordered list - sort it.
            if(sort != 0){
            	// Example: "C.txt" and "b.txt" sort ascending as b.txt, C.txt, and with sort -1
            	// they are reversed to C.txt, b.txt.
            	Collections.sort(filesList, String.CASE_INSENSITIVE_ORDER);
            	// if desired to sorted descending - reverse the order.
            	if(sort < 0)
            		Collections.reverse(filesList);
            }
        }else{
        	// A missing path and a path naming a regular file both return null, not an empty list.
        	Log.w(true, TAG, "Invalid dir path: " + path);
        	return null;
        }
        
        return filesList;
    }
    
    /**
     * Returns false when the source is missing, when the destination exists and overwriteExisting
     * is false, or on a SecurityException; otherwise it returns the result of the File-based copy.
     */
    public static boolean copyFile(String srcFilePath, String destFilePath, boolean overwriteExisting){
        Log.i(TAG, "Copying file from: " + srcFilePath + "to: " + destFilePath);
        try {
            File srcFile = new File(srcFilePath);
            if(!srcFile.exists()){
            	Log.e(true, TAG, "Source file doesn't exist");
            	return false;
            }
            
            File destFile = new File(destFilePath);
            if(destFile.exists()){
            	if(overwriteExisting){
            		Log.v(TAG, "Source file exists, deleting");
            		destFile.delete();
            	} else{
            		Log.w(true, TAG, "Source file exists, and not deleting");
            		return false;
            	}
            }
    		return copyFile(srcFile, destFile);

        }
        catch(SecurityException e){
            Log.e(true, TAG, "Could not copy file: ", e);
            return false;
        }
    }
    
    /**
     * Maps the source channel read-only region by region and writes each region to the destination
     * channel. FileOutputStream creates or truncates the destination. On IOException it closes
     * whichever channels were opened and returns false.
     */
    public static boolean copyFile(File srcFile, File destFile) {
        FileChannel in = null;
        FileChannel out = null;

        Log.i(TAG, "Copying file from: " + srcFile.getAbsolutePath() + "to: " + destFile.getAbsolutePath());
        try {
           in = new FileInputStream(srcFile).getChannel();
           out = new FileOutputStream(destFile).getChannel();

           long size = in.size();
           // Maps the file in regions of at most Integer.MAX_VALUE bytes, the largest a single
           // mapping can hold.
           long position = 0;
           while (position < size) {
               // Example: a 3,000,000,000-byte file is mapped as 2,147,483,647 bytes at position
               // 0, then 852,516,353 bytes at 2,147,483,647; an empty source skips the loop and
               // leaves an empty destination.
               long chunk = Math.min(size - position, Integer.MAX_VALUE);
               MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, position, chunk);

               out.write(buf);
               position += chunk;
           }

           if (in != null) in.close();
           if (out != null) out.close();

           return true;
        }
        catch(IOException e){
            Log.e(true, TAG, "Could not copy file: ", e);

           try{
               // A channel stays null if its stream constructor threw, and each close has its own
               // try so one failure does not skip the other.
               if (in != null) in.close();
           }
           catch(IOException closeException){
               Log.e(true, TAG, "Could not close in channel: ", closeException);
           }
           
           try{
               if (out != null) out.close();
           }
           catch(IOException closeException){
               Log.e(true, TAG, "Could not close out channel: ", closeException);
           }

           return false;
        }
    }
    
    public static boolean saveDataToFile(File destFile, String data){
        Log.v(TAG, "saving data to file: " + destFile.getAbsolutePath() + ". Data is: " + data);
    	BufferedOutputStream outputStreamWriter = null;
        try
        {
        	if(!destFile.exists()){
        		Log.v(TAG, "Creating file");
        		destFile.createNewFile();
        	}
        	
			// FileOutputStream is not opened in append mode, so any previous contents are replaced
			// entirely by data.
			outputStreamWriter = new BufferedOutputStream(new FileOutputStream(destFile));
			// The encoding is fixed to UTF-8 rather than the platform default; a null data string
			// throws NullPointerException, which neither catch handles.
			outputStreamWriter.write(data.getBytes("UTF-8"));
			outputStreamWriter.flush();
	        
			outputStreamWriter.close();
        	return true;
		} 
        catch (FileNotFoundException e) {
			Log.e(true, TAG, "Could not save data to file cause it was not found: ", e);
		} catch (IOException e) {
			Log.e(true, TAG, "Could not save data to file.", e);
		}
        
        // close output stream in case of problem.
        if(null != outputStreamWriter){
        	try {
				outputStreamWriter.close();
			} catch (IOException e) {
				Log.e(true, TAG, "Could not close output stream", e);
			}
        }
        
        return false;
    }
    
    /**
     * Reads with the platform default charset and appends lines with no separator, because
     * readLine drops line terminators, so "ab\ncd\n" becomes "abcd". An empty file yields "", and
     * any IOException, including a missing file, returns null after closing whatever was opened.
     */
    public static String getFileContent(File file){
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader bufferedReader = null;
	
		try{
		    String line;
		    
		    fis = new FileInputStream(file);
		    isr = new InputStreamReader(fis);
		    bufferedReader = new BufferedReader(isr);
		    StringBuilder fileContent = new StringBuilder();
		    
		    while ((line = bufferedReader.readLine()) != null) {
   			  	fileContent.append(line);
		    }
		    
		    fis.close();
		    isr.close();
		    bufferedReader.close();

		    return fileContent.toString();
		    
		}
		catch (IOException e){
		    Log.e(true, TAG, "Could not get file content: " + file.getAbsolutePath(), e);
			if(null != fis){
				try {
					fis.close();
				} catch (IOException ioException) {
					Log.e(true, TAG, "Could not close input stream", ioException);
				}
			}
			
			if(null != isr){
				try {
					isr.close();
				} catch (IOException ioException) {
					Log.e(true, TAG, "Could not close input stream reader", ioException);
				}
			}
			
			if(null != bufferedReader){
				try {
					bufferedReader.close();
				} catch (IOException ioException) {
					Log.e(true, TAG, "Could not close buffered reader", ioException);
				}
			}
		    
		    return null;
		}
    }
	
}
