package com.elrivik.andersen.patternbook.content;

import android.view.View;

import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;

/**
 * Interface for content view hierarchies.
 */
public interface IContent {
    /**
     * @return <b><tt>View</tt></b> of the content
     */
    public View getView();
    
    /**
     * @return <b><tt>IContentLifecycle</tt></b> implementation
     */
    public IContentLifecycle getLifecycleDelegate();
    public boolean setLayerType(int layerType);

    public int getMemoryEstimate(IContentLifecycle.LifecycleState desiredLifecycleState);
}
