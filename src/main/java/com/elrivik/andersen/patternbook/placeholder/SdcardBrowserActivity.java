/*
 * Lets the user browse directories under external storage and open a folio from a folder that
 * contains a Folio.xml file. The path text field drives everything: each edit calls
 * setBaseDirectory, which relists the subfolders of that path and refreshes the list. Tapping a
 * row either opens the folio or writes the row's path into the field, which in turn relists. The
 * back button also navigates only by rewriting the field. The current path is kept in a static
 * field, so it survives into the next instance of this activity.
 */
package com.elrivik.andersen.patternbook.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.FolioOpenController;
import com.elrivik.andersen.patternbook.utils.DpsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SdcardBrowserActivity extends DpsActivity {
	
	@Inject TrackerService _trackerService;
	@Inject FolioOpenController _folioOpenController;
	
	/**
	 * Static, so a newly created activity starts at the last path browsed; the path is relative to
	 * the external storage root.
	 */
	private static String _baseDirectory = "/";
	/**
	 * Sorted subfolders of the current path; it stays null until a listing succeeds, and the list
	 * view and adapter both index into it.
	 */
	private List<File> _folioDirectories = null;
	/**
	 * Lock object that serialises rebuilding the directory list.
	 */
	private Object _dataHandle = new Object();
	private FolioListView _listView = null;
	private FolioListAdapter _adapter = null;
	private FolioListLayout _view = null;
	private EditText _edit = null;
	private Button _backButton = null;
	
	public SdcardBrowserActivity() {
		// Field injection is done here in the constructor through the application graph, before
		// onCreate runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate( savedInstanceState );
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		
		_adapter = new FolioListAdapter();
		// Needs _adapter to exist already, because setBaseDirectory calls notifyDataSetChanged on
		// it.
		setBaseDirectory(_baseDirectory);
		
		_listView = new FolioListView( this );
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
		_listView.setLayoutParams( p );
		// Building the layout creates _edit and the back button, so _edit is usable only after
		// this line.
		_view = new FolioListLayout(this);
		
		_listView.setAdapter( _adapter );
		_view.addView(_listView);

		setContentView( _view );
		
		// Moves the cursor to the end of the restored path so that typing continues it.
		_edit.setSelection(_edit.getText().length());
    }

	public void setBaseDirectory( String dir )
	{
		// The order matters: the path is stored first, the list is rebuilt, and only then is the
		// adapter told to redraw.
		_baseDirectory = dir;
		buildDirectoryList();
		_adapter.notifyDataSetChanged();
	}
	
	private void buildDirectoryList()
	{
		synchronized (_dataHandle) {

			// The relative path is appended to the storage root with a separator, so a path of "/"
			// lists the root itself.
			File obj = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + _baseDirectory );
			
			if( obj != null )
			{
				// If the path is missing or is not a directory, only a log entry is made and
				// _folioDirectories keeps its previous contents.
				if( obj.exists() )
				{
					if( obj.isDirectory() )
					{
						File[] list = obj.listFiles();
						if( list != null )
						{
							// A fresh list is built rather than cleared in place, and plain files
							// are dropped so that only folders are shown.
							_folioDirectories = new ArrayList<File>();
							for( File f : list )
							{
								if( f != null && f.isDirectory() ) _folioDirectories.add( f );
							}
							// File ordering puts the folders in pathname order.
							Collections.sort( _folioDirectories );
						}
					}
					else
					{
						DpsLog.e( DpsLogCategory.TEMPORARY, "Path is not a directory: %s", obj );
					}
				}
				else
				{
					DpsLog.e( DpsLogCategory.TEMPORARY, "Directory does not exist: %s", obj );
				}
			}

		}
	}
	
	public void
	onFileSelected( File file )
	{
		boolean found = false;
		File[] list = file.listFiles();
		if( list != null )
		{
			for( File f : list )
			{
				// Matches Folio.xml regardless of case; any one match is enough to open the folder
				// as a folio.
				if( f != null && "Folio.xml".compareToIgnoreCase(f.getName()) == 0 )
				{
					found = true;
				}
			}
		}
		
		if( found )
		{
			_folioOpenController.openFolio(file);
		}
		else
		{
			// Strips the storage root so the field shows a relative path; for a root R, the folder
			// R/Folios/x becomes /Folios/x. Setting the text then triggers the watcher, which
			// navigates into the folder.
			String toDisplay = file.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
			_edit.setText( toDisplay );
		}
		
	}
	
	public class FolioListView extends ListView
	{
		public FolioListView( Context context )
		{
			super( context );
			init();
		}
		
		private void init()
		{
			setOnItemClickListener( new OnItemClickListener()
			{
				@Override
				public void
				onItemClick( AdapterView<?> parent, View view, int position, long id )
				{
					// Guards against a click on a position that is stale after the list has been
					// rebuilt.
					if( _folioDirectories != null && position >= 0 && position < _folioDirectories.size() )
					{
						File file = _folioDirectories.get( position );
						onFileSelected( file );
					}
				}
			});
		}
	}

	public class FolioListLayout extends LinearLayout {

		public FolioListLayout(Context context) {
			super(context);
			init();
		}
		
		private void init() {
			
			setOrientation(VERTICAL);
			AbsListView.LayoutParams p = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
			setLayoutParams(p);
			
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
			row.setLayoutParams(rowParams);
			row.setPadding(0, 20, 0, 20);
			
			// The field is built here but shared with the activity through _edit, which onCreate
			// and onFileSelected both rely on.
			_edit = new EditText(getContext());
			_edit.setBackgroundColor(Color.LTGRAY);
			_edit.setText(_baseDirectory);
			_edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			_edit.addTextChangedListener(new TextWatcher() {

				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void
				afterTextChanged( Editable s )
				{
					// Every change, including each keystroke and each programmatic setText,
					// relists the typed path straight away.
					if( s != null )
					{
						String newBase = s.toString();
						setBaseDirectory( newBase );
						// Puts the cursor back at the end after programmatic changes such as those
						// made by the back button or by a row click.
						_edit.setSelection(_edit.getText().length());
					}
				}
			});
			
			_backButton = new Button(getContext());
			_backButton.setText("BACK");
			_backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

			_backButton.setPadding(0, 20, 0, 20);
			_backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_baseDirectory != null) {
						// Goes up one level by cutting at the last slash; for example "/a/b" gives
						// "/a", and "/a" gives "/" because its only slash is at position 0.
						int pos = _baseDirectory.lastIndexOf('/');
						String newBaseDir = null;
						if (pos > 0) {
							if (pos < _baseDirectory.length() - 1) {
								newBaseDir = _baseDirectory.substring(0, pos);
							} else {
								// Trailing slash: strip it, then go up one more level
								newBaseDir = _baseDirectory.substring(0, pos);
								pos = newBaseDir.lastIndexOf('/');

								// For "/a/b/" the first cut gives "/a/b", the slash at index 2 is
								// found, and the result is "/a". The prefix of _baseDirectory is
								// used because it matches newBaseDir up to pos.
								newBaseDir = pos >= 0 ? _baseDirectory.substring(0, pos) : "/";
							}
							// Navigation happens only through the field's watcher, not by calling
							// setBaseDirectory directly.
							_edit.setText(newBaseDir);
						} else {
							_edit.setText("/");
						}
					}
				}
			});
			
			row.addView(_backButton);
			row.addView(_edit);
			
			addView(row);
		}
	}
	
	public class FolioListAdapter extends BaseAdapter
	{
		@Override
		public int
		getCount()
		{
			// Reads the shared list without taking _dataHandle.
			return ( _folioDirectories == null ? 0 : _folioDirectories.size() );
		}
		
		@Override
		public File
		getItem( int position )
		{
			return ( _folioDirectories == null || position < 0 || position >= _folioDirectories.size() ? null : _folioDirectories.get( position ) );
		}
		
		@Override
		public long
		getItemId( int position )
		{
			// Every row reports the same id, 0.
			return 0;
		}
		
		@Override
		public View
		getView( int position, View reusable, ViewGroup parent )
		{
			// A new TextView is made for each row and the recycled view is never reused; an
			// out-of-range position returns null.
			TextView retVal = ( _folioDirectories == null || position < 0 || position >= _folioDirectories.size() ? null : new TextView( parent.getContext() ) );
			if( retVal != null )
			{
				retVal.setLayoutParams( new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
				
				File file = getItem( position );
				if( file != null )
				{
					retVal.setText( file.getName() );
					
					// Unlike the tap handler, this check needs the exact name Folio.xml; folders
					// that match are shown on a green background.
					File folioXml = new File(file.getAbsoluteFile() + "/Folio.xml");
					if( folioXml != null && folioXml.isFile() )
					{
						retVal.setBackgroundColor( Color.GREEN );
					}
				}
				
				retVal.setTextSize( TypedValue.COMPLEX_UNIT_SP, 20 );
				retVal.setPadding( 0, 20, 0, 20 );
			}
			
			return retVal;
		}
	}
}
