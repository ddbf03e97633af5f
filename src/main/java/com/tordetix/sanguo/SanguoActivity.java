/*
 * Game activity that installs an ActivityDelegate and creates the SDK partner bridge with a fixed
 * game id in landscape mode.
 */
package com.tordetix.sanguo;

import com.tordetix.mango.ndk.NDKStandardActivity;
import com.tordetix.uc.UCInterface;

import delegate.ActivityDelegate;
import app.generated.BuildConfig;

public class SanguoActivity extends NDKStandardActivity
{
	public SanguoActivity()
	{
		activityDelegate = new ActivityDelegate(this);
		
		new UCInterface(BuildConfig.DEBUG, 35165, true);
	}
}
