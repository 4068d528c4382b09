/*
 * Gives access to the playback delegate of content that can play.
 */
package com.elrivik.andersen.patternbook.content;

import com.elrivik.andersen.patternbook.content.delegates.IPlayable;

public interface IPlayableContent {
    public IPlayable getPlayDelegate();
}
