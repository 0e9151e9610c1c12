package com.dortatix.framework.services.device.helpers.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import app.common.util.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONObject;

public class FileUtils
{
	/**
	 * Format codes accepted by GetLastMMPath; any other value runs no query and yields an empty
	 * object.
	 */
	public static final String LATEST_IMAGE = "0";
	public static final String LATEST_VIDEO = "1";

	/**
	 * Returns {"path": ...} for the newest image or video by DATE_TAKEN, or an empty object when
	 * there is no match, no path, a path containing "..", or any exception.
	 */
	public static JSONObject GetLastMMPath(Context ctx, String format)
	{
		JSONObject jsonRet = new JSONObject();
		Cursor cursor = null;

		try
		{
			switch (format)
			{
				case LATEST_IMAGE:

					String imgProjection[] = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
					cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imgProjection, null, null,
							MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

					break;
				case LATEST_VIDEO:

					String videoProjection[] = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.MIME_TYPE};
					cursor = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null,
							MediaStore.Video.VideoColumns.DATE_TAKEN + " DESC");

					break;
			}

			// moveToFirst is the newest row because of the DESC sort order.
			if (cursor != null && cursor.moveToFirst())
			{
				// Index 1 is the DATA column because of the projection order above, so reordering
				// either projection changes what this reads.
				String fullPath = cursor.getString(1);
				if (fullPath != null)
				{
					// Paths with ".." are left out rather than returned.
					if(!fullPath.contains(".."))
					{
						jsonRet.put("path", fullPath);
					}
				}
				cursor.close();
			}
		}
		catch (Exception e)
		{
		}
		return jsonRet;
	}

	/**
	 * Groups CSV rows by the value in column fieldToGroup. Each group keeps its rows in input
	 * order.
	 */
	public static HashMap<String, Vector<String[]>> ParseCSV(int fieldToGroup, String lines)
	{
		HashMap<String, Vector<String[]>> groupedLines = new HashMap<>();

		BufferedReader bufferedReader = null;

		try
		{
			bufferedReader = new BufferedReader(new StringReader(lines));

			String line;
			while ((line = bufferedReader.readLine()) != null)
			{
				// split drops trailing empty fields, so "a,b,," gives two parts.
				String[] parts = line.split(",");

				// A row needs at least fieldToGroup + 2 fields. For example, fieldToGroup 2 keeps
				// only rows with 4 or more fields, and shorter rows are silently skipped.
				if (parts.length > fieldToGroup + 1)
				{
					String id = parts[fieldToGroup];
					Vector<String[]> toGroup = groupedLines.get(id);

                    if (toGroup == null)
                    {
                        toGroup = new Vector();
                    }
					toGroup.add(parts);

					groupedLines.put(id, toGroup);
				}
			}
		}
		catch (IOException ex)
		{
			Logger.error("[FileUtils] (ParseCSV) Exception: " + ex);
		}
		finally
		{
			if (bufferedReader != null)
			{
				try
				{
					bufferedReader.close();
				}
				catch (IOException ex)
				{
					Logger.error("[FileUtils] (ParseCSV) failed to close bufferedReader: "+ex);
				}
			}
		}


		return groupedLines;
	}

    /**
     * Returns the canonical path of filename if it lies under intendedDir, else throws
     * IOException, which its callers catch.
     */
    public static String validateFilenameInDir(String filename, String intendedDir) throws java.io.IOException {
        File f = new File(filename);

        // Canonicalize the path
        String canonicalPath = f.getCanonicalPath();

        // Validate that the canonical path starts with the intended directory path
        File iD = new File(intendedDir);
        // Both sides are canonical, so ".." segments and symlinks are resolved before the prefix
        // test.
        if (canonicalPath.startsWith(iD.getCanonicalPath())) {
            return canonicalPath;
        } else {
            throw new java.io.IOException("This file is outside the intended extraction directory.");
        }
    }
}
