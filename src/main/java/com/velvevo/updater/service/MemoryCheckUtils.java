/*
 * Reports free and used bytes for the internal data directory and the primary external storage
 * directory, and formats a byte count as megabytes. Each public getter picks a directory and
 * passes it to a private StatFs helper, which multiplies a block count by the block size. External
 * getters return -1 when the directory is unusable; the helpers return 0 when the volume reports
 * no blocks.
 */
package com.velvevo.updater.service;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemoryCheckUtils {
    /**
     * 1MB
     */
    private final static int SIZE_MB = 1024 * 1024;

    private static final String sDataPath = "/data/data";
    /**
     * Both internal getters query this one file, which is built once when the class loads.
     */
    private static final File sFileData = new File(sDataPath);
    

    public static long getFreeInternalMemory() {
    	return getStorageFree(sFileData);
    }


    public static long getFreeExternalMemory() {
    	// Returns -1 when external storage is not a directory or cannot be listed.
    	if(Environment.getExternalStorageDirectory().isDirectory()){        	
    		if(Environment.getExternalStorageDirectory().list()==null) {
    			return -1;
    		}
    		else
    		return getStorageFree(Environment.getExternalStorageDirectory());
    	}
    	else
    		return -1;
    }


    public static long getUsedInternalMemory() {
        return getStorageUsage(sFileData);
    }


    public static long getUsedExternalMemory() {
    	File checkfile = Environment.getExternalStorageDirectory();
		// Only existence is checked here, so a non-directory path can still reach StatFs.
		if(checkfile != null && checkfile.exists())
			return getStorageUsage(checkfile);
		else
			return -1;
    }


    private static long getStorageUsage(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long totalBlocks = stat.getBlockCount();
        long usedBlocks;
        
        if (totalBlocks != 0) {
            // Example: 1000 total blocks with 250 available at 4096 bytes each gives 750 × 4096 =
            // 3072000 bytes.
            usedBlocks = totalBlocks - availableBlocks;
            return blockSize * usedBlocks;
        }

        // return 0 if total block is 0
        return 0;
    }


    private static long getStorageFree(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long totalBlocks = stat.getBlockCount();

        if (totalBlocks != 0) {
            return availableBlocks * blockSize;
        }

        // return 0 if total block is 0
        return 0;
    }


    public static String formatFileString(int inputSize, boolean isAddedUnit) {
        String retString;

        if (inputSize == 0) {
            retString = "0";
        } else {
            // Example: 1572864 / 1048576 = 1.5, formatted as "1.5", or "1.5 MB" with the unit. A
            // zero input returns "0" without the unit even when isAddedUnit is true.
            float size = (float) ((double) inputSize / (double) SIZE_MB);
            retString = String.format("%.1f", size);

            StringBuilder builder = new StringBuilder(retString);
            if (isAddedUnit)
                builder.append(" MB");
            retString = builder.toString();
        }

        return retString;
    }
}
