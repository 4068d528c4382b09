/*
 * Shows a dialog that lists storage locations, each with a radio button, and records the tapped
 * location as the selected one in StorageUtils. refreshUi loads the locations off the main thread
 * and hands them to the UI thread, where the inner adapter renders them. refreshUi runs once the
 * activity is created and again each time the StorageUtils storage-changed signal fires. The
 * fragment subscribes to that signal in onCreate and unsubscribes in onDestroy.
 */
package com.elrivik.andersen.patternbook.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.signal.Signal.Handler;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.PreferencesService;
import com.elrivik.andersen.patternbook.utils.StorageLocation;
import com.elrivik.andersen.patternbook.utils.StorageUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements OnItemClickListener {

	@Inject StorageUtils _storageUtils;
	@Inject FileUtils _fileUtils;
	@Inject BackgroundExecutor _executor;
	@Inject PreferencesService _preferencesService;
	
	/**
	 * Null until the first refreshUi result arrives on the UI thread; the adapter reports zero
	 * rows while it is null.
	 */
	private List<StorageLocation> _locations;
	/**
	 * Kept in a final field so that onDestroy removes the same handler instance that onCreate
	 * added.
	 */
	private final Handler<Void> _storageChangedHandler = new Handler<Void>()
	{
		@Override
		public void onDispatch(Void param) {
			refreshUi();
		}
	};
	
	/**
	 * Injection runs in the constructor, so the four injected fields are already set when onCreate
	 * and onCreateDialog use them.
	 */
	public StorageSelectorFragment() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the removal in onDestroy, so the handler does not keep calling refreshUi
		// after the fragment is destroyed.
		_storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
	}
	
	@Override
	public void onDestroy() {
		_storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
		super.onDestroy();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load is started here rather than in onCreate because the result is posted
		// through getActivity().
		refreshUi();	
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		ListView storageView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_library_storage_selector, null);
		storageView.setAdapter(_storageAdapter);
		storageView.setOnItemClickListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.library_storage_selector_title);
		builder.setView(storageView);
		
		AlertDialog dialog = builder.create();
		// The dialog can be dismissed by a touch outside it without changing the selection; only
		// onItemClick writes a selection.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Only writable rows reach here, because the adapter's isEnabled returns false for the
		// others and disabled list items are not clicked.
		StorageLocation location = (StorageLocation) _storageAdapter.getItem(position);

		// The internal location is stored as a null volume id and null capacity, so it needs no id
		// of its own.
		if(location.isInternal()){
			_storageUtils.setSelectedLocationVolumeId(null);
			_storageUtils.setSelectedLocationCapacity(null);
		}
		else {
			_storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
			_storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
		}

		dismiss();
	}
	
	/**
	 * Rows are recycled through convertView, and each row's views are cached in a ViewHolder
	 * stored as the view's tag.
	 */
	BaseAdapter _storageAdapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder = null;
			
			if(convertView == null)
			{
				convertView = LayoutInflater.from(StorageSelectorFragment.this.getActivity()).inflate(R.layout.fragment_library_storage_selector_list_item, parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.library_storage_item_title);
				viewHolder.sizeView = (TextView) convertView.findViewById(R.id.library_storage_item_size);
				viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.library_storage_item_radio_button);
				
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			StorageLocation location = (StorageLocation) this.getItem(position);

			if(location.isInternal()){
				viewHolder.titleView.setText(R.string.library_storage_selector_internal_title);
			}
			else {
				// The readable size is computed twice, once for its first part and once for its
				// second part, and both go into the format string.
				viewHolder.titleView.setText(String.format(getResources().getString(R.string.library_storage_selector_device_title), _fileUtils.getReadableFileSize(location.getTotalBytes()).first, _fileUtils.getReadableFileSize(location.getTotalBytes()).second));
			}
			
			if(location.canWrite()){
				viewHolder.sizeView.setText(String.format(getResources().getString(R.string.library_storage_selector_free_space), _fileUtils.getReadableFileSize(location.getFreeBytes()).first, _fileUtils.getReadableFileSize(location.getFreeBytes()).second));
				convertView.setAlpha(1);
			}
			else {
				viewHolder.sizeView.setText(getResources().getString(R.string.library_storage_no_write_permission));
				// Non-writable rows are dimmed to 40% opacity, and recycled rows are reset to full
				// opacity in the branch above.
				convertView.setAlpha((float) 0.4);
			}
			
			// Objects.equal treats two nulls as equal, so a location whose volume id is null is
			// checked while the stored selection is null.
			if(Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())){
				viewHolder.radioButton.setChecked(true);
			}
			else {
				viewHolder.radioButton.setChecked(false);
			}
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return _locations.get(position);
		}

		@Override
		public int getCount() {
			return (_locations == null ? 0 : _locations.size());
		}


		@Override
		public boolean isEnabled(int position) {
			// Disabling rows that cannot be written keeps them visible but stops them from being
			// selected.
			return ((StorageLocation)this.getItem(position)).canWrite();
		}
	};
	
	class ViewHolder
	{
		TextView titleView;
		TextView sizeView;
		RadioButton radioButton;
	}
	
	/**
	 * The location list is read on the background executor. The result is applied on the UI
	 * thread, so _locations is only assigned there.
	 */
	private void refreshUi()
	{
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				
				final List<StorageLocation> locations = _storageUtils.getLocations();
				
				// Only update UI if the fragment is added to an activity
				if(isAdded())
				{
			        getActivity().runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
			            	_locations = locations;
			            	_storageAdapter.notifyDataSetChanged();
			            }
			        });
				}
			}
		});
	}
}
