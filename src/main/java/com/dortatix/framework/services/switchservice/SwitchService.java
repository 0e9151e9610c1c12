/*
 * Coordinates a device-to-device transfer of sms, contacts, media, calendar and call-log data,
 * acting as source or target depending on which requests arrive. On the source, handshake stores
 * the target's ip and replies with a uid and device info. scan then builds one sender per
 * requested type, each on its own thread, and collects item counts into mItemCount; query reads
 * those counts, gives each sender its port and promise, and starts it. On the target,
 * setupAndUnpack waits on mPermissionsPromise, which may first switch the default sms app, then
 * starts one receiver per type and relays their events until all finish and the sms app is
 * restored. State is held in shared fields that the started threads also use, so handshake must
 * come before scan, and scan before query.
 */
package com.dortatix.framework.services.switchservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.switchservice.receivers.CalendarReceiver;
import com.dortatix.framework.services.switchservice.receivers.CallLogReceiver;
import com.dortatix.framework.services.switchservice.receivers.ContactsReceiver;
import com.dortatix.framework.services.switchservice.receivers.SMSSetDefault;
import com.dortatix.framework.services.switchservice.receivers.SmsReceiver;
import com.dortatix.framework.services.switchservice.receivers.SwitchFileReceiver;
import com.dortatix.framework.services.switchservice.receivers.SwitchReceiver;
import com.dortatix.framework.services.switchservice.senders.CalendarSender;
import com.dortatix.framework.services.switchservice.senders.CallLogSender;
import com.dortatix.framework.services.switchservice.senders.ContactsSender;
import com.dortatix.framework.services.switchservice.senders.SmsSender;
import com.dortatix.framework.services.switchservice.senders.SwitchFileSender;
import com.dortatix.framework.services.switchservice.senders.SwitchSender;

import app.common.util.log.Logger;
import app.res.ids.promise.Promise;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service named "switch" whose request handlers are linked by name, parameter names and
 * parameter types in setServiceMethodsMap; every handler returns a Promise, and most complete it
 * later from a background thread.
 */
public class SwitchService extends Service {
    public SwitchService() { }

    public Promise mScanPromise = null;
    /**
     * Returned by setupAndUnpack; it receives the merged progress and initiated events from
     * getEventsOnTargetDevice and is resolved in endTransactionTarget once every receiver has
     * finished.
     */
    public Promise mSetupAndUnpackPromise= null;



    /**
     * Promises handed out by onHandshake; on each handshake call, every one of them is resolved
     * with the target's handshake info.
     */
    public List<Promise>mOnHandshakeList=new ArrayList<Promise>();
    /**
     * Promises handed out by onQuery, resolved with null when every sender started by query has
     * finished; onHandshake replaces this list with an empty one.
     */
    public List<Promise>mOnQueryPromiseList=new ArrayList<Promise>();

    public JSONArray mScanRes = new JSONArray();
    /**
     * Holds the last completed scan result as {"scanInfoRes": {type: counts}}; query reads each
     * type's array from here, so it only works after a scan has finished.
     */
    public JSONObject mItemCount = new JSONObject();
    public List<Promise> mScanPromises = new ArrayList<Promise>();

    /**
     * Replaced in assertPermissions on every setupAndUnpack and resolved once the default sms app
     * change is done or found unnecessary; receivers start only after it resolves.
     */
    public Promise mPermissionsPromise = new Promise();
    /**
     * One promise per queryInfoReq entry, at the same index as the entry, rebuilt on each query.
     */
    public List<Promise> mPromisesSource = new ArrayList<Promise>();
    /**
     * One promise per requested type on the target, indexed like queryInfoReq;
     * getEventsOnTargetDevice listens on all of them.
     */
    public List<Promise> mPromisesTarget = new ArrayList<Promise>();
    /**
     * Merged initiated event, shaped as {"name":"initiated","data":{"data":[...]}}, built up as
     * each receiver reports.
     */
    public JSONObject mJInitiated = new JSONObject();
    public String mDefaultSmsApp = "";

    /**
     * Assigned only in assertPermissions when sms is requested; revertSmsApp reads the saved
     * "defaultSMSApp" package from it.
     */
    public SharedPreferences mPrefs;

    public BroadcastReceiver mBrChangeSmsApp;
    /**
     * The ip from the last handshake's connectionInfo; scan passes it to every sender it builds.
     */
    public String mTargetAddress;


    /**
     * Senders keyed by type name; audio, images and videos all share the single "media" entry.
     */
    public ConcurrentHashMap<String,SwitchSender> mSenders = new ConcurrentHashMap<>();
    /**
     * Receivers keyed the same way as mSenders, with one shared "media" receiver.
     */
    public ConcurrentHashMap<String, SwitchReceiver> mReceivers =new ConcurrentHashMap<>();

    public static final int SERVER_PORT = 8888;


    /**
     * Counts down the initiated events still expected on the target; it starts at the number of
     * requested types.
     */
    public int mCTypesCountTarget =0;
    public int mCTypesCountSource =0;

    /**
     * Handshake info from each target, keyed by the uid that handshake generates and returns.
     */
    public HashMap<String, JSONObject> mConnectionMap=new HashMap<>();


    /**
     * Mutable holder for one flag, so the anonymous Runnables in scan, which can only capture
     * final locals, can share and change it.
     */
    public static class mDidMediaWasScanned {
        public boolean didMediaScanned= false;

        private mDidMediaWasScanned() {}
    }

    @Override
    public void setServiceName()
    {
        mServiceName = "switch";
    }

    @Override
    public void setServiceMethodsMap()
    {
        // Links protocol request constants to the names of the methods below that serve them.
        mServiceMethodsMap.put(IPC.protocol.request.HANDSHAKE , "handshake");
        mServiceMethodsMap.put(IPC.protocol.request.ON_HANDSHAKE , "onHandshake");
        mServiceMethodsMap.put(IPC.protocol.request.SCAN , "scan");
        mServiceMethodsMap.put(IPC.protocol.request.QUERY , "query");
        mServiceMethodsMap.put(IPC.protocol.request.ON_QUERY , "onQuery");
        mServiceMethodsMap.put(IPC.protocol.request.SETUP_AND_UNPACK , "setupAndUnpack");


        // Parameter names per method, in argument order; they must line up with the types
        // registered below.
        mNativeMethodParamNames.put("handshake", new String[] {"targetHandshakeInfo"});
        mNativeMethodParamNames.put("onHandshake", new String[] {});
        mNativeMethodParamNames.put("scan", new String[] {"uid","scanInfoReq"});
        mNativeMethodParamNames.put("query", new String[] {"uid","queryInfoReq","channelConnectionInfo"});
        mNativeMethodParamNames.put("onQuery", new String[] {});
        mNativeMethodParamNames.put("setupAndUnpack", new String[]{"supportedChannels", "queryInfoReq"});


        // Types must match each method's signature in order, e.g. query takes String, JSONArray,
        // JSONArray.
        mNativeMethodParamTypes.put("handshake", new Class[]{JSONObject.class});
        mNativeMethodParamTypes.put("onHandshake", new Class[]{});
        mNativeMethodParamTypes.put("scan", new Class[]{String.class, JSONArray.class});
        mNativeMethodParamTypes.put("query", new Class[]{String.class,  JSONArray.class,  JSONArray.class});
        mNativeMethodParamTypes.put("onQuery", new Class[]{});
        mNativeMethodParamTypes.put("setupAndUnpack", new Class[]{JSONArray.class, JSONArray.class});
    }


    /**
     * Scans the requested types in parallel and resolves with {"scanInfoRes": scanRes} once every
     * per-type promise is done. mSenders is cleared first, so only the types named in this scan
     * keep senders for the following query. Each branch resolves its own promise, with null on
     * failure, so a type that fails still reports back.
     */
    public Promise scan(String uid, final JSONArray scanInfoReq) {

        Promise scanPromise= new Promise();
        // Keyed by type name, so each worker thread looks up its own promise using the same string
        // it switches on.
        HashMap<String, Promise> scanPromises= new HashMap<>();
        mSenders.clear();
        // Shared by all worker threads, so only the first media type to run does the media scan.
        final mDidMediaWasScanned mediaScanned= new mDidMediaWasScanned();

        List<Promise> promises = new ArrayList<Promise>();
        List<Promise> promisesQuery= new ArrayList<Promise>();
        List<Promise> scanPromisesList= new ArrayList<Promise>();

        final CopyOnWriteArrayList<SwitchSender> smsSenders =  new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<SwitchSender> contactsSenders = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<SwitchSender> mediaSenders = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<SwitchSender> calendarSenders = new CopyOnWriteArrayList<>();
        final CopyOnWriteArrayList<SwitchSender> callLogSenders = new CopyOnWriteArrayList<>();

        // Written to by several worker threads at once, so every write happens inside
        // synchronized(scanRes).
        JSONObject scanRes = new JSONObject();



        for(int i=0; i< scanInfoReq.length();i++){
                try {
                    // A non-string entry throws here and is only logged by the outer catch, so no
                    // promise or thread is created for it.
                    final String info = scanInfoReq.getString(i);


                    scanPromises.put(info, new Promise());

                    // Each type scans on its own thread, so slow content queries for one type do
                    // not hold up the others.
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try {

                                switch (info) {

                                    case "sms":
                                        try {


                                            // The sender is stored before counting, so it stays in
                                            // mSenders even if getItemCount throws below.
                                            mSenders.put("sms", new SmsSender(mContext,mTargetAddress));
                                            JSONArray smsItemCount = mSenders.get("sms").getItemCount();
                                            synchronized (scanRes) {
                                                scanRes.put("sms", smsItemCount);
                                            }
                                            scanPromises.get(info).resolve(smsItemCount);

                                        }catch (Exception e){

                                            // On failure no "sms" key is written to scanRes, so a
                                            // later query for sms throws on getJSONArray and
                                            // resolves that type with null.
                                            scanPromises.get(info).resolve(null);
                                        }
                                        break;

                                    case "contacts":
                                        try {


                                            mSenders.put("contacts", new ContactsSender(mContext,mTargetAddress));
                                            JSONArray contactsItemCount = mSenders.get("contacts").getItemCount();
                                            synchronized (scanRes) {
                                                scanRes.put("contacts", contactsItemCount);
                                            }
                                            scanPromises.get(info).resolve(contactsItemCount);

                                        } catch (Exception e){
                                            Logger.e("[SwitchService] scan -  Error in :" + info + " err: " + e.getMessage());
                                            scanPromises.get(info).resolve(null);
                                        }
                                        break;
                                    case "audio":
                                    case "images":
                                    case "videos":
                                            // one media sender scans all media types; later media types resolve with null
                                            if(!mediaScanned.didMediaScanned) {
                                                mediaScanned.didMediaScanned=true;
                                                Logger.e("[SwitchService] Scanning Media " + info);

                                                try {

                                                    // A single media sender counts audio, images and
                                                    // videos together, whichever of the three triggered
                                                    // the scan.
                                                    mSenders.put("media", SwitchFileSender.getInstance(mContext,mTargetAddress));
                                                    JSONObject mediaItemCount;
                                                    synchronized (scanRes) {
                                                        // scanRes is passed into this call, so it runs under
                                                        // the same lock as the other threads that write to
                                                        // scanRes.
                                                        mediaItemCount = SwitchFileSender.handleFileItemCount(mSenders.get("media").getItemCount(), scanRes);
                                                    }

                                                    Logger.e("[SwitchService] resolving " + info + " promise");
                                                    // The media count goes to whichever media type ran
                                                    // first; the other media types resolve with null in
                                                    // the branch below.
                                                    scanPromises.get(info).resolve(mediaItemCount);

                                                }catch(Exception e){
                                                    Logger.e("[SwitchService] scan -  Error in :" + info + " err: " + e.getMessage());
                                                    scanPromises.get(info).resolve(null);

                                                }

                                            }else{
                                                Logger.e("[SwitchService] resolving " + info + " promise with null");
                                                scanPromises.get(info).resolve(null);
                                            }

                                        break;


                                    case "calendar": {
                                        try {
                                            // The local reference avoids a second map lookup to
                                            // reach the sender that was just stored.
                                            CalendarSender c = new CalendarSender(mContext,mTargetAddress);
                                            mSenders.put("calendar", c);
                                            JSONArray calendarItemCount = c.getItemCount();
                                            synchronized (scanRes) {
                                                scanRes.put("calendar", calendarItemCount);
                                            }
                                            Logger.e("[SwitchService] resolving " + info + " promise");
                                            scanPromises.get(info).resolve(calendarItemCount);
                                        } catch (Exception e){
                                            Logger.e("[SwitchService] scan -  Error in : " + info + " err: " + e.getMessage());
                                            scanPromises.get(info).resolve(null);
                                        }

                                        break;
                                    }

                                    case "callLog": {
                                        try {
                                            CallLogSender c = new CallLogSender(mContext,mTargetAddress);
                                            mSenders.put("callLog", c);
                                            JSONArray callLogItemCount = c.getItemCount();
                                            synchronized (scanRes) {
                                                scanRes.put("callLog", callLogItemCount);
                                            }
                                            Logger.e("[SwitchService] resolving " + info + " promise");
                                            scanPromises.get(info).resolve(callLogItemCount);
                                        } catch (Exception e){
                                            Logger.e("[SwitchService] scan -  Error in : " + info + " err: " + e.getMessage());
                                            scanPromises.get(info).resolve(null);
                                        }
                                        break;
                                    }
                                }
                            }

                            catch (Exception e){
                                Logger.e("[SwitchService]scan - " + e.getMessage());
                                return;
                            }
                        }
                    });
                    t.start();
                } catch (Exception e){
                    Logger.e("[SwitchService]scan - " + e.getMessage());
                }


            }

        // The array is sized to fit exactly, so toArray fills it and no new array is allocated.
        Promise[] scanPromisesArr = new Promise[scanPromises.size()];
        Collection<Promise> p = scanPromises.values();
        Promise[] parr = p.toArray(scanPromisesArr);


        // HashMap order does not matter here, because the results are read from scanRes and not
        // from the promises themselves.
        Promise allPromise = Promise.all(parr);
        allPromise.done(new Promise.TriggerListener() {

            @Override
            public void onTrigger (Object data){

                // mItemCount is replaced only after all types report. For example,
                // ["sms","images"] gives {"scanInfoRes":{"sms":[...]}} plus whatever
                // handleFileItemCount put into scanRes.
                mItemCount = new JSONObject();

                try {
                    mItemCount.put("scanInfoRes",scanRes);
                } catch (JSONException e) {
                    Logger.e("[SwitchService] Scan Exception while parsing item count results " + e.getMessage());
                }
                scanPromise.resolve(mItemCount);


            }
        });
        // On this path the failure is only logged; scanPromise is neither resolved nor rejected
        // here.
        allPromise.fail(new Promise.TriggerListener(){
            @Override
            public void onTrigger(Object data){
                Logger.e("[SwitchService] Scan Exception while parsing item count results " + data.toString());
            }
        });



        return scanPromise;
    }

    /**
     * Returns pr at once and does all the work on a background thread. Each requested type's
     * sender from scan is set up with its counts and port, then started; pr and every onQuery
     * waiter resolve with null once all per-type promises are done.
     */
    public Promise query(String uid, final JSONArray queryInfoReq, final JSONArray channelConnectionInfo) {
        final Promise pr = new Promise();

        new Thread(new Runnable() {
            @Override
            public void run() {



                // Set by any media type, so the shared media sender is set up and started only
                // once, after the loop.
                boolean mediaFlag = false;

                    // For example, [{"type":"sms","port":8889}] maps "sms" to 8889; a type missing
                    // from channelConnectionInfo gets a null port.
                    HashMap<String, Integer> portMap = getPortMap(channelConnectionInfo);



                mPromisesSource = new ArrayList<Promise>();
                    for (int i=0; i<queryInfoReq.length(); i++){
                        // Added before the try, so the promise at index i always belongs to entry
                        // i, even when handling that entry fails.
                        mPromisesSource.add(new Promise());
                        try {
                            // This requires scan to have run first. Without "scanInfoRes" the
                            // exception is logged and that type's promise resolves with null.
                            JSONObject j = mItemCount.getJSONObject("scanInfoRes");

                                switch (queryInfoReq.getString(i)) {

                                    case "sms":
                                        JSONArray items = j.getJSONArray("sms");
                                        JSONObject smsJ = new JSONObject();
                                        smsJ.put("sms", items);
                                        // Reuses the sender that scan built. If scan did not build
                                        // one, get returns null, and the exception is caught
                                        // below, resolving this type with null.
                                        mSenders.get("sms").initSender(mPromisesSource.get(i),smsJ,portMap.get("sms"));

                                        // Each sender is a Runnable and runs on its own thread
                                        // after initSender has given it its promise, counts and
                                        // port.
                                        new Thread(mSenders.get("sms")).start();
                                        break;


                                    case "contacts":

                                        JSONArray contacts = j.getJSONArray("contacts");
                                        JSONObject contactsJ = new JSONObject();
                                        contactsJ.put("contacts", contacts);
                                        mSenders.get("contacts").initSender(mPromisesSource.get(i),contactsJ,portMap.get("contacts"));

                                        new Thread(mSenders.get("contacts")).start();

                                        break;

                                    case "images":
                                    case "audio":
                                    case "videos":
                                        // The shared media sender receives a separate promise for
                                        // each media type, keyed by the type name.
                                        mSenders.get("media").setPromise(queryInfoReq.getString(i),mPromisesSource.get(i));
                                        // media types share one sender, started once after the loop
                                        if(!mediaFlag)
                                            mediaFlag = true;
                                        break;
                                    case "calendar":
                                        JSONArray calendars = j.getJSONArray("calendar");
                                        JSONObject calendarJ = new JSONObject();
                                        calendarJ.put("calendar", calendars);
                                        mSenders.get("calendar").initSender(mPromisesSource.get(i),calendarJ,portMap.get("calendar"));
                                        new Thread(mSenders.get("calendar")).start();
                                        break;


                                    case "callLog":
                                        JSONArray callLogItems = j.getJSONArray("callLog");
                                        JSONObject callLogJ = new JSONObject();
                                        callLogJ.put("callLog", callLogItems);
                                        mSenders.get("callLog").initSender(mPromisesSource.get(i),callLogJ,portMap.get("callLog"));
                                        new Thread(mSenders.get("callLog")).start();
                                        break;
                                }

                        } catch (Exception e) {
                                // Any failure for one type resolves its promise with null, so the
                                // remaining types still complete and the combined promise can
                                // finish.
                                Logger.critical("[SwitchService] query - Exception while trying to parse queryInfoReq" + e.getMessage());
                                mPromisesSource.get(i).resolve(null);
                        }

                    }
                    if(mediaFlag){
                        // No promise or data is passed here, because the media sender already
                        // received its per-type promises through setPromise; only the "media" port
                        // is supplied.
                        mSenders.get("media").initSender(null, null, portMap.get("media"));
                        new Thread(mSenders.get("media")).start();
                    }
                    


                // Progress reporting receives the per-type source promises, the onQuery waiters
                // and the number of requested types.
                ProgressManager progressManager = new ProgressManager(mPromisesSource,mOnQueryPromiseList,queryInfoReq.length());
                progressManager.updateProgressOnSource();


                Promise p[] = new Promise [mPromisesSource.size()];
                Promise g[] = mPromisesSource.toArray(p);
                Logger.e("[SwitchService] waiting for done of " +  g.length +
                        " promises");
                Promise g1 =  Promise.all(g);

                g1.done(new Promise.TriggerListener(){
                    @Override
                    public void onTrigger(Object data){
                        // onQuery waiters are resolved before pr, so callers that wait on onQuery
                        // learn that sending finished no later than the query caller does.
                        Logger.e("[SwitchService] onDone of query - notifying that finished sending to " + mOnQueryPromiseList.size());
                        for (Promise p : mOnQueryPromiseList){
                            p.resolve(null);
                        }
                        pr.resolve(null);
                    }
                });

            }
        }).start();

        return pr;
    }

    /**
     * Resolves every onHandshake waiter with the target's info before parsing it, then replies
     * with {"supportedChannels":[{"type":"wifidirect"}],"uid":...,"deviceInfo":{...}}. The
     * returned promise is already resolved when handed back, unless building the reply throws
     * JSONException, in which case it is returned unresolved.
     */
    public Promise handshake(JSONObject targetHandshakeInfo) {
        Promise promise = new Promise();


        for(Promise p:mOnHandshakeList){
            p.resolve(targetHandshakeInfo);

        }

        try {
            // If connectionInfo or ip is missing, the exception is swallowed and mTargetAddress
            // keeps its previous value.
            mTargetAddress =targetHandshakeInfo.getJSONObject("connectionInfo").getString("ip");
        } catch (JSONException e) {

        }



        // A new random uid identifies this connection both in mConnectionMap and in the reply.
        UUID uuid = UUID.randomUUID();
        final String uid = uuid.toString();
        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        mConnectionMap.put(uid, targetHandshakeInfo);



        final JSONObject ps = new JSONObject();
        final JSONArray pss = new JSONArray();
        final JSONObject pssd = new JSONObject();
        JSONObject deviceInfo = new JSONObject();
        try {


            // JSONObject.put returns the same object, so the array receives pssd with its "type"
            // already set.
            pss.put(pssd.put("type","wifidirect"));
            ps.put("supportedChannels",pss);


            deviceInfo.put("make", Build.MANUFACTURER);
            deviceInfo.put("model",Build.MODEL );
            deviceInfo.put("esn", tm.getDeviceId());
            deviceInfo.put("OS", Build.VERSION.SDK_INT);
            ps.put("uid",uid);
            ps.put("deviceInfo", deviceInfo);
            promise.resolve(ps);

        } catch (JSONException e) {
        }

        return promise;
    }

    /**
     * Replaces mOnQueryPromiseList, so onQuery must be called after onHandshake for its promise to
     * be resolved by the next query.
     */
    public Promise onHandshake(){
        mOnQueryPromiseList= new ArrayList<>();
        Promise promise = new Promise();
        mOnHandshakeList.add(promise);
        return promise;

    }


    public Promise onQuery(){
        Promise promise = new Promise();
        mOnQueryPromiseList.add(promise);
        return promise;
    }


    /**
     * Target-side entry point. It clears old receivers, creates a fresh result promise and target
     * list, and starts the sms default change when needed. A thread then waits for permissions,
     * starts one receiver per requested type, and hands off to getEventsOnTargetDevice.
     */
    public Promise setupAndUnpack(final JSONArray supportedChannels, final JSONArray queryInfoReq ) {
        Logger.e("[SwitchService] setupAndUnpack -  This is the target device");

        mReceivers.clear();

        mSetupAndUnpackPromise = new Promise();

        mPromisesTarget = new ArrayList<>();

        // Runs before the thread starts, so mPermissionsPromise has already been replaced when the
        // listener below attaches to it.
        assertPermissions(queryInfoReq);


        Thread  t = new Thread(new Runnable() {


            @Override
            public void run() {

                // Receivers start only when the permission promise resolves, which can happen
                // inside the sms default broadcast receiver and not on this thread.
                mPermissionsPromise.done(new Promise.TriggerListener() {
                    @Override
                    public void onTrigger(Object data) {


                        for (int i = 0; i < queryInfoReq.length(); i++) {
                            try {
                                // Added before getString, so index i in mPromisesTarget always
                                // matches entry i in queryInfoReq.
                                mPromisesTarget.add(new Promise());
                                String type = queryInfoReq.getString(i);
                                Logger.e("[SwitchService] setupAndUnpack -  starting: " + type);
                                switch (type) {
                                    case "sms":
                                        // Each receiver gets its own target promise and runs on
                                        // its own thread.
                                        mReceivers.put("sms", new SmsReceiver(mContext,mPromisesTarget.get(i)));
                                        Thread t2 = new Thread(mReceivers.get("sms"));
                                        t2.start();
                                        break;

                                    case "contacts":
                                        mReceivers.put("contacts",new ContactsReceiver(mContext,mPromisesTarget.get(i)));
                                        Thread t3 = new Thread(mReceivers.get("contacts"));
                                        t3.start();
                                        break;
                                    case "audio":
                                    case "images":
                                    case "videos":
                                        // one receiver handles all media types; the others only report initiated and finish
                                        if(!mReceivers.containsKey("media")){

                                            mReceivers.put("media",new SwitchFileReceiver(mContext,mPromisesTarget.get(i)));
                                            Thread t4 = new Thread(mReceivers.get("media"));
                                            t4.start();

                                        }else {
                                            // The extra media types send a bare initiated event
                                            // and resolve at once, so each requested type reports
                                            // initiated and completion.
                                            JSONObject j = new JSONObject();
                                            try {
                                                j.put("name", "initiated");
                                                j.put("data", new JSONObject());
                                                mPromisesTarget.get(i).notifyProgress(j);
                                            } catch (JSONException e) {
                                                Logger.e("[SwitchService] notifyInitiated - Exception " + e.toString());
                                            }
                                            mPromisesTarget.get(i).resolve(null);

                                        }
                                        break;
                                    case "calendar":
                                        CalendarReceiver c = new CalendarReceiver(mContext,mPromisesTarget.get(i));
                                        mReceivers.put("calendar",c);
                                        Thread t5 = new Thread(c);
                                        t5.start();
                                        break;

                                    case "callLog":
                                        CallLogReceiver cl = new CallLogReceiver(mContext,mPromisesTarget.get(i));
                                        mReceivers.put("callLog",cl);
                                        Thread t6 = new Thread(cl);
                                        t6.start();
                                        break;
                                        
                                }
                            } catch (Exception e){
                                Logger.e("[SwitchService] setupAndUnpack Exception -  " + e.getMessage());
                            }


                        }
                        // Listeners are attached only after every receiver has been created, so
                        // each entry in mPromisesTarget is covered.
                        getEventsOnTargetDevice(queryInfoReq);

                    }
                });

            }
        });

        t.start();

        return mSetupAndUnpackPromise;

    }


    /**
     * Runs when every target promise is done. It restores the previous sms app only if this app is
     * currently the default and the request's text contains "sms", then resolves the
     * setupAndUnpack promise.
     */
    private void endTransactionTarget(JSONArray queryInfoReq) {
        Logger.e("[SwitchService] endTransaction");

        String packageName = mContext.getPackageName();
        int version = Build.VERSION.SDK_INT;

        if (Telephony.Sms.getDefaultSmsPackage(mContext).equals(packageName) && queryInfoReq.toString().contains("sms")) {
            //going to set sms default again
            revertSmsApp();
        }


        mSetupAndUnpackPromise.resolve(null);
    }






    /**
     * Merges receiver events for the setupAndUnpack caller: "progress" events pass straight
     * through, while "initiated" data is collected and sent once, after the countdown reaches
     * zero. For example, with two types the caller gets
     * {"name":"initiated","data":{"data":[d1,d2]}} after the second report. When all target
     * promises are done, the transaction is ended.
     */
    private void getEventsOnTargetDevice(final JSONArray queryInfoReq) {

        // One initiated event is expected per requested type, including the extra media types that
        // only send initiated.
        mCTypesCountTarget = queryInfoReq.length();
        mJInitiated = new JSONObject();
        try {
            mJInitiated.put("name", "initiated");
            mJInitiated.put("data", new JSONObject());
            mJInitiated.getJSONObject("data").put("data", new JSONArray());

        } catch (JSONException e) {
            Logger.critical("[SwitchService] (getEventsOnTargetDevice) setupAndUnpack got event: " + e.toString());
        }
        for (final Promise p : mPromisesTarget) {
            p.progress(new Promise.TriggerListener() {
                @Override
                public void onTrigger(Object data) {
                    Logger.e("[getEventsOnTargetDevice] setupAndUnpack got event: " + data.toString());
                    JSONObject e = (JSONObject) data;
                    try {
                        String name = e.getString("name");
                        if (name.equalsIgnoreCase("progress")) {
                            mSetupAndUnpackPromise.notifyProgress(data);
                        } else if (name.equalsIgnoreCase("initiated")) {
                            // collect initiated events; forward them once every type reported
                            mCTypesCountTarget--;
                            mJInitiated.getJSONObject("data").getJSONArray("data").put(e.getJSONObject("data"));
                            if (mCTypesCountTarget == 0 ) {
                                mSetupAndUnpackPromise.notifyProgress(mJInitiated);
                            }
                        }
                    } catch (JSONException ex) {
                        Logger.critical("[SwitchService] (getEventsOnTargetDevice) JSONException: " + ex.toString());
                    }

                }
            });
        }

        Promise[] mScanPromisesArr = new Promise[mPromisesTarget.size()];

        // The done listener ends the transaction, which restores the sms app when needed and
        // resolves mSetupAndUnpackPromise.
        Promise mAllPromise = Promise.all(mPromisesTarget.toArray(mScanPromisesArr));
        mAllPromise.done(new Promise.TriggerListener() {

            @Override
            public void onTrigger(Object data) {

                endTransactionTarget(queryInfoReq);

            }
        });
    }
    /**
     * Builds a type-to-port map from entries shaped like {"type":...,"port":...}; malformed
     * entries are logged and skipped, and for a repeated type the last port wins.
     */
    private HashMap<String,Integer> getPortMap(JSONArray channelConnectionInfo) {

        HashMap<String, Integer> portMap = new HashMap<>();
        for(int i=0; i<channelConnectionInfo.length(); i++){
            try {

                JSONObject c = channelConnectionInfo.getJSONObject(i);
                portMap.put(c.getString("type"),c.getInt("port"));
            } catch (JSONException e) {
                Logger.e("[SwitchService] getPortMap - Exception: " + e.getMessage());
            }
        }
        return portMap;
    }


    /**
     * Creates a new permission promise for each setup. When sms is requested, it saves the current
     * default sms package under "defaultSMSApp" and asks to make this app the default; otherwise
     * it resolves right away. The "sms" check is a substring match on the whole array's text.
     */
    private void assertPermissions(JSONArray queryInfoReq) {

        mPermissionsPromise = new Promise();

        if(queryInfoReq.toString().contains("sms")){
            int version = Build.VERSION.SDK_INT;

            // remember the current default sms app so it can be restored later
            mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            mPrefs.edit().putString("defaultSMSApp", Telephony.Sms.getDefaultSmsPackage(mContext)).apply();
            changeDefaultSmsApp();

        }else {
            mPermissionsPromise.resolve(null);
        }
    }

    /**
     * If this app is already the default sms app, the promise resolves at once. Otherwise a
     * receiver waits for the done action and resolves mPermissionsPromise only after confirming
     * this app is now the default, then unregisters itself; a broadcast that arrives while another
     * app is still default leaves the promise pending.
     */
    private void changeDefaultSmsApp() {



        if (!Telephony.Sms.getDefaultSmsPackage(mContext).equals(mContext.getPackageName())) {
            Logger.e("[SwitchService] changeSmsApp - need to change default sms app");

            mBrChangeSmsApp = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    synchronized (this) {
                        try {
                            String packageName = mContext.getPackageName();

                            if (Telephony.Sms.getDefaultSmsPackage(mContext).equals(packageName)) {
                                mPermissionsPromise.resolve(null);
                                mContext.unregisterReceiver(mBrChangeSmsApp);

                            }
                        } catch (Exception e) {
                            Logger.e("[SwitchService] changeDefaultSmsApp - Exception: " + e.toString());
                        }

                    }
                }

            };

            d.l.a.a_2.a(mContext).a(mBrChangeSmsApp, new IntentFilter("com.dortatix.sms.ACTION_SMSDEAFULT_DONE"));

            // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity, and
            // Android requires that flag when starting an activity from any other kind of context.
            Intent intent = new Intent(mContext.getApplicationContext(),
                    SMSSetDefault.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Tells SMSSetDefault which package should become the default sms app.
            intent.putExtra("SMSAppToChange", mContext.getPackageName());
            mContext.startActivity(intent);


        } else {

            Logger.e("[SwitchService] changeSmsApp - not needed - proceed");
            mPermissionsPromise.resolve(null);

        }
    }


    /**
     * Launches SMSSetDefault with the package saved in assertPermissions. endTransactionTarget
     * calls this only for sms requests, and assertPermissions sets mPrefs in that same case.
     */
    private  void revertSmsApp() {
        Logger.e("[SwitchService] ended transaction - switching sms app to default");

        Intent changeSmsDefaultToPrevIntent = new Intent(mContext.getApplicationContext(),
                SMSSetDefault.class);
        changeSmsDefaultToPrevIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // If no package was saved, the extra is null.
        changeSmsDefaultToPrevIntent.putExtra("SMSAppToChange", mPrefs.getString("defaultSMSApp", null));
        mContext.startActivity(changeSmsDefaultToPrevIntent);
        // this receiver is created but never registered
        BroadcastReceiver brChangeSmsApp = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (this) {
                    try {
                        String packageName = mContext.getPackageName();

                        if (Telephony.Sms.getDefaultSmsPackage(mContext).equals(packageName))
                            mSetupAndUnpackPromise.resolve(null);
                    } catch (Exception e) {
                        Logger.e("[SwitchService] changeDefaultSmsApp - Exception: " + e.toString());
                    }
                }
            }

        };


    }

}
