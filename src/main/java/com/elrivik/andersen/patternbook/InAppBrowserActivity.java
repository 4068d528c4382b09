/*
 * Activity that hosts one InAppBrowserFragment in its layout container under the tag
 * "browser_fragment". On first creation it adds a new fragment; after recreation it restores the
 * saved reference from the bundle and adds a new fragment only when none was saved.
 * onSaveInstanceState writes the reference back so the next recreation finds it.
 */
package com.elrivik.andersen.patternbook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elrivik.andersen.patternbook.utils.DpsFragmentActivity;
import com.elrivik.andersen.patternbook.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity
{
    private Fragment _fragment = null;

    @Override
   	public void onCreate(Bundle savedInstanceState)
   	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_external_browser);

        if (savedInstanceState == null)
        {
            addFragment();
        }
        else
        {
            // getFragment resolves what putFragment stored under this key; null means nothing was
            // saved, so a fresh fragment is added instead.
            _fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");

            if (_fragment == null)
                addFragment();
        }
    }

    private void addFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        _fragment = new InAppBrowserFragment();
        // Retained, so the same fragment object survives the activity being rebuilt on
        // configuration changes.
        _fragment.setRetainInstance(true);

        ft.add(R.id.layout_inAppBrowser, _fragment, "browser_fragment");
        ft.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){

        super.onSaveInstanceState(outState);

        // When _fragment is null the key is left out of the bundle, which makes the next onCreate
        // add a new fragment.
        if (_fragment != null)
            getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
    }

}
