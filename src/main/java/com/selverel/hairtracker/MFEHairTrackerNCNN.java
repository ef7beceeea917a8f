package com.selverel.hairtracker;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Keep;
import android.util.Log;

import com.selverel.hairtracker.api.SelverelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Wraps the native hair tracker. Its static block loads the native library and registers natives
 * once per class load. A native state of 0 means initialization failed.
 */
public class MFEHairTrackerNCNN {
    static {
        // The library has to be loaded before registerNatives, which is itself a native method.
        System.loadLibrary(BuildConfig.LIBRARY_NAME);
        registerNatives();
    }

    @Keep
    public native boolean jniDetectHair(Bitmap inputBitmap, Bitmap processedBitmap, long nativeState,  boolean normalPass);

    @Keep
    public native long jniInit(String packageName, SelverelView.Region region, String modelFilesPath);

    @Keep
    public native int jniUploadTexture(Bitmap bitmap);

    @Keep
    public static native void registerNatives();


    /**
     * Handle to the native tracker state. It is set only from the constructor, and 0 means no
     * usable state.
     */
    private long mNativeState = 0;

    private final static String MFEHairModelAssetDir = "MFEHairModel"; //directory in the assets with the model
    private final static String MFEHairModelSaveDir = "MFEHairModel"; //name of directory in the app's file system that files will be copied to


    public MFEHairTrackerNCNN(Context context, SelverelView.Region region) {
        initHairNCNN(context, region);
    }

    /**
     * Synchronized, so detections on one instance never run concurrently against the same native
     * state. Throws AssertionError when the state is 0.
     */
    public synchronized void recognizeImage(Bitmap inputRGBABitmap, Bitmap processedBitmap, boolean normalPass) {
        if (mNativeState != 0) {
            jniDetectHair(inputRGBABitmap, processedBitmap, mNativeState, normalPass);
        }
        else {
            throw new AssertionError("Native state cannot be null");
        }
    }

    private void initHairNCNN(Context context, SelverelView.Region region) {
        // jniInit receives the local directory path, so the asset copy has to finish before it is
        // called.
        mNativeState = jniInit(context.getPackageName(), region, getTrackerResourcesPath(context));
        if (mNativeState == 0) {
            throw new AssertionError("Initializing hair model failed");
        }
    }

    private String getTrackerResourcesPath(Context context) {
        return copyDataLocal(context, MFEHairModelAssetDir, MFEHairModelSaveDir);
    }



    // Tracker resource file paths ----------------------------------

    /**
     * Copies files from asset directory to the app's file system's directory.
     * Takes in asset dir with format "path/to/dir"
     *
     * @param context          App's context
     * @param assetPath        Path to directory with asset files
     * @param localPath        Directory name in the app file system that files will be copied into
     */
    public static String copyDataLocal(Context context, String assetPath, String localPath) {
        // The result is <files dir>/<localPath>, e.g. .../files/MFEHairModel.
        File outDir = new File(context.getFilesDir(), localPath);

        assetPath = "asset://" + assetPath;

        // Only top-level entry names are compared, so changed file contents or nested files with
        // the same names do not trigger a copy.
        if (!isSameFileStructure(assetPath, outDir, context)) {
            boolean copied = copyAssetDirToDir(assetPath, outDir, context);
            Log.d("SqueezeNcnn", "AFC copy assets to dir: " + copied);
        } else {
            Log.d("SqueezeNcnn", "asset path files not copied to dir:" + outDir.getAbsolutePath());
        }

        // The same path is returned whether or not a copy happened or succeeded.
        return outDir.getAbsolutePath();
    }

    /**
     * Compares top-level names case-insensitively and position by position, so both listings must
     * come back in the same order. A missing local directory counts as different. An IOException
     * is logged and leaves the result true.
     */
    private static boolean isSameFileStructure(String assetPath, File dirToCompare, Context context) {
        boolean isContentsEqual = true;
        if (assetPath.startsWith("asset://")) {
            assetPath = assetPath.substring(8);
        }

        try {
            String[] assetFiles = context.getAssets().list(assetPath);
            String[] localFiles = dirToCompare.list();

            // A null asset listing throws instead of being reported as a mismatch.
            if (assetFiles == null) {
                throw new RuntimeException("Could not find asset folder: " + assetPath);
            } else if (localFiles == null) {
                isContentsEqual = false;
            } else if (assetFiles.length != localFiles.length) {
                isContentsEqual = false;
            } else {
                for (int i = 0; i < assetFiles.length; i++) {
                    if (!assetFiles[i].equalsIgnoreCase(localFiles[i])) {
                        isContentsEqual = false;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isContentsEqual;
    }

    /**
     * Copies the files found in the asset path to the target directory. Works recursively if the
     * asset path contains folders. Overwrites existing files.
     * <p>
     * Does not copy assets if not found in asset folder.
     * <p>
     * Takes in asset dir with format "asset://path/to/dir" or "path/to/dir"
     *
     * @param assetPath path of the file or directory to copy
     * @param targetDir destination directory
     * @param context   App's context
     * @return <code>false</code> if a failure occurred before all elements were copied over
     */
    public static boolean copyAssetDirToDir(String assetPath, final File targetDir, Context context) {
        // Null or empty path, or a null target, returns false without touching the filesystem.
        if (assetPath == null || assetPath.length() == 0 || targetDir == null) {
            return false;
        }

        boolean success = true;

        //
        // Ensure target directory exists
        if (!targetDir.exists()) {
            // mkdir creates only the last level. In recursive calls the parent was created by the
            // enclosing call first.
            targetDir.mkdir();
        }

        //
        // Get subelements from asset directory
        String[] assetElements = null;
        if (assetPath.startsWith("asset://")) {
            assetPath = assetPath.substring(8);
        }

        try {
            assetElements = context.getAssets().list(assetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An empty or unlistable asset directory counts as failure.
        if (assetElements == null || assetElements.length <= 0) {
            return false;
        }

        //
        // Loop through all elements to copy them one by one
        if (!targetDir.isDirectory()) {
            // Catches a failed mkdir or an existing plain file at the target path.
            return false;
        }

        for (String elementName : assetElements) {
            // An interruption stops the copy midway; files already written are left in place.
            if (Thread.currentThread().isInterrupted()) {
                // stop processing if thread is interrupted
                return false;
            }

            final String elementAssetPath = assetPath + "/" + elementName;

            // Only assets that list children are treated as directories; everything else goes to
            // the file branch.
            if (isAssetDirectoryWithContents(elementAssetPath, context)) {
                // element is a directory

                // create a sub-directory
                String subDirectoryName = elementName;
                File subDirectory = new File(targetDir, subDirectoryName);

                // The first failure aborts the whole copy, including the parent loops.
                if (!copyAssetDirToDir(elementAssetPath, subDirectory, context)) {
                    // a failure was found. Skip the rest of this directory and return
                    return false;
                }
            } else {
                // element is a file
                String extension = getExtension(elementName);

                if (extension == null) {
                    // skip copying files without an extension
                    Log.d("FilePaths", "No extension found. Skipping asset: " + elementAssetPath);
                    continue;
                }

                // files inside asset folder should keep the same name as their target file
                String fileName = elementName;
                File outputFile = new File(targetDir, fileName);

                if (!copyAssetToFile(elementAssetPath, outputFile, context)) {
                    // a failure was found. Skip the rest of this directory and return
                    return false;
                }
            }
        }

        return success;
    }

    /**
     * Copies the contents of an asset to the target {@link File}. Overwrites the target if
     * it exists. If any failures occur during copy, the target file is removed.
     *
     * @param assetPath asset to copy
     * @param target    destination file
     * @param context   App's context
     * @return <code>true</code> if the asset is successfully copied
     */
    public static boolean copyAssetToFile(String assetPath, File target, Context context) {
        if (assetPath == null || assetPath.length() == 0) {
            return false;
        }

        boolean success = false;
        if (assetPath.startsWith("asset://")) {
            assetPath = assetPath.substring(8);
        }

        InputStream input = null;
        FileOutputStream output = null;
        try {
            if (target.exists() && !target.isFile()) {
                throw new IOException(target.getPath() + " must be a file.");
            }

            input = context.getAssets().open(assetPath);
            // FileOutputStream truncates an existing file, so the asset overwrites it.
            output = new FileOutputStream(target);
            IOUtils.copy(input, output);
            success = true;
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }

        // Deletes partial output so a failed copy leaves no truncated file behind.
        if (!success) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
        }

        return success;
    }


    /**
     * The greedy regex strips everything through the last dot: "net.Param" gives "param". A name
     * without a dot comes back whole and lowercased: "README" gives "readme".
     */
    public static String getExtension(String fileName) {
        return fileName.replaceAll(".*\\.", "").toLowerCase(Locale.US);
    }

    /**
     * Determine if the asset at the supplied path is a directory that contains files/folders.
     *
     * @param assetPath fully-qualified path to the file or directory
     * @return <code>true</code> if the provided asset is a directory that contains 1 or more
     * file/folder
     */
    public static boolean isAssetDirectoryWithContents(String assetPath, Context context) {
        if (assetPath == null || assetPath.length() == 0) {
            return false;
        }

        if (assetPath.startsWith("asset://")) {
            assetPath = assetPath.substring(8);
        }

        //
        // Get subelements from asset directory
        String[] subelements = null;
        try {
            subelements = context.getAssets().list(assetPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A plain file or an empty directory lists no entries and gives false; listing errors are
        // logged and also give false.
        return subelements != null && subelements.length != 0;
    }
}
