/*
 * Contract for an overlay view that takes part in overlay bindings: it publishes events and
 * property changes through two signals, reacts to match results, and registers or unregisters its
 * children with an OverlayBindingActionService.
 */
package com.elrivik.andersen.patternbook.content.overlays.binding;

import com.elrivik.andersen.patternbook.content.overlays.IOverlayView;
import com.elrivik.andersen.patternbook.foliomodel.MatchOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.signal.Signal;

public interface IBindableOverlayView extends IOverlayView {
	/**
	 * Payload of the event signal: the sending view and its event type.
	 */
	final class Event {
		public IBindableOverlayView view;
		public OnEventOverlayBinding.Type type;
	}

	final class PropertyChange {
		public IBindableOverlayView view;
		public String name;
		public String value;
	}

	Signal<Event> getEventSignal();

	Signal<PropertyChange> getPropertyChangeSignal();

	void handleMatch(MatchOverlayBinding binding, boolean isMatching);

	void registerChildrenForBinding(OverlayBindingActionService actionService);

	void unregisterChildrenForBinding(OverlayBindingActionService actionService);

}
