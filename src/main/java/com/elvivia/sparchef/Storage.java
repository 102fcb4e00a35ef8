package com.elvivia.sparchef;

import android.content.Context;
import android.util.Log;

import com.elvivia.util.LogLevel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one serialized object per type key, in a private file named after the key. Each put
 * that succeeds replaces the previous file.
 */
public class Storage
{
    public static final String TYPE_PHOTO_RECIPE = "photo_recipe";
    public static final String TYPE_FAVORITES = "favorites";
    public static final String TYPE_SHOPPING_LIST = "shopping_list";
    public static final String TYPE_LOCAL_RATINGS = "local_ratings";
    
    public static void putData(String type, Object data)
    {
        // Null is ignored, so any earlier file for this type is kept.
        if (data == null)
            return;
        FileOutputStream fileOut = null;
        ObjectOutputStream objectOut = null;
        try
        {
            // Needs Application.mainapp, which is set in onCreate and cleared by cleanup. The
            // object is written to a side file first, so a failed write leaves the saved one.
            fileOut = Application.mainapp.openFileOutput(type + ".tmp", Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(data);
            objectOut.close();
            Application.mainapp.getFileStreamPath(type + ".tmp").renameTo(Application.mainapp.getFileStreamPath(type));
        }
        catch (IOException e)
        {
            // Write errors are only logged, and the caller is not told.
            if (LogLevel.isLoggable(Log.WARN))
                Log.w(Application.DEBUG_TAG, "Storage - putData error:" + e);
        }
        finally
        {
            try
            {
                // The object stream is closed first so its buffer is flushed into the file.
                if (objectOut != null)
                    objectOut.close();
                if (fileOut != null)
                    fileOut.close();
            }
            catch (IOException e) {}
        }
    }
    
    /**
     * Returns null when the file is missing, unreadable or holds an unknown class.
     */
    public static Object getData(String type)
    {
        FileInputStream fileIn = null;
        ObjectInputStream objectIn = null;

        try
        {
            fileIn = Application.mainapp.openFileInput(type);
            objectIn = new ObjectInputStream(fileIn);
            return objectIn.readObject();
        }
        catch (IOException e)
        {
            if (LogLevel.isLoggable(Log.WARN))
                Log.w(Application.DEBUG_TAG, "Storage - getData error:" + e);
        }
        catch (ClassNotFoundException e) { return null; }
        finally
        {
            try
            {
                if (objectIn != null)
                    objectIn.close();
                if (fileIn != null)
                    fileIn.close();
            }
            catch (IOException e) {}
        }
        return null;
    }

}
