package com.elrivik.andersen.patternbook.library.model;

import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.signal.collection.SignalingMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The folios of the LibraryModel that the native library shows, newest publication date first.
 * The list is rebuilt by updateDisplayableFolios, which runs again whenever folios are added to or
 * removed from the LibraryModel or the LibraryModel signals a change.
 */
@Singleton
public class LibraryViewModel
{
	private final LibraryModel _libraryModel;
	private final SignalFactory.SignalImpl<Void> _changedSignal;
	private final AtomicBoolean _isWatchingFolios = new AtomicBoolean(false);
	private List<Folio> _displayableFolios = new ArrayList<Folio>();

	private final Signal.Handler<List<Folio>> _foliosChangedHandler = new Signal.Handler<List<Folio>>()
	{
		@Override
		public void onDispatch(List<Folio> folios)
		{
			updateDisplayableFolios();
		}
	};

	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangedHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes)
		{
			if (_isWatchingFolios.get())
			{
				updateDisplayableFolios();
			}
		}
	};

	private static final Comparator<Folio> NEWEST_FIRST = new Comparator<Folio>()
	{
		@Override
		public int compare(Folio a, Folio b)
		{
			final Date dateA = a.getDate();
			final Date dateB = b.getDate();
			if (dateA == null || dateB == null)
			{
				if (dateA != dateB)
				{
					return dateA == null ? 1 : -1;
				}
			}
			else if (!dateA.equals(dateB))
			{
				return dateB.compareTo(dateA);
			}
			return String.valueOf(a.getId()).compareTo(String.valueOf(b.getId()));
		}
	};

	@Inject
	public LibraryViewModel(LibraryModel libraryModel, SignalFactory signalFactory)
	{
		_libraryModel = libraryModel;
		_changedSignal = signalFactory.createSignal();
		_libraryModel.getChangedSignal().add(_libraryChangedHandler);
	}

	public synchronized List<Folio> getDisplayableFolios()
	{
		return _displayableFolios;
	}

	public Signal<Void> getChangedSignal()
	{
		return _changedSignal;
	}

	/**
	 * Rebuilds the list from the LibraryModel (which may read the database: call it off the UI
	 * thread) and dispatches the changed signal if the list differs.
	 */
	public void updateDisplayableFolios()
	{
		final SignalingMap<String, Folio> folios = _libraryModel.getFolios();
		if (!_isWatchingFolios.getAndSet(true))
		{
			folios.getAddSignal().add(_foliosChangedHandler);
			folios.getRemoveSignal().add(_foliosChangedHandler);
		}

		final List<Folio> displayable;
		synchronized (_libraryModel)
		{
			displayable = new ArrayList<Folio>(folios.values());
		}
		Collections.sort(displayable, NEWEST_FIRST);

		synchronized (this)
		{
			if (displayable.equals(_displayableFolios))
			{
				return;
			}
			_displayableFolios = Collections.unmodifiableList(displayable);
		}
		_changedSignal.dispatch(null);
	}
}
