/*
 * Reads a file as text and parses it into an org.json object or array, and copies an app asset to
 * a file path. The two loaders share readFileText, which returns an empty string for a null or
 * empty path or a missing file, so callers get null for absent, empty or malformed input alike.
 * copyAsset opens the asset and hands that stream to copyStream, which creates the destination
 * folders and then closes the stream.
 */
package com.soltarix.android.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileJsonUtils {
    public static JSONObject loadJsonObject(String path){
        String jsonString = readFileText(path);
        if(jsonString == null || jsonString.isEmpty())
            return null;
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    public static JSONArray loadJsonArray(String path){
        String jsonString = readFileText(path);
        if(jsonString == null || jsonString.isEmpty())
            return null;
        try {
            return new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private static String readFileText(String path){
        String result = "";
        if(path == null || path.isEmpty()) {
            return result;
        }
        File file = new File(path);
        if(!file.exists()){
            return result;
        }
        
        try {
            Scanner scanner = new Scanner(file);
            // hasNext looks for a further token, so reading stops once only whitespace remains;
            // each line read is rejoined with "\n".
            while(scanner.hasNext()){
                result += scanner.nextLine()+"\n";
            }
            scanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    public static boolean copyAsset(Context context, String src, String dest){
        try
        {
            AssetManager assetManager = context.getAssets();
            // replace handles all non-overlapping pairs in one pass, so "a//b" becomes "a/b" but
            // "a///b" becomes "a//b".
            src = src.replace("//", "/");
            // Any exception, including a missing asset thrown by open, ends in false rather than
            // propagating.
            if(!copyStream(assetManager.open(src), new File(dest)))
            {
                return false;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Takes ownership of in, which the finally block closes, and returns true only when the whole
     * stream was written without an IOException.
     */
    public static boolean copyStream(InputStream in, File dst)
    {
        boolean result = false;
        OutputStream out = null;
        try
        {
            String destPath = dst.getAbsolutePath();
            if(destPath != null)
            {
                File fullDst = new File(destPath);
                // The parent folder is the absolute path up to where the file name first appears,
                // e.g. /data/x/out.json gives /data/x/; the result of mkdirs is ignored, so a
                // failure shows up only when the file is opened.
                int index = fullDst.getAbsolutePath().indexOf(fullDst.getName());
                if(index != -1)
                {
                    destPath = fullDst.getAbsolutePath().substring(0, index);
                    File destFolder = new File(destPath);
                    destFolder.mkdirs();
                }
            }
            dst.createNewFile();
            // FileOutputStream truncates an existing file, so the copy replaces its earlier
            // content.
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream; each pass copies up to 1024 bytes.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            result = true;
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (out != null)
            {
                try
                {
                    out.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
    
}
