package app.flow;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Interface to be used for listening to result events with JSON data
 * 
 *
 */
public interface JsonListener
	extends Serializable
	{
	/**
	 * Result event with JSON data
	 * 
	 * @param result JSON result data
	 */
	void onResult(JSONObject result);
	}
