package com.dortatix.framework.services.device.helpers.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import app.common.util.log.Logger;
import app.graphics.svg.SvgDrawable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class ResourcesLoader
{
	public Context m_ctxContext;
	public HashMap<String, Typeface> m_TypefaceMap;
	public HashMap<String, Drawable> m_DrawablesMap;
	public HashMap<String, SvgDrawable> m_SVGMap;
	public String m_resourceFolder;

	public void setResourceFolder(String resourceFolder)
	{
		this.m_resourceFolder = resourceFolder;
	}

	/**
	 * Results are cached by file name. A failed load caches nothing, so it is retried on the next
	 * call, and null is returned.
	 */
	public SvgDrawable GetSVG(String SVGFileName)
	{
		SvgDrawable svgDrawable = null;

		if (m_SVGMap.containsKey(SVGFileName))
		{
			svgDrawable = m_SVGMap.get(SVGFileName);
		}
		else
		{
			try
			{
				if (m_resourceFolder != null && !m_resourceFolder.contains(".."))
				{
					// The resolved file must lie under the fixed resource directory, otherwise
					// validateFilenameInDir throws and null is returned.
					String XMLContent = getTextFromFile(new File(FileUtils.validateFilenameInDir(m_resourceFolder + SVGFileName, "data/local/tmp/hwd_res/")));
					// getTextFromFile returns null on a read error. The exception that follows
					// here is caught below.
					ByteArrayInputStream bytes = new ByteArrayInputStream(XMLContent.getBytes());
					svgDrawable = Logger.loadSvg(bytes, 0, 0, false);
					m_SVGMap.put(SVGFileName, svgDrawable);
				}
			}
			catch (Exception ex)
			{
			}
		}
		return svgDrawable;
	}

	public ResourcesLoader()
	{
	}

	/**
	 * Only this constructor creates the caches and sets the default folder.
	 */
	public ResourcesLoader(Context AppContext)
	{
		this.m_ctxContext = AppContext;
		m_TypefaceMap = new HashMap<String, Typeface>();
		m_DrawablesMap = new HashMap<String, Drawable>();
		m_SVGMap = new HashMap<String, SvgDrawable>();
		m_resourceFolder = "data/local/tmp/hwd_res/";
	}

	public static ResourcesLoader m_Instance = null;

	/**
	 * Clears the caches, so the next GetInstance builds a fresh loader.
	 */
	public static void DestroyInstance()
	{
		if (m_Instance != null)
		{
			m_Instance.EmptyMaps();
			m_Instance = null;
		}
	}

	private void EmptyMaps()
	{
		m_TypefaceMap.clear();
		m_DrawablesMap.clear();
		m_SVGMap.clear();
	}

	/**
	 * Later calls ignore AppContext and return the first instance.
	 */
	public static ResourcesLoader GetInstance(Context AppContext)
	{
		if (m_Instance == null)
		{
			m_Instance = new ResourcesLoader(AppContext);
		}
		return m_Instance;
	}

	private String getTextFromFile(File file)
	{
		String ret = null;
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));

			String line;

			while ((line = reader.readLine()) != null)
			{
				// Lines are rejoined with '\n' because readLine removes the line endings.
				builder.append(line);
				builder.append('\n');
			}

		}
		catch (IOException ex)
		{
			return null;
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
				}
			}
		}

		ret = builder.toString();

		return ret;
	}

	/**
	 * Fonts are cached by path only when loading succeeds. Failures return null and are retried on
	 * the next call.
	 */
	public Typeface LoadFont(String Path)
	{
		Typeface font = null;

		if (m_TypefaceMap.containsKey(Path))
		{
			font = m_TypefaceMap.get(Path);
		}
		else
		{
			try
			{
				font = Typeface.createFromFile(m_resourceFolder + Path);
				if (font != null)
				{
					m_TypefaceMap.put(Path, font);
				}
			}
			catch (Exception ex)
			{
				font = null;
			}
		}
		return font;
	}

	/**
	 * Drawables are cached the same way, and createFromPath returning null is not cached.
	 */
	public Drawable GetDrawable(String DrawablePath)
	{
		Drawable drawable = null;
		if (m_DrawablesMap.containsKey(DrawablePath))
		{
			drawable = m_DrawablesMap.get(DrawablePath);
		}
		else
		{
			try
			{
				drawable = Drawable.createFromPath(m_resourceFolder + DrawablePath);
				if (drawable != null)
				{
					m_DrawablesMap.put(DrawablePath, drawable);
				}
			}
			catch (Exception ex)
			{
				drawable = null;
			}
		}
		return drawable;
	}
}
