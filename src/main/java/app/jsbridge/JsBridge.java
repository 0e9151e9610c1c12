package app.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import app.sdk.ids.task.ContextAwareTask;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between page JavaScript and device Java code. The page calls
 * flowEvent() to move forward in the flow and windowClose() to close the
 * window. Data for the page is handed over through the callback function
 * registered with init() and fetched with getResponseData().
 */
public	class JsBridge extends ContextAwareTask 
	{
	
	public 		WebView					webView;
	public		String					callbackName;
	public		JsonResultTask 			flowTask;

	public 		JsonResultTask 			windowCloseTask;
	
	public Map<String, JSONObject> pendingResponses = new HashMap<String, JSONObject>();
	
	/**
	 * Accepts only dot-joined identifiers. For example, "app.onData" passes, but "f()" and "a;b"
	 * fail. This is the only check on the name before it is placed into the javascript: URL.
	 */
	private static final Pattern FUNCTION_NAME =
			Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*(\\.[\\p{L}_$][\\p{L}\\p{N}_$]*)*");
	
	/**
	 * Returns false for null, so a page that never called init() gets no callback.
	 */
	private static boolean isFunctionName(String name)
		{
		return name != null && FUNCTION_NAME.matcher(name).matches();
		}
	
	/**
	 * Flow task is the task to be run when the page should be navigated forward.
	 * 
	 * @param flowTask JsonResultTask implementation
	 */
	public void setFlowTask(JsonResultTask flowTask) 
		{
		this.flowTask = flowTask;
		}
	
	
	/**
	 * Task to be run when JavaScript invokes windowClose().
	 */
	public void setWindowCloseTask(JsonResultTask windowCloseTask) 
		{
		this.windowCloseTask = windowCloseTask;
		}
	
	/**
	 * Constructor for JsBridge
	 * 
	 * @param context Activity context
	 * @param webView WebView that loads the page and can be accessed 
	 */
	public JsBridge(Context context, WebView webView) 
		{
		super(context);
		this.webView = webView;
		
		}
	
	/**
	 * JavaScript interface to set/change the name of the page callback function name.
	 * 
	 * @param callbackFunctionName	Name of the callback function to be used by Java code.
	 */
	@JavascriptInterface
	public void init(String callbackFunctionName) 
		{
		// Stored as given. The name is checked only when dispatchToPage() builds its script.
		this.callbackName = callbackFunctionName;
		}
	
	/**
	 * JavaScript interface listening to the flow event in response to user's 
	 * action of navigating forward. This will cause the FlowTask to be called.
	 *  
	 * @param data JSON data from the page.
	 */
	@JavascriptInterface
	public void flowEvent(String data)
		{
		try
			{
			// A missing flow task or null data is ignored. Data that is not valid JSON is dropped
			// in the catch, and the task does not run.
			if (flowTask != null && data != null)
				{
				JSONObject jsonData = new JSONObject(data);
				// Must be set before run(), because the task reads its input from this field.
				flowTask.flowData = jsonData;
				flowTask.run();
				}
			}
		catch (JSONException e)
			{
			
			}
		}

	/**
	 * Stores the data under a new id and calls the page callback with that id,
	 * so the page can fetch the data through getResponseData().
	 */
	@Override
	public void dispatchToPage(final JSONObject jsonObj)
		{
		// The page receives only this random key and fetches the payload with getResponseData().
		// UUID text holds only hex digits and dashes, so the quotes below cannot be broken.
		final String id = UUID.randomUUID().toString();
		
		// Stored before the UI-thread post, so the entry already exists when the page reacts to
		// the callback.
		pendingResponses.put(id, jsonObj);
		
		((Activity) context).runOnUiThread(new Runnable(){
		      public void run()
		    	{
		    	// Read once into a local, so the check and the script use the same value even if
		    	// init() runs in between.
		    	String name = callbackName;
		    	// With no valid name, no call is made, and the stored entry stays in
		    	// pendingResponses.
		    	if (!isFunctionName(name))
		    		{
		    		return;
		    		}
		    	// For example, name "app.cb" and id "ab-12" give javascript:app.cb("ab-12").
		    	String script = "javascript:" + name + "(\"" + id + "\")";
		  
				webView.loadUrl(script);
		    	}
		   });		
		}
	
	@JavascriptInterface
	public String getResponseData(String uuid)
		{
		// An unknown or already fetched id returns the JSON literal text "null", not a Java null.
		if (!pendingResponses.containsKey(uuid))
			{
			return "null";
			}
		
		JSONObject data = pendingResponses.get(uuid);
		
		// Removed on first read, so each id can be fetched once. A second call returns "null".
		pendingResponses.remove(uuid);
		
		if (data == null)
			{
			return "null";
			}
		
		return data.toString();
		}
	
	@Override
	@JavascriptInterface
	public void request(String data)
		{
		// Overridden so that @JavascriptInterface exposes it to the page. The behaviour is the
		// superclass's.
		super.request(data);
		}

	@JavascriptInterface
	public void windowClose(String data) 
		{
		// The close task runs even when data does not parse. closeData then keeps its earlier
		// value, which is null on first use.
		if (windowCloseTask != null)
			{
			try
				{
				JSONObject jsonResult = new JSONObject(data);
				windowCloseTask.closeData = jsonResult;
				} 
			catch (JSONException e) 
				{
				
				}
			windowCloseTask.run();
			}
		}

	}
