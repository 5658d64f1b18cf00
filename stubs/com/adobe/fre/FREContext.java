// Stand-in for the Adobe AIR runtime's Java API (com.adobe.fre). The extension hands the AIR side
// its functions through a context; the runtime (here, the host that loads the extension) gives the
// context its Activity and receives its status events.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext
{
	/** Host side: where the status events go, as AIR's StatusEvent code and level. */
	public interface StatusEventListener
	{
		void onStatusEvent(String code, String level);
	}

	private Activity m_activity;
	private StatusEventListener m_listener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return m_activity;
	}

	public void dispatchStatusEventAsync(String code, String level)
	{
		if (m_listener != null) { m_listener.onStatusEvent(code, level); }
	}

	/** Host side: the Activity that AIR runs in. */
	public void setActivity(Activity activity)
	{
		m_activity = activity;
	}

	/** Host side: receives every status event. */
	public void setStatusEventListener(StatusEventListener listener)
	{
		m_listener = listener;
	}
}
