package com.dortatix.framework.services.switchservice.items;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A media file to send: its path, its size and its media type ("images", "videos" or "audio",
 * told by the file name's extension).
 */
public class FileType extends File
{
    private static final Map<String, String> TYPES = new HashMap<>();

    static
    {
        for (String ext : new String[]{"jpg", "jpeg", "png", "gif", "bmp", "webp", "heic"}) TYPES.put(ext, "images");
        for (String ext : new String[]{"mp4", "3gp", "mkv", "webm", "avi", "mov"}) TYPES.put(ext, "videos");
        for (String ext : new String[]{"mp3", "m4a", "aac", "wav", "ogg", "flac", "amr"}) TYPES.put(ext, "audio");
    }

    public FileType(File file)
    {
        super(file.getPath());
    }

    /** The media type of a file name, or null for a file that is no media. */
    public static String typeOf(String name)
    {
        return TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
    }

    public long getSize()
    {
        return length();
    }

    /** Each file is one item. */
    public int getAmount()
    {
        return 1;
    }
}
