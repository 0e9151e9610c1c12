package com.dortatix.framework.services.device.helpers;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the storage scanner's native library, which the project does not have: plain Java
 * that walks a folder tree and adds up the file sizes per file category.
 */
public class NativeInterface {
    private static final Map<String, String> sExtensionMap = new HashMap<>();

    static {
        ntvPrepareExtentionMap("mp4:Video\n3gp:Video\nmkv:Video\nwebm:Video\navi:Video\nmov:Video\n"
                + "jpg:Image\njpeg:Image\npng:Image\ngif:Image\nbmp:Image\nwebp:Image\nheic:Image\n"
                + "mp3:Audio\nm4a:Audio\naac:Audio\nwav:Audio\nogg:Audio\nflac:Audio\namr:Audio\n"
                + "pdf:Doc\ndoc:Doc\ndocx:Doc\nxls:Doc\nxlsx:Doc\nppt:Doc\npptx:Doc\ntxt:Doc\n");
    }

    /** Adds the "extension:category" lines of map, one a line, to the categories known. */
    public static synchronized void ntvPrepareExtentionMap(String map) {
        for (String line : map.split("\n")) {
            String[] pair = line.trim().split(":");
            if (pair.length == 2) {
                sExtensionMap.put(pair[0].toLowerCase(Locale.ROOT), pair[1]);
            }
        }
    }

    /**
     * The bytes of each category under dir, as "category:size" lines; files of no known category
     * are left out.
     */
    public static String ntvExtensionSizeList(String dir) {
        Map<String, Long> sizes = new LinkedHashMap<>();
        addSizes(new File(dir), sizes);
        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, Long> entry : sizes.entrySet()) {
            list.append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
        }
        return list.toString();
    }

    private static void addSizes(File dir, Map<String, Long> sizes) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addSizes(file, sizes);
                continue;
            }
            String name = file.getName();
            String category;
            synchronized (NativeInterface.class) {
                category = sExtensionMap.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            }
            if (category != null) {
                Long sum = sizes.get(category);
                sizes.put(category, (sum == null ? 0 : sum) + file.length());
            }
        }
    }
}
