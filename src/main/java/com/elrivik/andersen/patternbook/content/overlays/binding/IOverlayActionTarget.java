package com.elrivik.andersen.patternbook.content.overlays.binding;

import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.OverlayAction;

public interface IOverlayActionTarget {
	/**
	 * Callback when the overlay is done running a binding.
	 */
	interface ExecutionDelegate {
		/**
		 * Previously scheduled subtasks can be cancelled.
		 */
		void cancel();

		/**
		 * All scheduled subtasks have completed executing.
		 */
		void done();
	}

	void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type cause);
}
