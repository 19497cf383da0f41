/*
 * Builds a share request from strings sent by Unity. The title, content and url are joined into
 * one text, with separate mail and twitterBody texts, and the image is disabled for the two
 * packages given extra providers. An optional image is first copied into a fixed file in the app's
 * external files directory and exposed through the app's FileProvider. Whether the copy source is
 * an APK asset or a file on disk depends on the path. The chooser's listener, or any exception,
 * ends in onNativeShareDone, which posts the result message on the UI thread.
 */
package com.tortanix.core;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import fr.tvbarthel.intentshare.IntentShare;
import fr.tvbarthel.intentshare.IntentShareListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shares text and an optional image through the IntentShare chooser. The outcome goes to Unity as
 * TortaNix_NativeShareDone.
 */
public class NativeShare {
    private static final String TAG = "NativeShare";
    /**
     * Every share writes to this one name, so each share overwrites the previous image.
     */
    private static final String SHARED_IMAGE_FILE = "shared_img.png";
    private static final String SHARED_DIRECTORY = "sharing";

    private static File initShareDirectory(){
        File outputDirectory = new File(UnityPlayer.currentActivity.getExternalFilesDir(null), SHARED_DIRECTORY);
        // File.delete succeeds only on an empty directory; mkdirs then makes sure the directory
        // exists before a file is written into it.
        if (outputDirectory.isDirectory())
            outputDirectory.delete();
        outputDirectory.mkdirs();
        return outputDirectory;
    }

    /**
     * Treats rawPath as a path inside the APK's assets. Returns null if the copy or the URI lookup
     * fails, which share takes to mean no image.
     */
    private static Uri getAssetsUri(String rawPath) {
        File outputDirectory = initShareDirectory();
        File sharedImageFile = new File(outputDirectory, SHARED_IMAGE_FILE);

        Uri photoURI = null;
        try {
            AssetFileDescriptor fd = UnityPlayer.currentActivity.getAssets().openFd(rawPath);
            try (InputStream in = fd.createInputStream();
                 OutputStream out = new FileOutputStream(sharedImageFile)) {
                copyFile(in, out);
            }

            // The authority is the package name plus ".fileprovider"; getUriForFile succeeds only
            // if a provider with that authority covers this directory.
            String fileProvider = UnityPlayer.currentActivity.getPackageName() + ".fileprovider";
            photoURI = FileProvider.getUriForFile(UnityPlayer.currentActivity, fileProvider, sharedImageFile);
        } catch (Exception e) {
            Log.e(TAG, "Fail to write bitmap inside the temp file." + e);
        }
        return photoURI;
    }

    /**
     * Copies the file at resPath into the share directory. Returns null on any failure.
     */
    private static Uri getExternalUri(String resPath) {
        File shareDirectory = initShareDirectory();
        File dstFile = new File(shareDirectory, SHARED_IMAGE_FILE);
        File srcFile = new File(resPath);
        Uri photoURI = null;
        try{
            try (InputStream in = new FileInputStream(srcFile);
                 OutputStream out = new FileOutputStream(dstFile)) {
                copyFile(in, out);
            }

            String fileProvider = UnityPlayer.currentActivity.getPackageName() + ".fileprovider";
            photoURI = FileProvider.getUriForFile(UnityPlayer.currentActivity, fileProvider, dstFile);
        }catch (Exception ex)
        {
            Log.e(TAG, "Fail to copy file.");
        }
        return photoURI;
    }

    /**
     * Returns true only if the whole copy finished without an exception.
     */
    private static boolean copyFile(File src, File target) {
        boolean result = false;
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
            result = true;
        } catch (Exception e) {
            Log.e(TAG, "Fail to copy file.");
        }
        return result;
    }

    /**
     * Copies until the stream reports its end. Exceptions go to the caller, whose
     * try-with-resources closes both streams.
     */
    private static void copyFile(InputStream in, OutputStream out)
            throws Exception {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The message is "0:" or "1:" followed by msg. A completed share gives "0:" plus the chosen
     * package name, and a cancel gives "1:unknown".
     */
    private static void onNativeShareDone(final boolean success, final String msg){
        Utils.runOnUiThread(new Runnable() {
            public void run() {
                Utils.sendMessageToUnity(Utils.NATIVE_CALL_HANDLER, "TortaNix_NativeShareDone", (success? "0": "1") + ":" + msg);
            }
        });
    }

    public static void share(String title,String content,String url,String image) {
        try {

            // A null argument throws here, and the catch below reports it to Unity as "1:native
            // error: " plus the exception text.
            if(title.isEmpty()) title = "";
            if(content.isEmpty()) content = "";
            if(url.isEmpty()) url = "";
            // Example: title "Hi", content "Play" and an empty url give "Hi Play " with a trailing
            // space.
            String full = title + " " + content + " " +url;

            IntentShare shareBuilder = IntentShare.with(UnityPlayer.currentActivity)
                    .text(full)
                    // for mail client.
                    .mailSubject(title)
                    .mailBody(content + " " + url)
                    .twitterBody(full)
                            // for facebook, without the image.
                    .addExtraProvider(new IntentShare.ExtraProvider("com.facebook.katana")
                            .disableImage())
                            // for facebook messenger, without the image.
                    .addExtraProvider(new IntentShare.ExtraProvider("com.facebook.orca")
                            .disableImage());

            if (!image.isEmpty())
            {
                // A path containing the app's package name is taken as a file-system path, such as
                // one under the app's own storage, and is copied from disk. Any other path is read
                // from the APK's assets.
                if(image.contains(UnityPlayer.currentActivity.getApplicationContext().getPackageName()))
                {
                    Uri pictureUri = getExternalUri(image);
                    if (pictureUri != null)
                    {
                        shareBuilder.image(pictureUri);
                    }
                }
                else
                {
                    Uri pictureUri = getAssetsUri(image);
                    if (pictureUri != null)
                    {
                        shareBuilder.image(pictureUri);
                    }
                }
            }

            IntentShareListener intentShareListener = new IntentShareListener() {
                @Override
                public void onCompleted(String packageName) {

                    onNativeShareDone(true,packageName);
                }

                @Override
                public void onCanceled() {
                    onNativeShareDone(false,"unknown");
                }
            };
            // deliver shows the chooser. The listener then reports either the chosen package or a
            // cancel.
            shareBuilder.listener(intentShareListener)
                    .deliver();
        }catch(Exception ex)
        {
            onNativeShareDone(false,"native error: "+ ex.toString());
            Log.e(TAG, "incorrect share info: " + ex);
        }
    }
}
