package com.dortatix.framework.services.switchservice.senders;

import android.os.Environment;

import com.dortatix.framework.services.switchservice.items.FileType;

import app.common.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the media files (images, videos, audio) on the shared storage, hidden folders left out.
 */
public class FilesLister
{
    private static final FilesLister INSTANCE = new FilesLister();

    public static FilesLister getInstance()
    {
        return INSTANCE;
    }

    /** The media files by type, each type present even when it has none. */
    public Map<String, ArrayList<FileType>> getFiles()
    {
        Map<String, ArrayList<FileType>> files = new LinkedHashMap<>();
        for (String type : new String[]{"images", "videos", "audio"})
        {
            files.put(type, new ArrayList<FileType>());
        }
        addFiles(Environment.getExternalStorageDirectory(), files);
        return files;
    }

    private void addFiles(File dir, Map<String, ArrayList<FileType>> files)
    {
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (child.getName().startsWith("."))
            {
                continue;
            }
            if (child.isDirectory())
            {
                addFiles(child, files);
            }
            else if (FileType.typeOf(child.getName()) != null)
            {
                files.get(FileType.typeOf(child.getName())).add(new FileType(child));
            }
        }
    }

    /** [{type, data: [{amount, size}]}] for each media type, size in bytes. */
    public JSONArray getCount()
    {
        JSONArray count = new JSONArray();
        for (Map.Entry<String, ArrayList<FileType>> entry : getFiles().entrySet())
        {
            try
            {
                long size = 0;
                for (FileType file : entry.getValue())
                {
                    size += file.getSize();
                }
                JSONObject data = new JSONObject().put("amount", entry.getValue().size()).put("size", size);
                count.put(new JSONObject().put("type", entry.getKey()).put("data", new JSONArray().put(data)));
            }
            catch (Exception e)
            {
                Logger.e("[FilesLister] (getCount) Exception: " + e);
            }
        }
        return count;
    }
}
