package com.elrivik.andersen.patternbook.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.library.model.Marketplace;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Settings provider. TODO: Thread safety
 */
@Singleton
public class SettingsService
{
	private Map<String, Object>			_settings;
	private ConfigService				_configService;
	private LocalSettingsReader			_localSettingsReader;
	private BackgroundExecutor			_backgroundExecutor;
	private NetworkUtils				_networkUtils;

	static Map<String, String> _endpointMap;
	static
	{
		_endpointMap = new HashMap<String, String>();
		_endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
		_endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
		_endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
		_endpointMap.put("Endpoints/FulfillmentEdge", "edge");
		_endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
		_endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
		_endpointMap.put("Endpoints/LoggingService", "logging");
	}	

	private Runnable _endpointSettingsRefresher = new Runnable()
	{
		@Override
		public synchronized void run()
		{
			if(!_configService.hasRetrievedEndpoints())
			{
				ConfigService.ViewerRoleResponse endpoints = _configService.getViewerRoleEndpoints(
					getString("Endpoints/ConfigurationServiceOrigin"),
					getString("AccountId"),
					getString("IntegratorId"),
					null);

				if(_configService.hasRetrievedEndpoints())
				{
					// The keys in endpoints are of the format shown in _endpointMap.  Transform
					// into our keys
					DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
					for(Map.Entry<String, String> entry : _endpointMap.entrySet())
					{
						DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + entry.getKey() + " : " + endpoints.endpoints.get(entry.getValue()));
						String endpointUrl = endpoints.endpoints.get(entry.getValue());
						if(_settings.containsKey(entry.getKey())){
							// If there is a default value, then prepend the path to it
							endpointUrl = replaceRootPath(endpointUrl, _settings.get(entry.getKey()).toString());
						} 
						_settings.put(entry.getKey(), endpointUrl);
					}

					_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
				}
			}
		}
		

	};

	private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
	{
		@Override public void onDispatch(NetworkInfo networkInfo)
		{
			if(_networkUtils.isOnline())
			{
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			}
		}
	};

	/* ------------------------------------------------------------ */
	/** Injectable constructor.
	 */
	@Inject
	public SettingsService(ConfigService configService, LocalSettingsReader localSettingsReader, BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils)
	{
		_configService = configService;
		_localSettingsReader = localSettingsReader;
		_backgroundExecutor = backgroundExecutor;
		_networkUtils = networkUtils;

		_settings = _localSettingsReader.getSettings();

		if(!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")))
		{
			if(_networkUtils.isOnline())
			{
				_backgroundExecutor.execute(_endpointSettingsRefresher);
			}
			else
			{
				// Add a signal handler to refresh when the network comes back
				_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
			}
		}
		else
		{
			DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
		}
	}

	private String replaceRootPath(String endpointUrl, String settingValue)
	{
		URL subEndpoint = null;
		URL mainEndpoint = null;
		try{
			mainEndpoint = new URL(endpointUrl);

		} catch(MalformedURLException e){
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + endpointUrl);
			return settingValue;
		}
		try{
			subEndpoint = new URL(settingValue);
		} catch(MalformedURLException e){
			DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + settingValue);
			return settingValue;
		}

		try
		{
			mainEndpoint = new URL(mainEndpoint.getProtocol(), mainEndpoint.getHost(), mainEndpoint.getPort(), mainEndpoint.getPath() + subEndpoint.getPath());
		}
		catch(MalformedURLException e)
		{
			DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
		}

		return mainEndpoint.toString();
	}

	/* ------------------------------------------------------------ */
	/** Returns the String value associated with this key.
	 */
	public String getString(String key)
	{
		// If we try to read an endpoint, make sure the config service
		// hasn't successfully been retrieved and the network is up
		if(_endpointMap.containsKey(key))
		{
			if(!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")) &&
				!_configService.hasRetrievedEndpoints() && _networkUtils.isOnline())
			{
				// Ensure it is fresh
				_endpointSettingsRefresher.run();
			}
		}

		return (String) _settings.get(key);
	}

	/* ------------------------------------------------------------ */
	/** Returns the Integer equivalent of the String value associated with this key,
	 * or null if it's not a properly formed number.
	 */
	public Integer getInteger(String key)
	{
		String value = getString(key);
		return value != null ? Ints.tryParse(value) : null;
	}

	/* ------------------------------------------------------------ */
	/** Returns the Float equivalent of the String value associated with this key,
	 * or null if it's not a properly formed float.
	 */
	public Float getFloat(String key)
	{
		String value = getString(key);
		return value != null ? Floats.tryParse(value) : null;
	}

	/* ------------------------------------------------------------ */
	/** Returns the Boolean equivalent of the String value associated with this key.
	 * The comparison is case-insensitive and a null value is returned if the string
	 * does not exactly match "true" or "false".
	 */
	public Boolean getBoolean(String key)
	{
		Boolean result = null;
		String value = getString(key);
		if(value != null)
		{
			if("true".equalsIgnoreCase(value))
			{
				result = Boolean.valueOf(true);
			}
			else if("false".equalsIgnoreCase(value))
			{
				result = Boolean.valueOf(false);
			}
		}

		return result;
	}

	/* ------------------------------------------------------------ */
	public Marketplace getMarketplace()
	{
		Marketplace result;
		try
		{
			String marketplaceString = getString("Marketplace");
			if(marketplaceString.equals("GooglePlay"))
			{
				result = Marketplace.GOOGLE;
			}
			else if(marketplaceString.equals("Amazon"))
			{
				result = Marketplace.AMAZON;
			}
			else if(marketplaceString.equals("Samsung"))
			{
				result = Marketplace.SAMSUNG;
			}
			else
			{
				result = Marketplace.NONE;
			}
		}
		catch (Throwable t)
		{
			result = Marketplace.NONE;
		}

		return result;
	}

	/* ------------------------------------------------------------ */
	@SuppressWarnings("unchecked")
	public Collection<TargetDimension> getSupportedRenditions()
	{
		return (Collection<TargetDimension>) _settings.get("SupportedRenditions");
	}

	/* ------------------------------------------------------------ */
	public String getSupportedRenditionsAsServerString()
	{
		Collection<TargetDimension> renditions = getSupportedRenditions();
		return renditions != null && renditions.size() > 0 ? Joiner.on(",").join(renditions) : null;
	}

	/* ------------------------------------------------------------ */
	/**
	 * Determine if we are an Adobe Content Viewer.
	 */
	public boolean isAdobeContentViewer()
	{
		return Strings.isNullOrEmpty(getString("AccountId"));
	}
}
