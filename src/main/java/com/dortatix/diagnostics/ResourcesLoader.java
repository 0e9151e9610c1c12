package com.dortatix.diagnostics;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.graphics.svg.SvgDrawable;
import app.common.util.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

public class ResourcesLoader
{
  /**
   * Member - Reference to the single and only instance of this class
   */
  public static ResourcesLoader m_Instance = null;

  /**
   * Member - Hold the typefaces that have been loaded so far
   */
  public HashMap<String, Typeface> m_TypefaceMap  = null;
  public HashMap<String, Drawable> m_DrawablesMap = null;
  public HashMap<String, SvgDrawable> m_SVGMap = null;

  /**
   * Member - Asset Manager
   */
  public AssetManager m_assetManager = null;

  /**
   * Member - folder to read resources from when they are not loaded from the assets
   */
  public String m_resourceFolder = null;

  /**
   * Member - Context
   */
  public Context  m_ctxContext = null;


  /**
   * determine how resources are loaded
   * (true - from the application assets, false - from m_resourceFolder)
   */
  public boolean bOnDeviceApplication;

  /**
   * Leaves all maps and the asset manager null, so every loader method throws NullPointerException
   * on an instance made this way.
   */
  public ResourcesLoader() {

  }

  private byte[] getBytesFromFile(File file) {
    InputStream is = null;
    try {
      // Get the size of the file
      long length = file.length();

      // Check against the limit of an integer, we don't want to do big file downloads using this method.
      if (length > Integer.MAX_VALUE) {

        // File is too large
        return null;
      }

      // Create the byte array to hold the data
      byte[] bytes = new byte[(int) length];

      is = new FileInputStream(file);

      // Read in the bytes
      int offset = 0;
      int numRead = 0;

      // read may return fewer bytes than asked, so the loop keeps going until the array is full or
      // the stream ends with -1.
      while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
        offset += numRead;
      }

      is.close();

      // Ensure all the bytes have been read in
      if (offset < bytes.length) {
        return null;
      }

      return bytes;
    } catch (Exception e) {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e2) {
        }
      }

      return null;
    }
  }

  private String getTextFromFile(File file) {
    StringBuilder text = new StringBuilder();
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(file));
      String line;

      // readLine drops line endings, so each line gets '\n' back; a file without a final newline
      // gains one.
      while ((line = br.readLine()) != null) {
        text.append(line);
        text.append('\n');
      }

      return text.toString();
    } catch (IOException e) {
      return null;
    } finally {
      try {
        if (br != null) {
          br.close();
        }
      } catch (IOException e) {
      }
    }
  }

  /**
   * Constructor
   * @param ctxContext
   */
  public ResourcesLoader(Context ctxContext) {
    this.m_ctxContext = ctxContext;
    m_TypefaceMap = new HashMap<String, Typeface>();
    m_DrawablesMap = new HashMap<String, Drawable>();
    m_SVGMap = new HashMap<String, SvgDrawable>();
    m_assetManager = m_ctxContext.getAssets();
    // Relative path, so it resolves against the process working directory; setResourceFolder
    // replaces it and callers must give a trailing slash, because names are appended directly.
    m_resourceFolder = "data/local/tmp/hwd_res/";
    bOnDeviceApplication = true;
  }

  /**
   * This is the getInstance method that returns the singleton instance of this class
   * @param ctxContext Context used to create the instance
   * @return Reference to the singleton instance of this class
   */
  public static ResourcesLoader GetInstance(Context ctxContext)
  {
    // Not synchronized: two threads calling at once can each create an instance. The context from
    // the first call is kept for good, and later contexts are ignored.
    if (m_Instance == null)
      m_Instance = new ResourcesLoader(ctxContext);

    return m_Instance;
  }

  /**
   * This method delete sound file from cache folder
   */
  public void DeleteSoundFile() {
    // Must match the cache file name used in GetExternalFileMediaPlayer; delete() returns false
    // quietly when the file is missing.
    File file = new File(m_ctxContext.getApplicationContext().getCacheDir() + "/musicfile.mp3");
    file.delete();
  }

  public SvgDrawable GetSVGResourceFromWeb(String strURL) {
    SvgDrawable resource = null;

    if (m_SVGMap.containsKey(strURL)) {
      resource = m_SVGMap.get(strURL);
    } else {
      try {
        URL url = new URL(strURL);
        InputStream  response = url.openStream();

        // The web stream is never closed; failures of any kind, including a bad URL, give null and
        // nothing is cached.
        resource = Logger.getSvg(response, 0, 0, false);

        // Let's store it
        m_SVGMap.put(strURL, resource);
      } catch (Exception e) {
        resource = null;
      }
    }

    // Return the resource to the caller
    return resource;
  }

  /**
   * This method returns an SVG from the device
   * @param strSVGFilename Filename of the resource to load
   * @return The SVG (or null if there is none)
   */
  public SvgDrawable GetSVGResourceFromDevice(String strSVGFilename) {
    SvgDrawable resource = null;

    if (m_SVGMap.containsKey(strSVGFilename)) {
      resource = m_SVGMap.get(strSVGFilename);
    } else {
      try {
        File file = null;
        if (bOnDeviceApplication) {
          // Asset files are copied to a cache file first because the text reader below works only
          // on files.
          InputStream fis = m_assetManager.open("diagnosticsResources/" + strSVGFilename);
          file = createFileFromInputStream(fis, strSVGFilename);
        } else {
          file = new File(m_resourceFolder + strSVGFilename);
        }

        if (file != null) {
          String svgAsString = getTextFromFile(file);
          // getTextFromFile returns null on read failure, which makes this throw; the catch logs
          // it and returns null.
          ByteArrayInputStream is = new ByteArrayInputStream(svgAsString.getBytes());

          resource = Logger.getSvg(is, 0, 0, false);

          // Let's store it
          m_SVGMap.put(strSVGFilename, resource);
        }
      } catch (Exception e) {
        Logger.logWithTag("MCELog", "[ResourcesLoader] (GetSVGResourceFromDevice) " + "Exception: " + e);
        resource = null;
      }
    }

    // Return the resource to the caller
    return resource;
  }

  /**
   * This method returns a drawable from the device
   * @param strDrawableFilename Filename of the resource to load
   * @return The drawable (or null if there is none)
   */
  public Drawable GetDrawableResourceFromDevice(String strDrawableFilename)
  {
    Drawable drResource = null;  // Default return (Error)

    // Is it already loaded?
    if (m_DrawablesMap.containsKey(strDrawableFilename))
    { // Yes, get it from the store
      drResource = m_DrawablesMap.get(strDrawableFilename);
    }
    else
    { // No, let's load it
      try
      { // Try to open it
        if (bOnDeviceApplication) {
          InputStream fis = m_assetManager.open("diagnosticsResources/" + strDrawableFilename);
          // The asset stream stays open after decoding; only successful loads are cached, so
          // failures are retried next call.
          drResource = Drawable.createFromStream(fis, strDrawableFilename);
        } else {
          drResource = Drawable.createFromPath(m_resourceFolder + strDrawableFilename);
        }

        // Let's store it
        if (drResource != null)
          m_DrawablesMap.put(strDrawableFilename, drResource);
      }
      catch(Exception e)
      { // We have an error
        drResource = null;
      }
    }

    // Return the resource to the caller
    return drResource;
  }

  public MediaPlayer GetExternalFileMediaPlayer(String strResourceFilename, String currentAudioRoute, Boolean isVoiceRecording) {
    MediaPlayer resource = null;

    // When bOnDeviceApplication is true the requested file name is ignored and the device's
    // default ringtone is played instead.
    if (bOnDeviceApplication) {
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(m_ctxContext, RingtoneManager.TYPE_RINGTONE);
      Ringtone r = RingtoneManager.getRingtone(m_ctxContext.getApplicationContext(), uri);

      FileInputStream fis = null;
      try
      {
        // The ringtone's title picks the matching row, so the path is null when no row has that
        // title, and FileInputStream then throws and this returns null.
        String realDataPat = this.GetRealPathFromURI(uri, m_ctxContext, r.getTitle(m_ctxContext));

        fis = new FileInputStream(realDataPat);

        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(fis.getFD());

        // On API 26 and up with the "Earpiece" route, recording uses the music stream and playback
        // otherwise uses the voice call stream; every other case uses the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && currentAudioRoute.equals("Earpiece")) {
          AudioAttributes.Builder builder = new AudioAttributes.Builder();

          builder.setUsage(AudioAttributes.USAGE_MEDIA);
          if (isVoiceRecording) builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
          else builder.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL);

          mp.setAudioAttributes(builder.build());
        } else {
          mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // prepare() runs while fis is open; the player keeps its own reference to the descriptor,
        // so closing fis in finally leaves the prepared player usable.
        mp.prepare();

        resource = mp;
      }
      catch (Exception e)
      {
        Logger.logError("[ResourcesLoader] (GetExternalFileMediaPlayer) couldn't play sound file exception1 " + e);
      } finally {
        if (fis != null) {
          try
          { // Close it
            fis.close();
          }
          catch (IOException ioe)
          { // We have a problem
            Logger.logError("[ResourcesLoader] (GetExternalFileMediaPlayer) Failed to close resources_1");
          }
        }
      }

    } else {
      InputStream inputStream=null;
      FileInputStream fis = null;
      FileOutputStream fos = null;

      try
      {
        byte [] byteArr = null;

        File file = null;

        // bOnDeviceApplication is always false in this branch, so only the m_resourceFolder path
        // below runs.
        if (bOnDeviceApplication) {
          inputStream = m_assetManager.open("diagnosticsResources/" + strResourceFilename);
          file = createFileFromInputStream(inputStream, strResourceFilename);
          inputStream.close();
          byteArr = getBytesFromFile(file);
        } else {
          file = new File(m_resourceFolder + strResourceFilename);
          byteArr = getBytesFromFile(file);
        }

        // A missing, unreadable or empty file yields no player and a null return.
        if(byteArr!=null && byteArr.length > 0)
        {
          // Every call overwrites the same cache file, so a player from an earlier call still
          // reading it would see new data; DeleteSoundFile removes this file.
          File newFile = new File(m_ctxContext.getApplicationContext().getCacheDir() + "/musicfile.mp3");

          fos = new FileOutputStream(newFile);
          fos.write(byteArr);
          // Closed before reading it back so that all written bytes are on disk; the close in
          // finally runs again harmlessly.
          fos.close();

          MediaPlayer mp = new MediaPlayer();
          fis = new FileInputStream(newFile);
          mp.setDataSource(fis.getFD());

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && currentAudioRoute.equals("Earpiece")) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();

            builder.setUsage(AudioAttributes.USAGE_MEDIA);
            if (isVoiceRecording) builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            else builder.setLegacyStreamType(AudioManager.STREAM_VOICE_CALL);

            mp.setAudioAttributes(builder.build());
          } else {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
          }
          mp.prepare();

          resource = mp;
        }
      }
      catch (IOException e)
      {
        Logger.logError("[ResourcesLoader] (GetExternalFileMediaPlayer) couldn't play sound file exception2 " + e);
      } finally {
        if (inputStream != null) {
          try
          {
            inputStream.close();
          }
          catch (Exception ioe)
          {
            Logger.logError("[ResourcesLoader] (GetExternalFileMediaPlayer) Failed to close inputStream " + ioe);
          }
        }
        if (fis != null) {
          try
          {
            fis.close();
          }
          catch (Exception ioe)
          {
            Logger.logError("[ResourcesLoader] (GetExternalFileMediaPlayer) Failed to close fis " + ioe);
          }
        }
        if (fos != null) {
          try
          {
            fos.close();
          }
          catch (IOException ioe)
          {
            Logger.logError("[ResourcesLoader] (GetExternalFileMediaPlayer) Failed to close fos " + ioe);
          }
        }
      }
    }

    // Return the resource to the caller
    return resource;
  }

  private String GetRealPathFromURI(Uri contentUri, Context context, String title) {
    Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
    if (cursor == null) {
      // No query result, fall back to the path of the URI
      return contentUri.getPath();
    } else {
      int i = 0;
      // The counter only mirrors moveToNext, which already stops after the last row.
      while (cursor.moveToNext() && i<cursor.getCount()) {
        i++;
        String debugTitle = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
        if (title.equals(debugTitle)) {
          String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
          cursor.close();
          return path;
        }
      }
      cursor.close();
      return null;
    }
  }

  /**
   * This method returns a Font from a pre-defined file accessible through the installed apk package
   * @return The Font
   */
  public Typeface LoadFont(String strFontFilename)
  {
    Typeface resource = null;  // Default return (Error)

    if (m_TypefaceMap.containsKey(strFontFilename))
    { // Yes, get it from the store
      resource = m_TypefaceMap.get(strFontFilename);
    }
    else
    { // No, let's load it
      try
      { // Try to open it
        if (bOnDeviceApplication) {
          InputStream fis = m_assetManager.open("diagnosticsResources/" + strFontFilename);
          File file = createFileFromInputStream(fis, strFontFilename);
          // createFileFromInputStream returns null on copy failure, which must not reach
          // createFromFile.
          if (file == null) {
            resource = null;
          } else {
            resource = Typeface.createFromFile(file);
          }

        } else {
          File file = new File(m_resourceFolder + strFontFilename);
          resource = Typeface.createFromFile(file);
        }

        // Let's store it
        if (resource != null)
          m_TypefaceMap.put(strFontFilename, resource);
      }
      catch(Exception e)
      { // We have a problem
        resource = null;
      }
    }

    // Return the resource to the caller
    return resource;
  }

  /**
   * Takes effect only for loads made while bOnDeviceApplication is false; entries already cached
   * stay in place.
   */
  public void setResourceFolder(String folder) {
    m_resourceFolder = folder;
  }

  /**
   * Copies the stream into a file named after the resource next to the cache folder
   * @return The file (or null on failure)
   */
  private File createFileFromInputStream(InputStream inputStream, String strResName) {

    OutputStream outputStream = null;
    try{

      // No separator is added between the cache dir and strResName, so the file lands beside the
      // cache folder, e.g. cache dir "/data/x/cache" plus "a.svg" gives "/data/x/cachea.svg".
      File f = new File(m_ctxContext.getCacheDir()+ strResName);
      outputStream = new FileOutputStream(f);
      byte buffer[] = new byte[1024];
      int length = 0;

      // A read of 0 is treated like end of stream, but read(byte[]) with a non-empty buffer blocks
      // rather than returning 0, so the loop ends only at -1.
      while((length=inputStream.read(buffer)) > 0) {
        outputStream.write(buffer,0,length);
      }

      // Both streams are closed here and again in finally, so a caller must not reuse the input
      // stream after this call.
      outputStream.close();
      inputStream.close();

      return f;
    }catch (IOException e) {
      //Logging exception
      Logger.logError("[ResourcesLoader] (createFileFromInputStream) Exception: " + e);
    } finally {
      try
      {
        if (outputStream != null) {
          outputStream.close();
        }
        if (inputStream != null) {
          inputStream.close();
        }
      }
      catch (IOException ioe)
      {
        Logger.logError("[ResourcesLoader] (createFileFromInputStream) failed to release outputStream");
      }
    }
    return null;
  }
}
