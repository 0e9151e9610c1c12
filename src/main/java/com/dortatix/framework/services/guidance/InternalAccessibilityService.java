/*
 * Runs a step-by-step guide over other apps' screens as an accessibility service. A local
 * broadcast starts a session: its parameters fill a queue of entries, and event delivery is
 * switched on. For each accessibility event, the current entry's on-screen node is looked up and
 * highlighted with an untouchable overlay, with a movable instruction menu beside it. Clicks on
 * the matching view, or on the Next button, move entries from the queue into performedSteps. A
 * wrong click, a timeout, Home or Recents, leaving the supported packages, or an empty queue ends
 * the session through closeCurrentGuide. That method removes every overlay, brings the host
 * activity forward and reports the result to the static callback.
 */
package com.dortatix.framework.services.guidance;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.framework.services.guidance.IPC.FinishGuideReason;
import com.dortatix.framework.services.guidance.IPC.FinishGuideSelectedAction;
import com.dortatix.framework.services.guidance.IPC.FinishGuideViewType;
import com.dortatix.frameworkhost.FrameworkHostService;

import app.res.ids.DrawableIds;
import app.res.ids.LayoutIds;
import app.res.ids.ViewIds;
import app.common.util.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The class keeps no locks; every overlay and queue change happens on the main thread, and the
 * timer task posts back to the main looper before it touches this state.
 */
public class InternalAccessibilityService extends AccessibilityService {

	/**
	 * Completion or mistake dialog overlay; it is non-null while one of those dialogs is shown and
	 * is replaced each time initFinishGuideView runs.
	 */
	public FrameLayout mFinishGuideLayout;
	/**
	 * Full-screen highlight overlay; null until the first matching node is found, and it is
	 * recreated after the Next-button path removes it.
	 */
	public FrameLayout mGuideLayout;
	/**
	 * Floating, draggable instruction menu created together with the first highlight and reused
	 * for later steps.
	 */
	public View mMenuGuideLayout;
	/**
	 * Floating Next button, present only while the current entry has a next button; its presence
	 * also decides whether it is moved along with the menu.
	 */
	public View mNextButtonLayout;
	/**
	 * Vertical offset subtracted when the highlight is placed; taken from the start intent, or
	 * measured after the first overlay layout when that value is 0.
	 */
	public int mDisplayCutoutHeight = 0;
	/**
	 * Entries the user has finished, in order; this same list object is passed to every
	 * onGuideFinished call.
	 */
	public ArrayList<Entry> performedSteps;
	/**
	 * Parameters of the current session, read from the start intent; colours, font, dialogs,
	 * timeouts and supported packages all come from here.
	 */
	public GuideSessionParams mSessionParams;
	/**
	 * Remaining steps; the head is always the current entry, and a null or empty queue means no
	 * session is active.
	 */
	public Queue<Entry> mGuideMeFlowQueue;
	/**
	 * Static, so it is shared across service instances and survives between sessions; the failure
	 * path in closeCurrentGuide sets it back to null.
	 */
	public static GuideMeCallback mGuideMeCallback;
	/**
	 * Single-thread scheduler that fires the Timeout close; it is replaced, never reused, on every
	 * restart.
	 */
	public ScheduledExecutorService guideTimer = null;
	public LocalBroadcastManager localBroadcastManager = null;
	/**
	 * Computed once from Build.MANUFACTURER when the class loads; the two accepted strings are
	 * compared ignoring case.
	 */
	public final static boolean mIsLGDevice = Build.MANUFACTURER.equalsIgnoreCase("lge") ||
											   Build.MANUFACTURER.equalsIgnoreCase("lg");
	public final static boolean mIsMotorolaDevice = Build.MANUFACTURER.equalsIgnoreCase("motorola");
	/**
	 * Vertical drag, in pixels, below which a menu touch release is not consumed as a swipe.
	 */
	public final static float MIN_SWIPE_DISTANCE = 15.f;
	/**
	 * Whether the highlight currently sits in the top part of the screen; the floating views are
	 * placed from this value and are moved only when it flips.
	 */
	public boolean mIsFocusedAreaInTop = false;
	/**
	 * Set when a wrong view is clicked; while it is true, onAccessibilityEvent ignores every event
	 * until a new session resets it.
	 */
	public boolean isMistakenlyClicked = false;
	/**
	 * True while a Next-button step is shown; during that time events are checked only for a
	 * return to the host activity.
	 */
	public boolean mShouldStopListenToEvents = false;
	/**
	 * Entry removed from the queue because its skippable text was already on screen; a later click
	 * on it is accepted without advancing the queue.
	 */
	public Entry mSkippedEntry = null;

	/**
	 * Must be called before a session ends for results to be delivered; it replaces any earlier
	 * callback for every instance.
	 */
	public static void initOnGuideFinishCallback(GuideMeCallback callback) {
		mGuideMeCallback = callback;
	}

	/**
	 * Receives the end of each session: whether it completed, the steps taken, why it stopped,
	 * which dialog was shown and which button was pressed.
	 */
	public static abstract class GuideMeCallback {
		public abstract void onGuideFinished(boolean completedGuide, ArrayList<Entry> performedSteps,
											 FinishGuideReason reason, FinishGuideViewType viewType,
											 FinishGuideSelectedAction actionPerformed);

		public abstract void restartCurrentGuide();
	}

	/**
	 * Starts a session when an intent with extras arrives on the local start-session action
	 * registered in onServiceConnected.
	 */
	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundleExtras = intent.getExtras();
			if (bundleExtras != null){
				// Event delivery is turned on first, so events that arrive while the session is
				// being built are dropped by the hasActiveSession check rather than missed later.
				startListenToEvents();
				isMistakenlyClicked = false;
				mSessionParams = intent.getParcelableExtra("sessionParams");
				if (hasActiveSession()){
					// Any running session is dropped, and its timer stopped, without a callback.
					deleteSession();
				}
				try {
					if (performedSteps != null){
						// clear() also empties the list handed earlier to onGuideFinished, so a
						// callback that kept that reference sees it emptied.
						performedSteps.clear();
					}
					performedSteps = new ArrayList<>();
				} catch (Exception e){
					Logger.error("[InternalAccessibilityService] (onReceive) - failed to init performedSteps array " + e);
				}
				try {
					// Copies the guide session into a fresh queue, so polling it never changes the
					// list held by the parameters; if sessionParams is missing, this throws and is
					// only logged.
					mGuideMeFlowQueue = new LinkedList<>(mSessionParams.getGuideSession());
				} catch (Exception e){
					Logger.error("[InternalAccessibilityService] (onReceive) - Exception: " + e);
				}
				try {
					IntentFilter filter2 = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					// Registered per session so that Home or Recents presses end the guide;
					// cleanUp unregisters it.
					registerReceiver(homeRecentAppsReceiver, filter2);
				} catch (Exception e){
					Logger.error("[InternalAccessibilityService] (onReceive) Failed to register receiver2 " + e);
				}
				// 0 makes initTransparentView measure the offset itself after its first layout.
				mDisplayCutoutHeight = intent.getIntExtra("displayCutoutHeight", 0);
			}
		}
	};

	/**
	 * ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when Home or Recents is pressed; the guide closes
	 * as not completed, because the mistaken-click argument is true.
	 */
	public BroadcastReceiver homeRecentAppsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equalsIgnoreCase(action)) {
				closeCurrentGuide(false, false, true,
						FinishGuideReason.HomeOrRecentAppsPressed, FinishGuideViewType.None, null);
			}
		}
	};

	/**
	 * Processes each event in a fixed order: click matching, then the Next-button pause, then node
	 * lookup and highlighting, then timer restart.
	 */
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		// do nothing if no session is active / aborting...
		if (!hasActiveSession() || isMistakenlyClicked) return;

		// Stays "error" when the event has no package, which then counts as outside the guide
		// unless that string is a supported package.
		String currentWindowPackageName = "error";
		try {
			currentWindowPackageName = event.getPackageName().toString();
		} catch (Exception e){}

		// Clicks are matched only on steps without a Next button; on those steps, progress comes
		// from the button's own listener.
		if ((event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) &&
				(!FlowQueueUtils.getCurrentHasNextButton(mGuideMeFlowQueue))) {
			// A true result means the session was closed or the mistake dialog was shown, so
			// nothing else may run for this event.
			if (handleUserClickEvent(event.getText(), event.getContentDescription(), currentWindowPackageName, mSkippedEntry)) {
				return;
			}
		}

		if (mShouldStopListenToEvents) {
			// While paused on a Next-button step, only a window event from the host activity's
			// class ends the guide, with reason BackButton.
			if (isUserReturnedToApp(event)) {
				closeCurrentGuide(false, false, false,
						FinishGuideReason.BackButton, FinishGuideViewType.None, null);
			}
			return;
		}

		try {
			// isNodeExists also draws or moves the highlight when it finds the node, and it may
			// poll a skippable entry and then return false.
			if (!isNodeExists(FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue),
					FlowQueueUtils.getCurrentEntryType(mGuideMeFlowQueue))) {
				// A missing node first uses up the entry's scroll budget: with 3 attempts, up to
				// three successful forward scrolls are tried before the guide can close or the
				// highlight is hidden.
				if ((FlowQueueUtils.getCurrentScrollAttempts(mGuideMeFlowQueue) > 0) &&
						(scrollView(event.getSource()))) {
					mGuideMeFlowQueue.element().setScrollAttempts(mGuideMeFlowQueue.element().getScrollAttempts() - 1);
				} else {
					FinishGuideReason reason;
					if (isUserOutsideOfGuide(currentWindowPackageName)) {
						reason = FinishGuideReason.OtherAppInterrupt;
					} else if (isUserReturnedToApp(event)) {
						reason = FinishGuideReason.BackButton;
					} else {
						// The user is still in a supported app but not on the expected node, for
						// example during a transition, so the highlight is hidden and the session
						// is kept.
						GuideViewsUtils.hideFocusedArea(mGuideLayout);
						return;
					}
					closeCurrentGuide(false, false, false,
							reason, FinishGuideViewType.None, null);
				}
			} else {
				try {
					// Finding the node resets the scroll budget, so a later disappearance starts
					// counting from zero again.
					mGuideMeFlowQueue.element().setScrollAttempts(0);
					mGuideMeFlowQueue.element().setState(Entry.EntryState.FOUND);
				} catch (Exception e){
					Logger.error("[InternalAccessibilityService] (onAccessibilityEvent) failed to access entry" + e);
				}
				// Each event that finds the node restarts the step timeout; with a timeout of
				// 30000, the Timeout close fires 30 s after the last such event.
				if (guideTimer != null && guideTimer.isShutdown()) {
					guideTimer = startSessionTimer(guideTimer, mSessionParams.getStepTimeout());
				} else {
					// A timeout of -1 means no timer, so the existing (null) timer is left alone.
					if (mSessionParams.getStepTimeout() == -1) {
						return;
					}
					guideTimer = closeSessionTimer(guideTimer);
					if (hasActiveSession()) guideTimer = startSessionTimer(guideTimer, mSessionParams.getStepTimeout());
					else return;
				}
			}
		} catch (Exception e){
			Logger.error("[InternalAccessibilityService] (onAccessibilityEvent) Exception: " + e);
		}
	}

	/**
	 * The system interrupting feedback tears down the whole session without notifying the
	 * callback.
	 */
	@Override
	public void onInterrupt() {
		Logger.warn("[InternalAccessibilityService] (onInterrupt) Service interrupted");
		cleanUp();
	}

	/**
	 * Tears down overlays and receivers; no callback is sent.
	 */
	@Override
	public void onDestroy() {
		Logger.info("[InternalAccessibilityService] (onDestroy) Service destroyed");
		super.onDestroy();
		cleanUp();
	}

	/**
	 * Registers only the start-session receiver; event types are enabled later by
	 * startListenToEvents, once a session arrives.
	 */
	@Override
	public void onServiceConnected() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		try {
			broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("action.accessibility.service.startSession"));
		} catch (Exception e){
			Logger.error("[InternalAccessibilityService] (onServiceConnected) Failed to register receiver " + e);
		}
	}

	/**
	 * Relaunches the host activity's class from the service context; SINGLE_TOP with CLEAR_TOP
	 * reuses an existing instance and clears the activities above it.
	 */
	private void bringAppToFront(){
		// FrameworkHostService.hostActivity must be set; if it is null, this throws, and
		// closeCurrentGuide's catch path runs instead.
		Intent intent = new Intent(getApplicationContext(), FrameworkHostService.hostActivity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; the intent is
		// fully built here and needs no later changes.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			Logger.error("[InternalAccessibilityService] (bringAppToFront) failed to bring app to front Exception: " + e);
		}
	}

	/**
	 * Always returns null, so callers assign the result back to guideTimer to drop the stopped
	 * executor.
	 */
	private ScheduledExecutorService closeSessionTimer(ScheduledExecutorService mTimer){
		if (mTimer != null){
			mTimer.shutdownNow();
			mTimer = null;
		}
		return mTimer;
	}

	/**
	 * Returns a new executor whose only job is to post a Timeout close to the main thread after
	 * duration milliseconds; the passed-in executor is stopped first.
	 */
	private ScheduledExecutorService startSessionTimer(ScheduledExecutorService mTimer, int duration){
		// a duration of -1 disables the step timer
		if (duration == -1){
			return null;
		}

		if (mTimer != null){
			mTimer.shutdownNow();
		}

		mTimer = Executors.newSingleThreadScheduledExecutor();
		mTimer.schedule(new Runnable() {
			@Override
			public void run() {
				// Posted to the main looper because closeCurrentGuide removes windows and changes
				// shared fields, which must not happen on the scheduler thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						closeCurrentGuide(false, true, false,
								FinishGuideReason.Timeout, FinishGuideViewType.None, null);
					}
				});
			}
		}, duration, TimeUnit.MILLISECONDS);

		return mTimer;
	}

	/**
	 * Turns a click into a text and checks it against the current entry. It returns true only when
	 * the event is fully handled (session closed or mistake dialog shown); false lets
	 * onAccessibilityEvent go on with the node lookup.
	 */
	private boolean handleUserClickEvent(List<CharSequence> viewTextCharSequence, CharSequence contentDescription,
										 String currentWindowPackageName, Entry skippedEntry){
		boolean isSkippedEntryClicked = false;
		String textContent = null;
		Entry.EntryType currentEntryType = FlowQueueUtils.getCurrentEntryType(mGuideMeFlowQueue);

		//check if it is in guided app
		if (getPackageName().equalsIgnoreCase(currentWindowPackageName)) {
			return false;
		} else if (!(mSessionParams.getSupportedPackageNames(this).contains(currentWindowPackageName))){
			Logger.error("[InternalAccessibilityService] (handleUserClickEvent) Detected click outside to settings app, " +
					"Destroying session, " + currentWindowPackageName);
			closeCurrentGuide(false, false, false,
					FinishGuideReason.OtherAppInterrupt, FinishGuideViewType.None, null);
			return true;
		} else if ((skippedEntry != null) && (Entry.EntryType.SkippableSwitch.equals(skippedEntry.getType())) &&
					(contentDescription != null)) {
			textContent = contentDescription.toString();
			isSkippedEntryClicked = true;
		} else if ((Entry.EntryType.LGSkippableSwitch.equals(currentEntryType) || Entry.EntryType.SkippableSwitch.equals(currentEntryType)
				) && ((viewTextCharSequence != null) && (viewTextCharSequence.size() > 0))
				) {
			boolean isViewTextContainsON = false;
			// If any text is "on" or "off", the entry's own name is used so the toggle text still
			// matches; for example, ["Bluetooth", "Off"] yields the current entry name, while
			// ["Bluetooth"] yields "Bluetooth".
			for (CharSequence charSeq : viewTextCharSequence) {
				if (charSeq.toString().equalsIgnoreCase("on") ||
						(charSeq.toString().equalsIgnoreCase("off"))
				) {
					isViewTextContainsON = true;
					break;
				}
			}
			if (!isViewTextContainsON) {
				textContent = viewTextCharSequence.get(0).toString();
			} else {
				textContent = FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue);
			}
		} else if ((Entry.EntryType.TextView.equals(currentEntryType) ||
				Entry.EntryType.Button.equals(currentEntryType)) && ((viewTextCharSequence != null)
				&& (viewTextCharSequence.size() > 0))
		) {
			textContent = viewTextCharSequence.get(0).toString();
		} else if ((Entry.EntryType.Switch.equals(currentEntryType) || Entry.EntryType.SeekBar.equals(currentEntryType)
				) && (contentDescription != null)
		) {
			textContent = contentDescription.toString();
		} else if (Entry.EntryType.ListView.equals(currentEntryType) || Entry.EntryType.FullScreen.equals(currentEntryType)) {
			textContent = FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue);
		} else if ((Entry.EntryType.OrderedSwitch.equals(currentEntryType) || Entry.EntryType.TextViewAndSwitch.equals(currentEntryType) ||
				Entry.EntryType.LGSwitch.equals(currentEntryType) || (mIsMotorolaDevice && Entry.EntryType.Switch.equals(currentEntryType))
				) && ((viewTextCharSequence != null) && (viewTextCharSequence.size() > 0))
		) {
			// Unlike the skippable case, only the first text element is checked for "on" or "off"
			// here.
			boolean isViewTextContainsON = (viewTextCharSequence.get(0).toString().equalsIgnoreCase("on") ||
					(viewTextCharSequence.get(0).toString().equalsIgnoreCase("off")));
			if (!isViewTextContainsON) {
				textContent = viewTextCharSequence.get(0).toString();
			} else {
				textContent = FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue);
			}
		} else if (Entry.EntryType.ImageButton.equals(currentEntryType) && ((viewTextCharSequence != null)
				&& (viewTextCharSequence.size() > 0))) {
			textContent = viewTextCharSequence.get(0).toString();
		}

		try {
			// A null textContent, when no branch applied, also counts as a wrong click and shows
			// the mistake dialog.
			if ((textContent != null) && (FlowQueueUtils.isTextMatchesCurrentEntry(mGuideMeFlowQueue, textContent) ||
				(isSkippedEntryClicked && skippedEntry.getName().equalsIgnoreCase(textContent)))) {
				GuideViewsUtils.hideFocusedArea(mGuideLayout);
				if (!isSkippedEntryClicked) {
					// Advances the guide: the head moves to performedSteps, and the next entry
					// becomes current for the following event.
					performedSteps.add(mGuideMeFlowQueue.poll());
				} else {
					mSkippedEntry = null;
				}
				// An entry named "finishGuide" or an empty queue shows the completion dialog,
				// which also restarts the step timer.
				if ((FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue).equalsIgnoreCase("finishGuide")) ||
						(mGuideMeFlowQueue.size() == 0)) {
					mFinishGuideLayout = initFinishGuideView(mSessionParams.getGuideCompletedDialogParams());
				}
			} else {
				// Wrong click: the mistake dialog replaces any shown dialog, and
				// isMistakenlyClicked blocks all later events until a button on it is used.
				mFinishGuideLayout = initFinishGuideView(mSessionParams.getOopsDialogParams());
				isMistakenlyClicked = true;
				return true;
			}
		} catch (Exception e){
			Logger.error("[InternalAccessibilityService] (handleUserClickEvent) Exception : " + e);
		}
		return false;
	}

	/**
	 * True when the package is neither one of the supported packages nor this app's own package.
	 */
	private boolean isUserOutsideOfGuide(String currentWindowPackageName){
		return !((mSessionParams.getSupportedPackageNames(this).contains(currentWindowPackageName)) ||
				getPackageName().equalsIgnoreCase(currentWindowPackageName));
	}

	/**
	 * Compares the event's class name, ignoring case, with the host activity's class name; an
	 * event without a class name never matches.
	 */
	private boolean isUserReturnedToApp(AccessibilityEvent event){
		String activityClassname = FrameworkHostService.hostActivity.getClass().getName();
		return (activityClassname.equalsIgnoreCase((event.getClassName() != null ? event.getClassName().toString() : null)));
	}

	/**
	 * The reported completed flag is true only when the guide completed, did not time out and had
	 * no mistaken click; for example, the timer's call (false, true, false) reports false.
	 */
	private void closeCurrentGuide(boolean isGuideCompleted, boolean isTimedOut, boolean isMistakenlyClicked, FinishGuideReason reason,
								   FinishGuideViewType viewType, FinishGuideSelectedAction actionPerformed){
		try {
			// cleanUp runs before the callback, so the overlays are already removed and the queue
			// is null when onGuideFinished is called.
			cleanUp();
			guideTimer = closeSessionTimer(guideTimer);
			bringAppToFront();
			if (mGuideMeCallback != null) {
				mGuideMeCallback.onGuideFinished(
						isGuideCompleted && !isTimedOut && !isMistakenlyClicked, performedSteps, reason, viewType, actionPerformed);
			}
			stopListenToEvents();
		} catch (Exception e) {
			Logger.error("[InternalAccessibilityService] (closeCurrentGuide) Exception " + e);
			// Fallback after any failure: drop the queue and timer, report as not completed, and
			// clear the static callback so that no further reports go to it.
			deleteSession();
			if (mGuideMeCallback != null) {
				mGuideMeCallback.onGuideFinished(false, performedSteps, reason, viewType, actionPerformed);
				mGuideMeCallback = null;
			}
		}
	}

	/**
	 * Moves the existing highlight to new node bounds without recreating the window. The last
	 * argument comes from isEdgeNode in isNodeExists, so both ImageButton and FullScreen entries
	 * skip the top offset.
	 */
	private void configureTransparentView(FrameLayout mLayout, Rect bounds, boolean requireMatchParent,
										  Entry.EntryType entryType, boolean isFullScreen){

		if (mLayout != null) {
			try {
				int screenWidth = GuideViewsUtils.getScreenWidth(this);
				int heightBound = bounds.top;
				int heightSize = bounds.height();
				// LGSwitch and LGSkippableSwitch highlights are widened by 1.8, so a 100 px wide
				// node gives 180.
				int widthSize = (entryType.equals(Entry.EntryType.LGSwitch) || entryType.equals(Entry.EntryType.LGSkippableSwitch))
								? (int) (bounds.width() * 1.8)
								: bounds.width();
				LinearLayout mainLayout = mLayout.findViewById(ViewIds.MainCenterLayout);
				boolean isRectPositionInRight = GuideViewsUtils.isRectPositionInRight(InternalAccessibilityService.this, bounds);
				GuideViewsUtils.setFocusedAreaPositionInLayout(mainLayout, isRectPositionInRight);
				RelativeLayout topLayout = mLayout.findViewById(ViewIds.topLayout);
				topLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(WindowManager.LayoutParams.MATCH_PARENT,
						isFullScreen ? heightBound : heightBound - mDisplayCutoutHeight - 10));
				RelativeLayout focusedAreaLayout = mLayout.findViewById(ViewIds.focusedAreaLayout);
				focusedAreaLayout.setVisibility(View.VISIBLE);
				focusedAreaLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(
						requireMatchParent ? WindowManager.LayoutParams.MATCH_PARENT : (widthSize + 30), heightSize + 30));
				RelativeLayout centerLayout = mLayout.findViewById(ViewIds.centerLayout);
				centerLayout.setVisibility(View.VISIBLE);
				centerLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(
						requireMatchParent ? 0  : (screenWidth - (widthSize + 30)), heightSize + 30));
				GuideViewsUtils.updateMenuInstructions(mMenuGuideLayout,
						FlowQueueUtils.getCurrentInstructions(mGuideMeFlowQueue));
				// The menu and Next button are moved only when the highlight crosses between the
				// top and bottom parts of the screen, not on every step.
				if ((GuideViewsUtils.isFocusedAreaInTop(this, heightSize, heightBound)) && !mIsFocusedAreaInTop) {
					mIsFocusedAreaInTop = true;
					GuideViewsUtils.reorderViewToFront(this, mMenuGuideLayout,
							GuideViewsUtils.getFloatingViewLayoutParams(this, 0, mIsFocusedAreaInTop));
					if (mNextButtonLayout != null) {
						GuideViewsUtils.reorderViewToFront(this, mNextButtonLayout,
								GuideViewsUtils.getFloatingViewLayoutParams(this, mNextButtonLayout.getHeight(), mIsFocusedAreaInTop));
					}
				} else if (!(GuideViewsUtils.isFocusedAreaInTop(this, heightSize, heightBound)) && mIsFocusedAreaInTop) {
					mIsFocusedAreaInTop = false;
					GuideViewsUtils.reorderViewToFront(this, mMenuGuideLayout,
							GuideViewsUtils.getFloatingViewLayoutParams(this, 0, mIsFocusedAreaInTop));
					if (mNextButtonLayout != null) {
						GuideViewsUtils.reorderViewToFront(this, mNextButtonLayout,
								GuideViewsUtils.getFloatingViewLayoutParams(this, mNextButtonLayout.getHeight(), mIsFocusedAreaInTop));
					}
				}
			} catch (Exception e){
				Logger.error("[InternalAccessibilityService] (configureTransparentView) Exception: " + e);
			}
		}
	}

	/**
	 * Creates and adds the first highlight overlay. FLAG_NOT_TOUCHABLE lets every touch pass
	 * through to the guided app, and TYPE_ACCESSIBILITY_OVERLAY is the window type an
	 * accessibility service may add without an overlay permission.
	 */
	private FrameLayout initTransparentView(final Rect bounds, final boolean requireMatchParent){
		int screenWidth = GuideViewsUtils.getScreenWidth(this);
		final FrameLayout mLayout = new FrameLayout(this);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
		lp.format = PixelFormat.TRANSLUCENT;
		lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.TOP;
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(LayoutIds.activity_guide_me, mLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (wm != null) {
			int heightBound = bounds.top;
			int heightSize = bounds.height();
			int widthSize = bounds.width();
			final RelativeLayout topLayout = mLayout.findViewById(ViewIds.topLayout);
			topLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(
					WindowManager.LayoutParams.MATCH_PARENT,
					heightBound - mDisplayCutoutHeight - 10));
			RelativeLayout focusedAreaLayout = mLayout.findViewById(ViewIds.focusedAreaLayout);
			focusedAreaLayout.setVisibility(View.VISIBLE);
			focusedAreaLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(
					requireMatchParent ? WindowManager.LayoutParams.MATCH_PARENT : (widthSize + 30), heightSize + 30));
			RelativeLayout centralLayout = mLayout.findViewById(ViewIds.centerLayout);
			centralLayout.setVisibility(View.VISIBLE);
			centralLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(
					requireMatchParent  ? 0  : (screenWidth - (widthSize + 30)), heightSize + 30));
			ImageView imageView = mLayout.findViewById(ViewIds.focusedAreaImageView);
			try {
				Drawable drawable = imageView.getBackground();
				// The border colour comes from a colour string in the session; a parse failure
				// keeps the drawable's own tint and is only logged.
				int color = Color.parseColor(mSessionParams.getFocusedAreaBorderColor());
				drawable.setTint(color);
			} catch (Exception e){
				Logger.error("[InternalAccessibilityService] (initTransparentView) failed to set focusedArea color " + e);
			}
			// Must be set before the menu is created in isNodeExists, because addGuideMeMenu
			// places itself using this flag.
			mIsFocusedAreaInTop = GuideViewsUtils.isFocusedAreaInTop(this, heightSize, heightBound);
			wm.addView(mLayout, lp);
			// Measured only once: later overlays reuse the stored value, since it stops being 0.
			if (mDisplayCutoutHeight == 0) {
				final ViewTreeObserver viewTreeObserver = mLayout.getViewTreeObserver();
				if (viewTreeObserver.isAlive()) {
					final Context context = this;
					viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							// With a 2340 px screen and a 2260 px laid-out overlay, the offset
							// becomes 80, and the top spacer is recomputed with it.
							mDisplayCutoutHeight = GuideViewsUtils.getScreenHeight(context) - mLayout.getHeight();
							topLayout.setLayoutParams(GuideViewsUtils.getLayoutParamsForSize(
									WindowManager.LayoutParams.MATCH_PARENT,
									heightBound - mDisplayCutoutHeight - 10));
						}
					});
				}
			}
		}
		return mLayout;
	}

	/**
	 * Shows the completion or mistake dialog selected by params.getId(). Each call removes the
	 * previous dialog and restarts the step timer, so a dialog left untouched still ends in a
	 * Timeout close.
	 */
	private FrameLayout initFinishGuideView(final GuideDialogParams params){
		if (mFinishGuideLayout != null && mFinishGuideLayout.isAttachedToWindow()) {
			mFinishGuideLayout = (FrameLayout) GuideViewsUtils.eliminateView(this, mFinishGuideLayout);
		}
		// Single-element arrays give the click listeners writable holders, since anonymous classes
		// can only capture effectively final locals.
		final FinishGuideViewType[] guideType = new FinishGuideViewType[1];
		final FinishGuideSelectedAction[] clickAction = new FinishGuideSelectedAction[1];
		guideTimer = startSessionTimer(guideTimer, mSessionParams.getStepTimeout());
		final FrameLayout mLayout = new FrameLayout(this);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
		lp.format = PixelFormat.TRANSLUCENT;
		// Unlike the highlight, this window is touchable so its buttons can be pressed;
		// NOT_TOUCH_MODAL sends touches outside it to the windows below.
		lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
				| WindowManager.LayoutParams.FLAG_FULLSCREEN;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.TOP;
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(LayoutIds.alert_dialog_guideme, mLayout);
		Drawable drawable = ContextCompat.getDrawable(this, DrawableIds.guideme_menu_rounded_badge);
		if (drawable != null) {
			drawable = DrawableCompat.wrap(drawable);
			int color = Color.parseColor(params.getBackgroundColor());
			int version = Build.VERSION.SDK_INT;
			drawable.setTint(color);
		}

		WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (mWindowManager != null) {
			Typeface typeface = null;
			try {
				// The font path is resolved against this app's assets; on failure, the typeface
				// stays null and is passed on as null.
				typeface = Typeface.createFromAsset(getAssets(), mSessionParams.getFontPath());
			}catch (Exception e){
				Logger.error("[InternalAccessibilityService] (initFinishGuideView) failed to get font " + e);
			}
			TextView headerView = mLayout.findViewById(ViewIds.alert_header_guideme);
			GuideViewsUtils.setViewParams(
					headerView, params.getHeaderText(), params.getHeaderTextSize(),
					params.getHeaderTextColor(), null, typeface);
			TextView instructionsView = mLayout.findViewById(ViewIds.alert_instructions_guideme);
			GuideViewsUtils.setViewParams(
					instructionsView, params.getInstructionsText(), params.getInstructionsTextSize(),
					params.getInstructionsTextColor(), null, typeface);
			Button button_1 = mLayout.findViewById(ViewIds.alert_button_1_guideme);
			GuideViewsUtils.setViewParams(
					button_1, params.getButton1Text(), params.getButton1TextSize(),
					params.getButton1TextColor(), params.getButton1BackgroundColor(), typeface);
			button_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Button 1 returns to the app after completion and restarts the guide after a
					// mistake; a dialog id matching neither does nothing.
					if (params.getId() == FinishGuideViewType.GuideCompleted.ordinal()) {
						guideType[0] = FinishGuideViewType.GuideCompleted;
						clickAction[0] = FinishGuideSelectedAction.ReturnToApp;
					}else if (params.getId() == FinishGuideViewType.Oops.ordinal()) {
						guideType[0] = FinishGuideViewType.Oops;
						clickAction[0] = FinishGuideSelectedAction.RestartGuide;
					} else {
						return;
					}
					performButtonClickAction(clickAction[0], guideType[0]);
				}
			});
			Button button_2 = mLayout.findViewById(ViewIds.alert_button_2_guideme);
			GuideViewsUtils.setViewParams(
					button_2, params.getButton2Text(), params.getButton2TextSize(),
					params.getButton2TextColor(), params.getButton2BackgroundColor(), typeface);
			button_2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Button 2 exits in place after completion and returns to the app after a
					// mistake.
					if (params.getId() == FinishGuideViewType.GuideCompleted.ordinal()) {
						guideType[0] = FinishGuideViewType.GuideCompleted;
						clickAction[0] = FinishGuideSelectedAction.ExitHere;
					}else if (params.getId() == FinishGuideViewType.Oops.ordinal()) {
						guideType[0] = FinishGuideViewType.Oops;
						clickAction[0] = FinishGuideSelectedAction.ReturnToApp;
					} else {
						return;
					}
					performButtonClickAction(clickAction[0], guideType[0]);
				}
			});
			mWindowManager.addView(mLayout, lp);
			// Added after the dialog, the menu and Next button are handed to reorderViewToFront so
			// they are re-placed with the current top flag.
			if (mSessionParams.shouldShowInstructionsBoxOnGuideDone()) {
				GuideViewsUtils.reorderViewToFront(this, mMenuGuideLayout,
						GuideViewsUtils.getFloatingViewLayoutParams(this, 0, mIsFocusedAreaInTop));
			}
			if (mNextButtonLayout != null) {
				GuideViewsUtils.reorderViewToFront(this, mNextButtonLayout,
						GuideViewsUtils.getFloatingViewLayoutParams(this, mNextButtonLayout.getHeight(), mIsFocusedAreaInTop));
			}
		}
		return mLayout;
	}

	/**
	 * Handles a dialog button. ExitHere reports completion directly and tears down without
	 * bringing the host forward; the other two actions go through closeCurrentGuide, which does
	 * bring it forward.
	 */
	private void performButtonClickAction(FinishGuideSelectedAction clickAction, FinishGuideViewType guideType) {
		switch (clickAction) {
			case ExitHere:
				if (mGuideMeCallback != null) {
					mGuideMeCallback.onGuideFinished(
							true, performedSteps, FinishGuideReason.GuideCompleted, guideType, FinishGuideSelectedAction.ExitHere);
				}
				cleanUp();
				break;
			case RestartGuide:
				// closeCurrentGuide already reports a non-completed MistakenlyClicked end;
				// restartCurrentGuide is called after it, so the restart sees a finished session.
				closeCurrentGuide(false, false, true,
						FinishGuideReason.MistakenlyClicked, guideType, FinishGuideSelectedAction.RestartGuide);
				if (mGuideMeCallback != null) {
					mGuideMeCallback.restartCurrentGuide();
				}
				break;
			case ReturnToApp:
				// The same button means success after the completion dialog and failure after the
				// mistake dialog; isMistakenlyClicked tells the two apart.
				boolean isGuideCompleted = !isMistakenlyClicked;
				closeCurrentGuide(
						isGuideCompleted/*isGuideCompleted*/, false/*isTimedOut*/, isMistakenlyClicked/*isMistakenlyClicked*/,
						isGuideCompleted ? FinishGuideReason.GuideCompleted : FinishGuideReason.MistakenlyClicked, guideType,
						FinishGuideSelectedAction.ReturnToApp);
				break;
		}
	}

	/**
	 * Adds the floating instruction menu and wires its close button and vertical drag. Once the
	 * session queue is null, any touch or close removes it instead.
	 */
	private View addGuideMeMenu(final Context context, GuideMenuParams params){
		LayoutInflater inflater = LayoutInflater.from(context);
		@SuppressLint("InflateParams") final View mFloatingView = inflater.inflate(LayoutIds.expandable_menu_guide_me, null);
		// These params are captured by the touch listener and changed on each drag, so the
		// window's position lives in this object.
		WindowManager.LayoutParams layoutParams = GuideViewsUtils.getFloatingViewLayoutParams(this, 0, mIsFocusedAreaInTop);
		WindowManager mWindowManager = null;

		try {
			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			if (mWindowManager != null) {
				mWindowManager.addView(mFloatingView, layoutParams);
			}
		} catch (Exception e){
			Logger.error("[InternalAccessibilityService] (addGuideMeMenu) failed to add floating view " + e);
		}

		final WindowManager finalMWindowManager = mWindowManager;
		final View collapsedView = mFloatingView.findViewById(ViewIds.guideme_menu_collapse_view);
		final View expandedView = mFloatingView.findViewById(ViewIds.guideme_menu_expanded_container);
		Typeface typeface = null;
		try {
			typeface = Typeface.createFromAsset(getAssets(), mSessionParams.getFontPath());
		} catch (Exception e){
			Logger.error("[InternalAccessibilityService] (addGuideMeMenu) failed to get font " + e);
		}

		TextView exitButton = mFloatingView.findViewById(ViewIds.guideme_menu_exit_guide_button);
		GuideViewsUtils.setViewParams(
				exitButton, params.getExitMenuButtonText(), params.getExitMenuButtonTextSize(),
				params.getExitMenuButtonColor(), null, typeface);
		TextView instructionsText = mFloatingView.findViewById(ViewIds.guideme_menu_collapsed_instructions);
		GuideViewsUtils.setViewParams(
				instructionsText, FlowQueueUtils.getCurrentInstructions(mGuideMeFlowQueue), params.getInstructionsMenuTextSize(),
				params.getInstructionsMenuColor(), null, typeface);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeCurrentGuide(false, false, false,
						FinishGuideReason.MenuExitButton, FinishGuideViewType.None, null);
			}
		});

		RelativeLayout closeBtnRelativeLayout = mFloatingView.findViewById(ViewIds.guideme_menu_close_btn_relative_layout);
		closeBtnRelativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGuideMeFlowQueue == null) {
					View attributedView = mFloatingView.findViewById(ViewIds.frame_layout_guideme);
					GuideViewsUtils.eliminateView(getApplicationContext(), attributedView);
				} else {
					// During a session, the close button only collapses the menu; tapping the
					// collapsed view expands it again.
					collapsedView.setVisibility(View.VISIBLE);
					expandedView.setVisibility(View.GONE);
				}
			}
		});
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			private int initialY;
			private float initialTouchY;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (mGuideMeFlowQueue == null) {
					View attributedView = mFloatingView.findViewById(ViewIds.frame_layout_guideme);
					GuideViewsUtils.eliminateView(getApplicationContext(), attributedView);
					return false;
				}
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						try {
							// The press records the window's y and the finger's raw y; later moves
							// are applied relative to both.
							initialY = ((WindowManager.LayoutParams) mFloatingView.getLayoutParams()).y;
							initialTouchY = event.getRawY();
						} catch (Exception e) {
							Logger.error("[InternalAccessibilityService] (onTouch) Exception: " + e);
						}
						return true;
					case MotionEvent.ACTION_UP:
						// A release less than 10 px below the press counts as a tap and expands a
						// collapsed menu.
						int movePercentage = (int) (event.getRawY() - initialTouchY);
						if (movePercentage < 10) {
							if ((mFloatingView == null) || (collapsedView.getVisibility() == View.VISIBLE)) {
								collapsedView.setVisibility(View.GONE);
								expandedView.setVisibility(View.VISIBLE);

							}
						}

						// The release is consumed only when the finger moved at least 15 px in
						// either direction, so short taps also reach click listeners.
						if (!(Math.abs(event.getRawY() - initialTouchY) < MIN_SWIPE_DISTANCE)) {
							return true;
						}
						return false;
					case MotionEvent.ACTION_MOVE:
						// With window y 300, press at 1000 and the finger now at 1150, the menu
						// moves to y 450.
						layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);
						if (finalMWindowManager != null) {
							finalMWindowManager.updateViewLayout(mFloatingView, layoutParams);
						}
						return true;
				}
				return false;
			}
		};
		collapsedView.setOnTouchListener(onTouchListener);
		expandedView.setOnTouchListener(onTouchListener);
		return mFloatingView;
	}

	/**
	 * Adds the floating Next button used by entries with a next button. Each press moves the
	 * current entry into performedSteps.
	 */
	private View addNextButtonView(final Context context){
		LayoutInflater inflater = LayoutInflater.from(context);
		@SuppressLint("InflateParams") final View mFloatingView = inflater.inflate(LayoutIds.guideme_next_button_layout, null);
		try {
			final Button nextButton = (Button) mFloatingView.findViewById(ViewIds.nextButton);
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if (FlowQueueUtils.getCurrentHasNextButton(mGuideMeFlowQueue) == true) {
							performedSteps.add(mGuideMeFlowQueue.poll());
							// When the new head needs no Next button, the menu expands, the button
							// removes itself, and click and event handling resume.
							if (FlowQueueUtils.getCurrentHasNextButton(mGuideMeFlowQueue) == false) {
								GuideViewsUtils.expandCollapseMenu(mMenuGuideLayout, true);
								nextButton.setVisibility(View.GONE);
								mNextButtonLayout = GuideViewsUtils.eliminateView(context, mNextButtonLayout);
								mShouldStopListenToEvents = false;
							}
							if ((FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue).equalsIgnoreCase("finishGuide")) ||
									(mGuideMeFlowQueue.size() == 0)) {
								mFinishGuideLayout = initFinishGuideView(mSessionParams.getGuideCompletedDialogParams());
							} else {
								// Called only for its side effect of drawing the highlight for the
								// new entry at once, without waiting for the next event.
								isNodeExists(FlowQueueUtils.getCurrentEntryName(mGuideMeFlowQueue),
										FlowQueueUtils.getCurrentEntryType(mGuideMeFlowQueue));
							}
						}
						if (mGuideMeFlowQueue == null) {
							GuideViewsUtils.eliminateView(getApplicationContext(), v);
						}
					} catch (Exception e) {
						Logger.error("[InternalAccessibilityService] (addGuideMeMenu) (onClick) Exception: " + e);
					}
				}
			});
			// The button has not been laid out yet, so getHeight() is usually 0 and the 200 px
			// fallback is used for placement.
			int height = nextButton.getHeight() > 0 ? nextButton.getHeight() : 200;
			WindowManager.LayoutParams llp = GuideViewsUtils.getFloatingViewLayoutParams(this, height, mIsFocusedAreaInTop);
			WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			if (mWindowManager != null) {
				mWindowManager.addView(mFloatingView, llp);
			}
		} catch (Exception e){
			Logger.error("[InternalAccessibilityService] (addGuideMeMenu) failed to add floating view " + e);
		}
		return mFloatingView;
	}

	/**
	 * Switches on event delivery for a session; stopListenToEvents clears it again, so the service
	 * receives nothing between sessions.
	 */
	private void startListenToEvents(){
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		// Window state and content changes catch screen transitions, and clicks feed
		// handleUserClickEvent.
		info.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED |
				AccessibilityEvent.TYPE_VIEW_LONG_CLICKED |
				AccessibilityEvent.TYPE_VIEW_SELECTED |
				AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED |
				AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;

		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
		// devices with less memory get throttled event delivery
		info.notificationTimeout = getDeviceTotalRAM() < 3.5F * 1024 * 1024 * 1000 ? 100 : 0;
		// Including views not marked important and reporting view ids lets isNodeExists search by
		// text and by resource id.
		info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
				| AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
				| AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;

		setServiceInfo(info);
	}

	private void stopListenToEvents(){
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.feedbackType = 0;
		info.eventTypes = 0;
		info.flags = 0;
		info.notificationTimeout = 0;
		setServiceInfo(info);
	}

	/**
	 * Both onAccessibilityEvent and the start receiver treat an empty queue the same as having no
	 * session.
	 */
	private boolean hasActiveSession(){
		return (mGuideMeFlowQueue != null) && (mGuideMeFlowQueue.size() > 0);
	}

	/**
	 * Stops the timer even when no queue exists, so it is safe to call repeatedly.
	 */
	private void deleteSession(){
		if (mGuideMeFlowQueue != null) {
			mGuideMeFlowQueue.clear();
			mGuideMeFlowQueue = null;
		}
		guideTimer = closeSessionTimer(guideTimer);
	}

	/**
	 * Full teardown shared by interrupts, destroy, exit and close: queue, timer, events, all four
	 * overlays and both receivers. Each overlay field takes eliminateView's return value.
	 */
	private void cleanUp() {
		deleteSession();
		stopListenToEvents();
		mFinishGuideLayout = (FrameLayout) GuideViewsUtils.eliminateView(this, mFinishGuideLayout);
		mMenuGuideLayout = GuideViewsUtils.eliminateView(this, mMenuGuideLayout);
		mNextButtonLayout = GuideViewsUtils.eliminateView(this, mNextButtonLayout);
		mGuideLayout = (FrameLayout) GuideViewsUtils.eliminateView(this, mGuideLayout);
		mShouldStopListenToEvents = false;
		try {
			if (localBroadcastManager != null) {
				localBroadcastManager.unregisterReceiver(broadcastReceiver);
			}
		} catch (Exception e){
			Logger.error("[InternalAccessibilityService] (cleanUp) Failed to unregister receiver " + e);
		}
		try {
			// Throws if the receiver was never registered, for example when no session ran; this
			// is caught and logged.
			unregisterReceiver(homeRecentAppsReceiver);
		} catch (Exception e){
			Logger.error("[InternalAccessibilityService] (cleanUp) Failed to unregister receiver2 " + e);
		}
	}

	// ########## UTIL METHODS: #############

	/**
	 *
	 * @param name - the text to search on the screen
	 * @param entryType - the entry type to check node by it
	 * @return true if there is a visible node on the screen with the received text,
	 * false otherwise
	 */
	private boolean isNodeExists(String name, Entry.EntryType entryType){
		// Looks for the current entry's node in the active window, using a strategy chosen by
		// entry type, and on a match draws, moves or pauses the overlays. It returns true only for
		// a usable match; it returns false for no match, and also right after polling a skippable
		// entry.
		AccessibilityNodeInfo node;
		List<AccessibilityNodeInfo> nodeList = null;
		boolean isFullScreen = false;
		boolean isListView = false;
		boolean isTextSwitch = false;
		boolean isOn_OffText = false;
		boolean isEdgeNode = false;
		boolean isSwitch = false;
		boolean isButton = false;

		if (name != null){
			node = getRootInActiveWindow();
			if (node != null) {
				// The text search is the starting candidate list; some types then ignore each
				// candidate's text and search by view id themselves.
				nodeList = node.findAccessibilityNodeInfosByText(name);
				if (!(isNodeListContainSwitch(nodeList)) && mIsMotorolaDevice && Entry.EntryType.Switch.equals(entryType)) {
					// On the Motorola branch, Switch entries fall back to nodes with either switch
					// view id.
					nodeList = node.findAccessibilityNodeInfosByViewId("com.android.settings:id/switchWidget");
					nodeList.addAll(node.findAccessibilityNodeInfosByViewId("android:id/switch_widget"));
				}
				AccessibilityNodeInfo nodeDuplicate;
				for(int i = 0; ((nodeList != null) && (i < nodeList.size())); i++) {
					Rect nodeBounds = new Rect();
					String textToCheck = null;
					nodeDuplicate = nodeList.get(i);
					if (Entry.EntryType.TextView.equals(entryType) && (nodeDuplicate.getText() != null)) {
						textToCheck = nodeDuplicate.getText().toString();
						nodeBounds = GuideViewsUtils.getBoundsOfNode(nodeDuplicate, true);
					} else if (Entry.EntryType.Switch.equals(entryType) && (nodeDuplicate.getContentDescription() != null)) {
						textToCheck = nodeDuplicate.getContentDescription().toString();
						nodeBounds = GuideViewsUtils.getBoundsOfNode(nodeDuplicate, true);
					} else if (Entry.EntryType.Switch.equals(entryType) && mIsMotorolaDevice) {
						isSwitch = true;
						textToCheck = "";
						nodeBounds = GuideViewsUtils.getBoundsOfNode(nodeDuplicate, true);
					} else if (Entry.EntryType.Button.equals(entryType) && (nodeDuplicate.getText() != null)) {
						textToCheck = nodeDuplicate.getText().toString();
						nodeBounds = GuideViewsUtils.getBoundsOfNode(nodeDuplicate, false);
						isButton = true;
					} else if (Entry.EntryType.ListView.equals(entryType) && (nodeDuplicate.getText() != null)) {
						isListView = true;
						nodeBounds = GuideViewsUtils.getBoundsOfNode(nodeDuplicate, true);
						// List highlights are stretched down to 95% of the screen height and up by
						// 20 px; on a 2400 px screen, the bottom becomes 2280.
						nodeBounds.bottom = (int) (GuideViewsUtils.getScreenHeight(this) * 0.95);
						nodeBounds.top -= 20;
						textToCheck = nodeDuplicate.getText().toString();
					} else if (Entry.EntryType.TextViewAndSwitch.equals(entryType) && (nodeDuplicate.getText() != null)) {
						isTextSwitch = true;
						textToCheck = nodeDuplicate.getText().toString();
						// An "on" or "off" text counts as a match on its own, even when it differs
						// from the entry name.
						isOn_OffText = (!textToCheck.isEmpty()) && ((textToCheck.equalsIgnoreCase("on")) ||
								(textToCheck.equalsIgnoreCase("off")));
						nodeBounds = GuideViewsUtils.getBoundsOfNode(nodeDuplicate, true);
					} else if (Entry.EntryType.SkippableSwitch.equals(entryType) && (nodeDuplicate.getText() != null)) {
						if (FlowQueueUtils.isSkippableStep(mGuideMeFlowQueue)) {
							ArrayList<String> skippableText = FlowQueueUtils.getSkippableTexts(mGuideMeFlowQueue);
							if (skippableText != null) {
								for (String str: skippableText) {
									// If a skippable text is already on screen before the entry
									// was ever FOUND, the entry is removed from the queue and kept
									// in mSkippedEntry, so that a later click on it is still
									// accepted.
									if ((str.equalsIgnoreCase(nodeDuplicate.getText().toString())) &&
											(!Entry.EntryState.FOUND.equals(FlowQueueUtils.getCurrentEntryState(mGuideMeFlowQueue)))
									) {
										mSkippedEntry = FlowQueueUtils.pollSkippedEntry(mGuideMeFlowQueue);
										return false;
									}
								}
								if (nodeDuplicate.getContentDescription() != null) {
									textToCheck = nodeDuplicate.getContentDescription().toString();
									nodeBounds = GuideViewsUtils.getBoundsOfNode(nodeDuplicate, false);
								}
							} else {
								Logger.error("[InternalAccessibilityService] SkippableSwitch found, but not provided any skippableText");
								return false;
							}
						}
					} else if (Entry.EntryType.LGSwitch.equals(entryType) || Entry.EntryType.LGSkippableSwitch.equals(entryType)
					) {
						try {
							// For these types, the switch is found by locating a settings
							// "contents" container whose parent holds the name, then searching
							// that parent's subtree for a Switch.
							List<AccessibilityNodeInfo> contentsList = node.
									findAccessibilityNodeInfosByViewId("com.android.settings:id/contents");
							if (contentsList.size() > 0) {
								for (AccessibilityNodeInfo elem : contentsList) {
									if (elem.getParent().findAccessibilityNodeInfosByText(name).size() > 0) {
										nodeDuplicate = findSwitchNodeRecursive(elem.getParent(), 0);
										if (nodeDuplicate != null) {
											isSwitch = true;
											nodeBounds = GuideViewsUtils.getBoundsOfNode(nodeDuplicate, true);
											if (Entry.EntryType.LGSkippableSwitch.equals(entryType)) {
												ArrayList<String> skippableText = FlowQueueUtils.getSkippableTexts(mGuideMeFlowQueue);
												if (skippableText != null) {
													for (String str : skippableText) {
														if ((nodeDuplicate.getText() != null) &&
																(str.equalsIgnoreCase(nodeDuplicate.getText().toString())) &&
																(!Entry.EntryState.FOUND.equals(FlowQueueUtils.getCurrentEntryState(mGuideMeFlowQueue)))
														) {
															mSkippedEntry = FlowQueueUtils.pollSkippedEntry(mGuideMeFlowQueue);
															return false;
														}
													}
												} else {
													Logger.error("[InternalAccessibilityService] LGSkippableStep found, but not provided any skippableText");
													return false;
												}
												if (nodeDuplicate.getText() != null) {
													textToCheck = nodeDuplicate.getText().toString();
												}
											}
											isSwitch = true;
										} else {
											continue;
										}
									}
								}
							}
						} catch (Exception e) {
							Logger.error("[InternalAccessibilityService] (isNodeExists) Exception: " + e);
						}
					} else if (Entry.EntryType.SeekBar.equals(entryType) && isSeekBarNode(nodeDuplicate) &&
							(nodeDuplicate.getContentDescription() != null)) {
						textToCheck = nodeDuplicate.getContentDescription().toString();
						nodeBounds = GuideViewsUtils.getBoundsOfNode(nodeDuplicate, true);
					} else if (Entry.EntryType.ImageButton.equals(entryType) && (nodeDuplicate.getContentDescription() != null)) {
						textToCheck = nodeDuplicate.getContentDescription().toString();
						nodeBounds = GuideViewsUtils.getBoundsOfNode(nodeDuplicate, false);
						// The cutout offset is removed only for nodes below the top edge, so a
						// node at top 0 stays at 0.
						if (nodeBounds.top > 0) {
							nodeBounds.bottom -= mDisplayCutoutHeight;
							nodeBounds.top -= mDisplayCutoutHeight;
						}
						isEdgeNode = true;
					} else if (Entry.EntryType.FullScreen.equals(entryType)) {
						isFullScreen = true;
						isEdgeNode = true;
						isTextSwitch = true;
						// Full-screen entries highlight the whole active window, minus the
						// navigation bar and 20 px; with a 2400 bottom and a 130 navigation bar,
						// the bottom becomes 2250.
						node.getBoundsInScreen(nodeBounds);
						nodeBounds.bottom -= GuideViewsUtils.getNavigationBarSize(this).y + 20;
					} else if (Entry.EntryType.OrderedSwitch.equals(entryType) && FlowQueueUtils.isOrderedSwitch(mGuideMeFlowQueue)) {
						try {
							List<AccessibilityNodeInfo> switchesList = node.
									findAccessibilityNodeInfosByViewId("android:id/switch_widget");
							// Picks the switch by its position among the switch_widget nodes;
							// order 2 needs at least three switches, or nothing is highlighted.
							int switchOrderNumber = FlowQueueUtils.getEntryOrderNumber(mGuideMeFlowQueue);
							if (switchesList.size() > switchOrderNumber) {
								nodeDuplicate = switchesList.get(switchOrderNumber);
								nodeBounds = GuideViewsUtils.getBoundsOfNode(nodeDuplicate, true);
								if (FlowQueueUtils.isSkippableStep(mGuideMeFlowQueue)) {
									ArrayList<String> skippableText = FlowQueueUtils.getSkippableTexts(mGuideMeFlowQueue);
									if (skippableText != null) {
										for (String str : skippableText) {
											if ((nodeDuplicate.getText() != null) &&
													(str.equalsIgnoreCase(nodeDuplicate.getText().toString())) &&
													(!Entry.EntryState.FOUND.equals(FlowQueueUtils.getCurrentEntryState(mGuideMeFlowQueue)))
											) {
												mSkippedEntry = FlowQueueUtils.pollSkippedEntry(mGuideMeFlowQueue);
												return false;
											}
										}
									} else {
										Logger.error("[InternalAccessibilityService] Skippable OrderedSwitch, but not provided any skippableText");
										return false;
									}
									if (nodeDuplicate.getText() != null) {
										textToCheck = nodeDuplicate.getText().toString();
									}
								}
								isSwitch = true;
							} else {
								Logger.error("[InternalAccessibilityService] (isNodeExists) the index of switch doesn't exists");
							}
						} catch (Exception e) {
							Logger.error("[InternalAccessibilityService] (isNodeExists) OrderedSwitch Exception: " + e);
						}

					}

					if ((FlowQueueUtils.isTextMatchesCurrentEntry(mGuideMeFlowQueue, textToCheck)) ||
							(isOn_OffText) || (isSwitch) || (isFullScreen)
					) {
						if (!FlowQueueUtils.getCurrentHasNextButton(mGuideMeFlowQueue)) {
							// Candidates taller than 500 px are skipped, except for list and
							// full-screen entries, so the loop moves on to the next candidate.
							if ((nodeBounds.height() > 500) && (!isListView) && (!isFullScreen)) {
								continue;
							} else if ((nodeBounds.height() < 0) && (nodeBounds.top > GuideViewsUtils.getScreenHeight(this))) {
								if (!(GuideViewsUtils.bringNodeToScreen(nodeDuplicate))) {
									scrollView(nodeDuplicate);
								}
							}
							boolean expandVertically = FlowQueueUtils.shouldForceMaxWidth(mGuideMeFlowQueue) ||
									(GuideViewsUtils.isWidthMatchParentRequired(GuideViewsUtils.isViewHoldsSwitch(getRootInActiveWindow(), name),
											isButton, isSwitch, isTextSwitch, nodeBounds.width(),
											GuideViewsUtils.getScreenWidth(getApplicationContext())));
							if (mGuideLayout == null) {
								// The entry is marked FOUND before drawing, so skippable text
								// checks no longer drop it on later events.
								mGuideMeFlowQueue.element().setState(Entry.EntryState.FOUND);
								mGuideLayout = initTransparentView(nodeBounds, expandVertically);
								if (mMenuGuideLayout == null) {
									mMenuGuideLayout = addGuideMeMenu(this, mSessionParams.getGuideMenuParams());
								} else {
									GuideViewsUtils.reorderViewToFront(this, mMenuGuideLayout,
										GuideViewsUtils.getFloatingViewLayoutParams(this, 0, mIsFocusedAreaInTop));
								}
								// Collapses the menu when a highlight is first shown.
								GuideViewsUtils.expandCollapseMenu(mMenuGuideLayout, false);
							} else {
								configureTransparentView(mGuideLayout, nodeBounds, expandVertically, entryType, isEdgeNode);
							}
						}
						else if ((mNextButtonLayout == null) && (!FlowQueueUtils.isNextButtonPerformed(mGuideMeFlowQueue))) {
							FlowQueueUtils.setIsNextButtonPerformed(mGuideMeFlowQueue, true);
							mShouldStopListenToEvents = true;
							GuideViewsUtils.updateMenuInstructions(mMenuGuideLayout,
									FlowQueueUtils.getCurrentInstructions(mGuideMeFlowQueue));
							mNextButtonLayout = addNextButtonView(this);
							mGuideLayout = (FrameLayout) GuideViewsUtils.eliminateView(this, mGuideLayout);
							GuideViewsUtils.expandCollapseMenu(mMenuGuideLayout, false);
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean findSwitchNode(List<AccessibilityNodeInfo> nodeList){
		if (nodeList == null) return false;

		for (AccessibilityNodeInfo node : nodeList) {
			if ((node != null) && (Entry.EntryType.Switch.name().equalsIgnoreCase(node.getClass().getSimpleName()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by class name substring, so any class name containing "SeekBar" counts.
	 */
	private boolean isSeekBarNode(AccessibilityNodeInfo node){
		return (node != null) && (node.getClassName() != null) &&
				(node.getClassName().toString().contains(Entry.EntryType.SeekBar.name()));
	}

	private boolean isNodeListContainSwitch(List<AccessibilityNodeInfo> list){
		if (list == null) return false;

		for (AccessibilityNodeInfo node : list) {
			if ((node != null) && (Entry.EntryType.Switch.name().equalsIgnoreCase(node.getClass().getSimpleName()))) {
				return true;
			}
		}
		return false;
	}

	private AccessibilityNodeInfo findAndGetSwitchNode(List<AccessibilityNodeInfo> list){
		if (list == null) return null;

		for (AccessibilityNodeInfo node : list) {
			if ((node != null) && (Entry.EntryType.Switch.name().equalsIgnoreCase(node.getClass().getSimpleName()))) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Depth-first search that returns the first node, itself included, whose class name is exactly
	 * android.widget.Switch; it returns null when there is none.
	 */
	private AccessibilityNodeInfo findSwitchNodeRecursive(AccessibilityNodeInfo node, int level){
		if (node == null) return null;

		AccessibilityNodeInfo childNode;

		if ((node.getClassName() != null) && (node.getClassName().equals(Switch.class.getName()))) {
			return node;
		}

		for(int i = 0; i < node.getChildCount(); i++){
			childNode = findSwitchNodeRecursive(node.getChild(i), level + 1);
			if((childNode != null) && (childNode.getClassName() != null) &&
					(childNode.getClassName().equals(Switch.class.getName()))){
				return childNode;
			}
		}

		return null;
	}

	/**
	 * Logs a node and its subtree at error level under the "guideTest" tag, with two dashes per
	 * depth; depth 2 prints "----" before the node's fields.
	 */
	public static void logViewHierarchy(AccessibilityNodeInfo node, int depth) {
		if (node == null) return;

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			builder.append("--");
		}

		Log.e("guideTest", builder.toString() + "Text: " + node.getText() + " Description: " +
				node.getContentDescription() + " Class: " + node.getClassName());
		for (int i = 0; i < node.getChildCount(); i++) {
			logViewHierarchy(node.getChild(i), depth + 1);
		}
	}

	/**
	 * Scrolls forward the first scrollable node found depth-first; if that action fails, the
	 * search goes on with the following siblings, and the method returns false when nothing
	 * scrolled.
	 */
	private boolean scrollView(AccessibilityNodeInfo nodeInfo) {
		if (nodeInfo == null) return false;

		if (nodeInfo.isScrollable()) {
			return nodeInfo.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
		}
		for(int i = 0; i < nodeInfo.getChildCount(); i++){
			if (scrollView(nodeInfo.getChild(i))) return true;
		}
		return false;
	}

	private int screenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			return size.y;
		} else {
			return -1;
		}
	}

	/**
	 * Returns total device memory in bytes from ActivityManager; startListenToEvents compares this
	 * value with its threshold.
	 */
	public long getDeviceTotalRAM() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.totalMem;
	}
}
