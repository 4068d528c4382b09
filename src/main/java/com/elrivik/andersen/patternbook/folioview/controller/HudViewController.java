/*
 * Shows and hides the activity's heads-up display, meaning the action bar plus the system bars.
 * showHud reveals the action bar, restores the system UI flags and starts a three-second timer
 * whose task calls hideHud. hideHud hides the action bar, applies fullscreen or immersive flags
 * depending on API level and cancels any pending timer. The timer methods are synchronized, so
 * only one hide task is posted at a time.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.library.model.Marketplace;
import com.elrivik.andersen.patternbook.model.Folio;

import java.lang.ref.WeakReference;

public class HudViewController {
	
	/**
	 * A weak reference does not keep the activity alive, so each use reads it again through get
	 * and must allow for null.
	 */
	private final WeakReference<Activity> _activity;
	private final SettingsService _settingsService;
	private Runnable _hudTimerTask = null;


	/* package */
	HudViewController(final Activity activity,
			final SettingsService settingsService)
	{
		if (activity == null)
		{
			throw new NullPointerException("Expected a non-null activity!");
		}
		
		_activity = new WeakReference<Activity>(activity);
		_settingsService = settingsService;
	}
	
	
	//==============================================================================================
	// Public Methods
	//==============================================================================================

	public void initWithFolio(final Folio folio)
	{
		final Activity activity = _activity.get();
		
		if (activity != null)
		{
			// The platform requires window features to be requested before the activity's content
			// is set, so initWithFolio must run before that point.
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
			ActionBar bar = activity.getActionBar();
			if (_settingsService.getMarketplace() != Marketplace.SAMSUNG) {
				bar.setDisplayHomeAsUpEnabled(true);
			}
			bar.setTitle(folio.getMagazineTitle());
			bar.setSubtitle(folio.getFolioNumber());
		}
	}
	
	public synchronized void startHudTimer()
	{
		// Cancelling first keeps at most one hide task posted, so repeated calls restart the
		// three-second countdown instead of stacking hides.
		stopHudTimer();
		
		_hudTimerTask = new HudTimerTask(this);
		View view = getContentView();
		// hide the HUD again after three seconds
		view.postDelayed(_hudTimerTask, 3000L);
	}
	
	public synchronized void stopHudTimer()
	{
		if (_hudTimerTask != null)
		{
			View view = getContentView();
			view.removeCallbacks(_hudTimerTask);
			_hudTimerTask = null;
		}
	}
	
	@SuppressLint("InlinedApi")
	public void hideHud()
	{
		final Activity activity = _activity.get();
		if (activity != null)
		{
			activity.getActionBar().hide();
		}

		final View view = getContentView();
		if (view != null)
		{
			// On API 19 and later the immersive flags hide both the status and navigation bars. On
			// 16 to 18 only the status bar is hidden, and on 15 or lower only the action bar is
			// hidden.
			if(Build.VERSION.SDK_INT >= 19) {
				int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
						| View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
						| View.SYSTEM_UI_FLAG_IMMERSIVE;
				view.setSystemUiVisibility(uiOptions);
				if (activity.hasWindowFocus()) {
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			} else {
				if (Build.VERSION.SDK_INT > 15) {
					int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_FULLSCREEN;
					view.setSystemUiVisibility(uiOptions);
					if (activity.hasWindowFocus()) {
						activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				}
			}
			// Clearing the pending task here means a hide triggered either by the timer or
			// directly leaves no stale callback behind.
			stopHudTimer();
		}
	}

	@SuppressLint("InlinedApi")
	public void showHud() {

		final Activity activity = _activity.get();
		if (activity != null) {
			activity.getActionBar().show();
			// Clearing FLAG_FULLSCREEN lets the status bar return. The layout flags stay set, so
			// content keeps its fullscreen layout while the bars reappear.
			if (Build.VERSION.SDK_INT > 15) {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}

		final View view = getContentView();
		if (view != null)
		{
			if (Build.VERSION.SDK_INT >= 19) {
				view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			} else {
				if (Build.VERSION.SDK_INT > 15) {
					view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
				}
			}
			startHudTimer();
		}
	}
	
	public boolean hudIsVisible()
	{
		final Activity activity = _activity.get();
		if (activity != null)
		{
			return activity.getActionBar().isShowing();
		}
		return false;
	}
	
	
	//==============================================================================================
	// Private Methods
	//==============================================================================================
	
	private View getContentView()
	{
		final Activity activity = _activity.get();
		// This is the frame holding the activity's content; the method returns null once the
		// activity has been collected.
		return (activity == null) ? null : activity.findViewById(android.R.id.content);
	}
	
	
	/**
	 * Posted on the content view, this task holds the controller strongly until it runs or is
	 * removed by stopHudTimer.
	 */
	static final class HudTimerTask implements Runnable
	{
		HudTimerTask(HudViewController controller)
		{
			_controller = controller;
		}

		@Override
		public void run()
		{
			_controller.hideHud();
		}
		
		private final HudViewController _controller;
	}

}
