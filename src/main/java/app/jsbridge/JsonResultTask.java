package app.jsbridge;

import org.json.JSONObject;

/**
 * Task run with JSON data received from the page.
 */
public abstract class JsonResultTask
	implements Runnable
	{
	/**
	 * Set by flowEvent() just before run(). closeData is set by windowClose(), and a failed parse
	 * leaves it unchanged.
	 */
	public JSONObject flowData;
	public JSONObject closeData = null;
	
	/**
	 * Invoke this runnable object.
	 */
	@Override
	public abstract void run();
	}
