package app.flow;

import android.content.DialogInterface;

import com.dortatix.sdk.AppActivity;

/**
 * Listener for dialog cancel event.
 */
public class CancelListener 
	implements DialogInterface.OnCancelListener
	{
	/**
	 * Constructor for CancelListener
	 * 
	 * @param activity Activity from the context of which onCancel() is called
	 */
	public CancelListener(AppActivity activity)
		{
		}

	/**
	 * Does nothing, so cancelling the dialog has no further effect. The activity passed to the
	 * constructor is not kept.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
		{
		
		}
	}
