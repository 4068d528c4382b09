/*
 * Shows the folio covers in a list whose rows are CoverGroup rows supplied by a CoverAdapter. The
 * column count comes from the view's width in density-independent units and from the device
 * orientation. Construction injects the services, reads the spacing attributes and adds the header
 * views before any adapter is set. An optional entitlement banner header is shown or hidden based
 * on settings, asset availability and the library's signed-in state. A handler on the library
 * model's change signal toggles the banner when the signed-in state changes.
 */
package com.elrivik.andersen.patternbook.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.AssetUtils;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;

public class CoverGridView extends ListView {

	private CoverAdapter _adapter;
	private int _verticalSpacing = 0;
	private int _horizontalSpacing = 0;
	private float _dpiMultiplier;
	private boolean _bannerAvailable = false;
	private EntitlementBannerView _entitlementBanner;
	private Context _context;
	private AttributeSet _attrs;
	private Boolean _bannerAutoHide;

	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	LibraryModel _libraryModel;
	@Inject
	AssetUtils _assetUtils;
        
        
	/**
	 * Reacts only to changes named isSignedIn, and only when the wanted and actual banner
	 * visibility differ; the toggle is posted to the view's thread. When no banner is configured,
	 * both checks return false, so the banner field, which is then null, is never touched.
	 */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
			for (PropertyChange<LibraryModel> propertyChange : changes) {

				if (propertyChange.getPropertyName().equals("isSignedIn") && (canShowEntitlementBanner() != isShowingEntitlementBanner())) {
						post(new Runnable() {
							@Override
							public void run() {
								if (isShowingEntitlementBanner()) {
									_entitlementBanner.setVisibility(View.GONE);
								} else {
									_entitlementBanner.setVisibility(View.VISIBLE);
								}
							}
						});
					}
				}

		}
	};

	public CoverGridView(Context context, AttributeSet attrs) {
		// Injection must come first: processAttributes reads the settings and asset services, and
		// the library model is subscribed to below.
		super(context, attrs);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		
		_context = context;
		_attrs = attrs;
		processAttributes();
		// set the DPI multiplier
		_dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;
		_libraryModel.getChangedSignal().add(_changeHandler);
	}
	
	public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
		_context = context;
		_attrs = attrs;
		processAttributes();
		// set the DPI multiplier
		_dpiMultiplier = getResources().getDisplayMetrics().xdpi / 160.0f;
		_libraryModel.getChangedSignal().add(_changeHandler);
	}

	/**
	 * Reads the spacing before addHeaders runs, because the spacer header's height comes from the
	 * vertical spacing.
	 */
	private void processAttributes() {
		_bannerAutoHide = _settingsService.getBoolean("AutoHideEntitlementBanner");
		_bannerAvailable = _assetUtils.evaluateBannerAvailability();
		TypedArray typedArray = _context.obtainStyledAttributes(_attrs, R.styleable.CoverGridView);
		_horizontalSpacing = typedArray.getDimensionPixelOffset(R.styleable.CoverGridView_android_horizontalSpacing, 0);
		_verticalSpacing = typedArray.getDimensionPixelOffset(R.styleable.CoverGridView_android_verticalSpacing, 0);
		addHeaders();
		typedArray.recycle();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Only a CoverAdapter is accepted; any other adapter is ignored and never reaches the
		// ListView. The spacing is handed over before super.setAdapter, so the first rows that are
		// built use it.
		if (adapter instanceof CoverAdapter) {
			((CoverAdapter) adapter).setSpacing(_horizontalSpacing, _verticalSpacing);
			super.setAdapter(adapter);
			_adapter = (CoverAdapter) adapter;
		} 
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Converts pixels to density-independent units by dividing by xdpi / 160: 1080 px at 320
		// xdpi gives 540, which selects 3 columns in portrait and 4 in landscape.
		float width = (float) getMeasuredWidth() / _dpiMultiplier;
		if (_adapter != null) {

			// The landscape thresholds allow more and narrower columns than the portrait ones;
			// setNumColumns refreshes only on a real change, so calling it on each measure pass is
			// cheap.
			if (_deviceUtils.getCurrentOrientation() == Orientation.PORTRAIT) {
					if (width < 300.0f) {
						_adapter.setNumColumns(1);
					} else if (width < 512.0f) {
						_adapter.setNumColumns(2);
					} else if (width < 1024.0f) {
						_adapter.setNumColumns(3);
					} else {
						_adapter.setNumColumns(4);
					}
			} else {
					if(width < 400.0f){
						_adapter.setNumColumns(2);
					} else if (width < 500.0f) {
						_adapter.setNumColumns(3);
					} else if (width < 700.0f) {
						_adapter.setNumColumns(4);
					} else if (width < 1024.0f) {
						_adapter.setNumColumns(5);
					} else {
						_adapter.setNumColumns(6);
					}
				}
		}
	}

	private void addHeaders() {
		addEntitlementBanner();

		View spacerView = new View(getContext());
		spacerView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, _verticalSpacing));
		addHeaderView(spacerView);
	}

	private void addEntitlementBanner() {
		if (entitlementBannerConfigured()) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.view_entitlement_banner, null);
			_entitlementBanner = (EntitlementBannerView) view.findViewById(R.id.viewEntitlementBanner);
			// The banner starts hidden and is shown only if allowed, so right after setup
			// isShowingEntitlementBanner matches canShowEntitlementBanner.
			_entitlementBanner.setVisibility(View.GONE);
			addHeaderView(view);

			if (canShowEntitlementBanner()) {
				_entitlementBanner.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean canShowEntitlementBanner(){
		// The banner is shown unless the user is signed in and auto-hide is true; a null auto-hide
		// setting counts as false, so signed-in users still see it.
		return entitlementBannerConfigured() && !(_libraryModel.isSignedIn() && _bannerAutoHide != null  && _bannerAutoHide);
	}

	private boolean entitlementBannerConfigured(){
		// The banner counts as configured only when its assets are available and the settings
		// service's content-viewer check is false.
		return _bannerAvailable && !_settingsService.isAdobeContentViewer();
	}

	private boolean isShowingEntitlementBanner(){
		return entitlementBannerConfigured() && _entitlementBanner.getVisibility() != View.GONE; 
	}
}
