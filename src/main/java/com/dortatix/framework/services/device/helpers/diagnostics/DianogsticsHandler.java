/*
 * Runs one diagnostics test on behalf of a caller and reports its outcome through the inherited
 * EnqueueResult and Enqueue calls. Execute looks up a test factory at run time through reflection,
 * resolves the test class for the requested DiagnosticsTestEnum, and then takes one of three
 * paths: it reports a skip, it shows a preview screen first, or it starts the test right away.
 * StartTestThread builds the test on a new thread and connects DiagnosticsEvents handlers. These
 * handlers turn done results into the caller's format, show ask notifications as a dialog, and
 * pass other notifications on. The factory methods are static and shared by every handler; the
 * preview receiver, its unregistered flag and the dialog belong to each instance.
 */
package com.dortatix.framework.services.device.helpers.diagnostics;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.dortatix.framework.services.device.helpers.TestObject;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents.DoneEvent;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents.PostEvent;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents.SendEvent;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder.Results;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum;
import com.dortatix.mceiotraceagent.diagnostics.EventHandler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.common.util.log.Logger;
import app.res.ids.Styles;
import app.res.ids.promise.Promise;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A handler instance covers one test run, and m_nContext identifies that run in intents, broadcast
 * actions and events.
 */
@SuppressLint("NewApi")
public class DianogsticsHandler extends TestObject { 	
	/**
	 * Execute sets this receiver only when a preview is shown. Either the receiver unregisters
	 * itself after its first result, or StartTestThread unregisters it before the test starts.
	 */
	public BroadcastReceiver m_previewBroadcastReceiver = null;
	/**
	 * Set to true once the preview receiver has been unregistered, so StartTestThread does not
	 * unregister it a second time.
	 */
	public boolean m_bUnregistered = false;
	/**
	 * Holds the dialog from the latest ask notification, so the done handler can dismiss it if it
	 * is still on screen when the test finishes.
	 */
	public AlertDialog alert;

	/**
	 * Static lock, so that concurrent first calls to Execute look up the factory methods only once
	 * across all instances.
	 */
	public static Object m_objFactoryWaiter = new Object();
	/**
	 * Static factory method that maps a DiagnosticsTestEnum to the test's Class. It stays null
	 * until Execute finds it, and a failed lookup is retried on the next Execute.
	 */
	public static Method m_diagFactory_GetDiagnosticsTest;  
	
	/**
	 * Static, so it keeps the context from the most recent ask notification; a later ask without a
	 * usable context reuses it.
	 */
	public static Context m_ctx;
	
	/**
	 * All arguments are passed straight to TestObject; Execute receives the test name and options
	 * as its own parameters.
	 */
	public DianogsticsHandler(short deviceId, int nContext, Context ctx,	Promise promise, Object... params ) {
		super(deviceId, nContext, ctx, promise, params);
	} 
	
	/**
	 * Calls the static factory method with a null target. Any failure, including a factory method
	 * that was never found, is logged and gives null, and Execute then returns false without
	 * enqueuing a result.
	 */
	private Class GetDiagnosticsTest(DiagnosticsTestEnum nDiagnosticsTestEnum) {		
		
		try								 
		{							
			return (Class)m_diagFactory_GetDiagnosticsTest.invoke(null, nDiagnosticsTestEnum);
		}
		catch (Exception e) {
			Logger.error("[DianogsticsHandler] (GetDiagnosticsTest) Exception: " + e);
			return null;
		}	
		
	}
	
	/**
	 * Static factory method that reports whether a test runs full screen. It is looked up in
	 * Execute under the same lock as the class lookup.
	 */
	public static Method m_diagFactory_IsFullScreenTest;   
	
	/**
	 * Unboxes the factory's answer; any reflection failure is logged and treated as not full
	 * screen.
	 */
	private boolean isTestFullScreenTest(DiagnosticsTestEnum nDiagnosticsTestEnum)
	{
		try								 
		{							
			return (boolean)m_diagFactory_IsFullScreenTest.invoke(null, nDiagnosticsTestEnum);
		}
		catch (Exception e) {
			Logger.error("[DianogsticsHandler] (isTestFullScreenTest) Exception: " + e);
			return false;
		}	
	}
	
	/**
	 * params[0] must be a String naming a DiagnosticsTestEnum constant, and params[1] may be a
	 * JSONObject of options. Returns true once a skip is queued, a preview is launched, or the
	 * test thread is started. Returns false when no name is given or the factory yields no class;
	 * an unknown name queues a CANCELED result and also returns false.
	 */
	@Override
	public boolean Execute(Object... params) {
		boolean bRet = false;
		Logger.debug("[DianogsticsHandler] Called Execute on handler");

		synchronized (m_objFactoryWaiter)
		{
		    // If the class lookup succeeds, the factory's static Prepare is invoked before any
		    // test is resolved. If it fails, the field stays null and the next call tries again.
		    if (m_diagFactory_GetDiagnosticsTest == null)
		    {
			    try
			    {
			    	Class<?> factory = Class.forName("com.dortatix" + ".diagnostics" + ".DiagnosticsTestFactory");
					m_diagFactory_GetDiagnosticsTest = factory.getDeclaredMethod("GetDiagnosticsTest", new Class[] { DiagnosticsTestEnum.class});
					factory.getMethod("Prepare").invoke(null);
			    }
				catch (Exception e) {	
					Logger.error("[DianogsticsHandler] (Execute) Failed initiating DiagnosticsTestFactory1: " + e);				
				}	
		    }
		    
		    // Handled in its own block, so a failure here leaves the class lookup usable; this
		    // block also invokes Prepare when it runs.
		    if (m_diagFactory_IsFullScreenTest == null)
		    {
			    try
			    {
			    	Class<?> factory = Class.forName("com.dortatix" + ".diagnostics" + ".DiagnosticsTestFactory");
					m_diagFactory_IsFullScreenTest = factory.getDeclaredMethod("isTestFullScreenTest", new Class[] { DiagnosticsTestEnum.class});
					factory.getMethod("Prepare").invoke(null);
			    }
				catch (Exception e) {	
					Logger.error("[DianogsticsHandler] (Execute) Failed initiating DiagnosticsTestFactory2: " + e);				
				}	
		    }
		}
				
		String nDiagTestName = null;
		try {			
			// A first parameter that is not a String throws ClassCastException here. The exception
			// is logged, the name stays null, and Execute returns false.
			if (params != null && params.length > 0 && params[0] != null)
			{
				nDiagTestName = (String)params[0];											
			}
		}
		catch (Exception e) {			
			Logger.error("[DianogsticsHandler] (Execute) Params conversion error: " + e);
		}
		if (nDiagTestName != null)
		{
			try
			{	
				DiagnosticsTestEnum nDiagnosticsTestEnum = DiagnosticsTestEnum.valueOf(nDiagTestName);
				Class objDiagnosticsTestObjClass = GetDiagnosticsTest(nDiagnosticsTestEnum);			
				if (objDiagnosticsTestObjClass != null)
				{	
					// Without options an empty object is used, so both flags read as false and the
					// test starts directly.
					JSONObject jsObjParams = null;
					if (params != null && params.length > 1  && params[1] != null)
					{
						jsObjParams = (JSONObject)params[1];
					}
					else
					{
						jsObjParams = new JSONObject();
					}
					
					
					boolean bShowPreview = jsObjParams.optBoolean("showPreview");
					boolean bFakeSkip = jsObjParams.optBoolean("fakeSkip");
					// The flag is added to the same options object that is later handed to the
					// test.
					if(isTestFullScreenTest(nDiagnosticsTestEnum))
					{
						jsObjParams.put("showBottomToolbar", true);
					}
					// fakeSkip wins over showPreview: the test is not constructed and an ABORTED
					// result is queued at once.
					if (bFakeSkip)
					{
						JSONObject jsObjResult = new DiagnosticsResultBuilder().result(Results.ABORTED).build();
						EnqueueResult(true, jsObjResult);
					}
					else if (bShowPreview)
					{//We want to show preview activity			
						String strInstructions = jsObjParams.optString("previewInstructions", "");
						String strTestHead = jsObjParams.optString("testTitle");
						String strHeadImage= jsObjParams.optString("categoryIcon");
						String strImage= jsObjParams.optString("previewImage", "previewImage.svg");
						Boolean btnFail = jsObjParams.optBoolean("previewHasFailButton", true);
						// Turns HTML line breaks from the options into CRLF line breaks for the
						// preview screen's instruction text.
						String strModifiedInstructions = strInstructions.replace("<br/>", "\r\n");
						if (strHeadImage.length() == 0)
						{//We need to set the Header image according to the category
							// The icon is built from the category prefix of the test name. For
							// example, "Audio_Speaker" gives "iconaudio.svg", while a name with no
							// underscore keeps an empty icon.
							int nUnderlineIndex = nDiagTestName.indexOf("_");
							if (nUnderlineIndex != -1)
							{
								strHeadImage = ("icon" + nDiagTestName.substring(0, nUnderlineIndex) + ".svg").toLowerCase();
							}
						}
						// FLAG_ACTIVITY_NEW_TASK is needed to start an activity when m_ctxContext
						// is not an Activity.
						Intent intent = new Intent(m_ctxContext, DiagnosticsPreviewActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
						                Intent.FLAG_ACTIVITY_CLEAR_TOP | 
						                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
										Intent.FLAG_ACTIVITY_NO_ANIMATION);	
					
						// The preview screen gets m_nContext, and the receiver's action below ends
						// with the same number. This way each run only sees its own preview
						// result.
						intent.putExtra("context", m_nContext);
						intent.putExtra("title", strTestHead);
						intent.putExtra("icon", strHeadImage);
						intent.putExtra("image", strImage);
						intent.putExtra("instructions", strModifiedInstructions);
						intent.putExtra("previewHasFailButton", btnFail);
				    	m_ctxContext.startActivity(intent);
				    	// A final copy, because the anonymous receiver can only capture final or
				    	// effectively final locals.
				    	final JSONObject jsObjParamsFinal = jsObjParams;
				    	m_previewBroadcastReceiver = new BroadcastReceiver() 
				    	{
			    				@Override
			    				public void onReceive(Context context, Intent intent) 
			    				{
			    				        // The preview screen reports its outcome as a short code; 3 (continue) is the default
			    				        short nResultValue = intent.getShortExtra("Result", (short) 3);
			    				        JSONObject jsObjResult = null;
			    				        try
			    				        {
				    				        // A code outside 0 to 4 leaves the result null. In
				    				        // that case nothing is enqueued and the test is not
				    				        // started, but the receiver still unregisters.
				    				        switch(nResultValue)
				    				        { 						        	
				    				        	case 0: // canceled
				    				        		jsObjResult = new DiagnosticsResultBuilder().result(Results.ABORTED).build();
				    								break;
				    						        	
				    						        case 2: // failed
				    						        	jsObjResult = new DiagnosticsResultBuilder().result(Results.FAIL).build();
				    								break;
				    						        	
				    						        case 1: // abort everything
				    						        jsObjResult = new DiagnosticsResultBuilder().result(Results.ABORTED).reason("AbortAll").build();
				    						        // Moves the "AbortAll" reason into the extra array
				    						        // that the caller expects.
				    						        jsObjResult = ParseReasonIntoResult(jsObjResult);				    						        				    							    							
				    								break;
				    										        	
				    								case 4: // back key pressed
				    						        jsObjResult = new DiagnosticsResultBuilder().result(Results.ABORTED).reason("Back key pressed").build();
				    						        jsObjResult = ParseReasonIntoResult(jsObjResult);				    						        							    				
				    								break;
				    										        		
				    								case 3: // continue running the test
				    						        // Starts the test with the original options.
				    						        // StartTestThread sees that the flag is still false
				    						        // and unregisters this receiver.
				    						        StartTestThread(jsObjParamsFinal, objDiagnosticsTestObjClass, nDiagnosticsTestEnum);									
				    								break; 
				    						}
				    				        
				    				        if (jsObjResult != null)
				    				        {
				    				        	EnqueueResult(true, jsObjResult);
				    				        }			    				        
			    				        }
			    				        catch(Exception e)
			    				        {
			    				            Logger.error("[DianogsticsHandler] (Execute-onReceive) Exception caught in Preview Screen BroadcastReceiever " + e);
			    				        }
			    			        
					    				// Runs after every outcome, even after an exception, so
					    				// the receiver handles at most one preview result.
					    				LocalBroadcastManager.getInstance(m_ctxContext).unregisterReceiver(this);
					    				m_bUnregistered = true;
			    				}
			    		
					    };					
					    // Registered after the activity is started. The action's suffix ties it to
					    // the same m_nContext that the activity received.
					    LocalBroadcastManager.getInstance(m_ctxContext).registerReceiver((m_previewBroadcastReceiver), 
					                                                      new IntentFilter("com.dortatix.framework.services.device.agent.com.com.mce.diagnostics.diagnostics.DiagnosticsPreviewActivity_Results" + m_nContext));
					}
					else
					    StartTestThread(jsObjParams, objDiagnosticsTestObjClass, nDiagnosticsTestEnum);
					
					
					// true only means the work was started; the test's result arrives later
					// through EnqueueResult.
					bRet = true;
				}
			}
			catch (Exception e)
			{				
				Logger.error("[DianogsticsHandler] (Execute) Exception: " + e);				
				// Covers an unknown enum name, options that are not a JSONObject, and failing JSON
				// puts, so the caller still gets a final result.
				JSONObject jsObjResult = new DiagnosticsResultBuilder().result(Results.CANCELED).build();
				EnqueueResult(true, jsObjResult);
			}
		}		
		return bRet;		
	}
	/**
	 * Changes src in place and returns the same object. For example, {"reason":"AbortAll", ...}
	 * becomes {"extra":[{"name":"reason","type":"text","value":"AbortAll"}], ...}. If the reason
	 * is missing or empty, src is returned unchanged.
	 */
	public JSONObject ParseReasonIntoResult(JSONObject src)
	{	
		try
		{		
			JSONArray result = new JSONArray();
			 if (!src.optString("reason").isEmpty())
			 {
				JSONObject objReason = new JSONObject();
				objReason.put("name", "reason");
				objReason.put("type", "text");		
				objReason.put("value", src.get("reason"));		
				src.remove("reason");
				result.put(objReason);
				src.put("extra", result);
			 }
		}
		catch (Exception e) {			
			Logger.error("[DianogsticsHandler] (ParseReasonIntoResult) Exception: " + e);					
		}		
		return src;
	}
	public void StartTestThread(final JSONObject jsObjParamsFinal, final Class objDiagnosticsTestObjClass, final DiagnosticsTestEnum nDiagnosticsTestEnum)
	{
		// Unregisters the preview receiver if it is still registered, so a late preview result
		// cannot start or finish this run a second time.
		if (m_previewBroadcastReceiver != null && !m_bUnregistered)
		{
			m_bUnregistered = true;
			LocalBroadcastManager.getInstance(m_ctxContext).unregisterReceiver(m_previewBroadcastReceiver);
		}
		// The test is built and run on a fresh thread, so every event handler below may run off
		// the main thread.
		new Thread(new Runnable() {						
			@Override
			public void run() {				
				try 
				{							
					 // The test class needs a public (int, DiagnosticsTestEnum, Context)
					 // constructor; without one the thread logs the error and enqueues a
					 // canceled result.
					 Constructor diagFactoryConstructor =  objDiagnosticsTestObjClass.getConstructor(int.class, DiagnosticsTestEnum.class, Context.class);				 
					 // The events object and the test constructor both receive m_nContext.
					 final DiagnosticsEvents diagEvents = new DiagnosticsEvents(m_nContext);	
					 diagEvents.OnReady(new EventHandler() 
					 {
						@Override 
						public void onEvent(Object typeEvent) 
						{
							diagEvents.OnDone(new EventHandler() 
							{										
								@Override public void onEvent(Object eventDoneObject) 
								{
									DoneEvent tempDoneEvent = (DoneEvent)eventDoneObject;	
									JSONObject jsObjResult = tempDoneEvent.doneParams;
									
									try 
									{
										// Dismisses any ask dialog left open when the test
										// finishes, so it does not outlive the run.
										if (alert != null && alert.isShowing())
										{
										    alert.dismiss();
										}
									}
									catch (Exception e) 
									{
										Logger.error("[DianogsticsHandler] (StartTestThread) Exception while trying to dismisss dialog: " + e);
									}
										
									
									
									if (jsObjResult != null)
									{
										try
									    {
											JSONArray result = new JSONArray();
									        // Only applies when result is the literal string
									        // "value". For example,
									        // {"result":"value","value":"42"} becomes
									        // {"result":"value","extra":[{"name":"value","type":"text","value":"42"}]}.
									        // If the value field is missing, getString throws and
									        // the remaining steps are skipped.
									        if (jsObjResult.optString("result").compareTo("value") == 0)
									        {									        	
									        	JSONObject objValue = new JSONObject();								       										
												objValue.put("name", "value");
												objValue.put("type", "text");		
												objValue.put("value", jsObjResult.getString("value"));	
												jsObjResult.remove("value");
												result.put(objValue);
									        }
									        
									        if (!jsObjResult.optString("reason").isEmpty())
											{
												JSONObject objReason = new JSONObject();
												objReason.put("name", "reason");
												objReason.put("type", "text");		
												objReason.put("value", jsObjResult.get("reason"));		
												jsObjResult.remove("reason");
												result.put(objReason);
											}		
									        
									        // extra is added whenever the result has any keys,
									        // even if the array is empty.
									        if (jsObjResult.length() > 0)
									        {
									        	jsObjResult.put("extra", result);
									        }
									    }
										catch (JSONException e) 
										{
										    Logger.error("[DianogsticsHandler] (StartTestThread) Exception: " + e);
										}
										finally 
										{		
											// In finally, so the result is enqueued even when
											// reshaping fails part way through.
											EnqueueResult(true, jsObjResult);		
										}		
									}									
									else
									{
										// A done event without params is still reported, as a null
										// result.
										EnqueueResult(true, jsObjResult);		
									}
								}
							});
							
							diagEvents.OnSend(new EventHandler() 
							{										
								@Override public void onEvent(Object eventSendObject) 
								{
									SendEvent tempSendEvent = (SendEvent)eventSendObject;	
									JSONObject send = tempSendEvent.send;
									UUID id = tempSendEvent.id;
									
									//Handle send notification somehow
									if(DiagnosticsProxy.Notifications.isAsk(send)) 
									{
										
										try 
										{
											// If args is missing, the exception is caught below,
											// nothing is shown or enqueued, and the ask gets no
											// answer from this handler.
											JSONObject args = send.getJSONObject("args");		
											JSONArray options = new JSONArray();						
											String title;
											try
											{
												title = args.getString("title");
												
											}
											catch (Exception e) 
											{
												Logger.error("[DianogsticsHandler] (onEvent) failed to get title: " + e);
											    // A missing title becomes an empty title rather than
											    // aborting the dialog; description defaults the same
											    // way.
											    title="";
											}
											String description="";
											try
											{
												description = args.getString("description");
											}
											catch (Exception e) 
											{
												Logger.error("[DianogsticsHandler] (onEvent) failed to get description: " + e);
											}
											try
											{
												options = args.getJSONArray("options");
											}
											catch (Exception e) 
											{
												Logger.error("[DianogsticsHandler] (onEvent) failed to get options: " + e);
											}
											try
											{
												// If this fails, m_ctx keeps the context of an
												// earlier ask, or stays null if there was none.
												m_ctx = (Context)args.get("context");
											}
											catch (Exception e) 
											{
												Logger.error("[DianogsticsHandler] (onEvent) failed to get context: " + e);
											}
							                AlertDialog.Builder builder;  
							                // Below Android P an explicit theme is chosen, and
							                // below M the traditional one; from P on the builder's
							                // default theme is used.
							                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)    
							                {  
							                	builder = new AlertDialog.Builder(m_ctx, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Styles.Theme_AppCompat_DayNight_Dialog_Alert : AlertDialog.THEME_TRADITIONAL);  
							                }  
							                else
							                {  
							                    builder = new AlertDialog.Builder(m_ctx);  
							                }   
							                builder.setTitle(title);
							                builder.setMessage(description);									
						
											
											try
											{
												// Only the first two options become buttons: the
												// first is positive and the second negative. Each
												// click sends the option's answer tagged with this
												// ask's id.
												if (options.length() > 0)
												{
													final JSONObject o1 = options.getJSONObject(0);
													builder.setPositiveButton(o1.getString("caption"), 
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int which) {
																	diagEvents.SendResponse(DiagnosticsProxy.Notifications.answer(o1), id);
																	dialog.dismiss();
																}
													});
												}
											}
											catch (Exception e) 
											{
												Logger.error("[DianogsticsHandler] (onEvent) Exception1: " + e);
											}
											try
											{
												if (options.length() > 1)
												{
													final JSONObject o1 = options.getJSONObject(1);
													builder.setNegativeButton(o1.getString("caption"), 
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int which) {
																	diagEvents.SendResponse(DiagnosticsProxy.Notifications.answer(o1), id);
																	dialog.dismiss();
																}
													});
												}
											}
											catch (Exception e) 
											{
												Logger.error("[DianogsticsHandler] (onEvent) Exception2: " + e);
											}
											
											// Created before the window type is set, because
											// getWindow is called on the built dialog.
											alert = builder.create(); 
											// Tapping outside does not close the dialog; it can
											// only be closed by a button, the back key, or the
											// done handler.
											alert.setCanceledOnTouchOutside(false);
											
											// Before M the phone window type is used. On O and
											// later the raw type 2038 is used when overlays are
											// permitted, and otherwise an application window.
											if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
											{
											    alert.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
											}
											else
											{
											    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(m_ctx))
											    {
											        alert.getWindow().setType(2038); //Works only for Android-O
											    }
											    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Settings.canDrawOverlays(m_ctx))
											    {   
											        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
											    }
											    else 
											    {
											        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
											    }     
								           }
									       
									       // Lets the question show over the lock screen and turns
									       // the display on and keeps it on while the dialog is
									       // visible.
									       alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
								                               WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
								                               WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
								                               WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
											
											alert.setOnKeyListener(new DialogInterface.OnKeyListener() 
										    {
										
										        @Override
										        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
										        {									      
										            // Acts only on the release of an uncanceled back
										            // press, so a single press posts exactly one cancel.
										            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
										            {
										                dialog.cancel();
										                // Tells the test that the user backed out instead of
										                // answering.
										                diagEvents.Post(DiagnosticsProxy.Notifications.cancelBackKeyPressed());
										                return true;
										            }
										            return false;
										        }
										        
											    });

											// The page may answer in the user's place (execute code 4), so it
											// gets the question with the test number and the question's id.
											Enqueue(new JSONObject().put("ask", new JSONObject().put("title", title)
													.put("description", description).put("options", options))
													.put("testNumber", m_nContext).put("id", id.toString()));
											// Shown only after the ask has been enqueued to the
											// page.
											alert.show();
										} 
										catch (Exception e) 
										{										
											Logger.error("[DianogsticsHandler] (onEvent) Exception when asking user: " + e);
										}
										// Ask notifications are answered on the phone or by the page;
										// every other send notification is enqueued to the caller.
										return;
									}
									//Put notification in event
									Enqueue(true, send);
								}
							});
							
							// A cancel request is answered by posting a cancel notification back
							// to the test; any other post is passed to the caller.
							diagEvents.OnPost(new EventHandler() 
							{										
								@Override public void onEvent(Object eventPostObject) 
								{							
									PostEvent tempPostEvent = (PostEvent)eventPostObject;	
									JSONObject post = tempPostEvent.post;
									
									if(DiagnosticsProxy.Notifications.isCancel(post)) 
									{
										diagEvents.Post(DiagnosticsProxy.Notifications.cancel());
									}
									else	
									{//Handle post notification somehow
										Enqueue(true, post);
									}
								}
							});
		
							//Start diagnostics test
							diagEvents.Start(jsObjParamsFinal);	
						}
					 });
					 // Constructing the test is the step that can lead to the ready event, which
					 // is why every handler is registered before this call.
					 diagFactoryConstructor.newInstance(m_nContext, nDiagnosticsTestEnum, m_ctxContext);
				} 
				catch (Exception e) 
				{
					// A missing constructor or a failure inside the test constructor ends the run
					// with a CANCELED result.
					Logger.error("[DianogsticsHandler] (onEvent) \"Exception in starting Test: " + e);
					JSONObject jsObjResult = new DiagnosticsResultBuilder().result(Results.CANCELED).build();
					EnqueueResult(true, jsObjResult);
					return;
				}
			}
		 }).start();
	  }
	}
