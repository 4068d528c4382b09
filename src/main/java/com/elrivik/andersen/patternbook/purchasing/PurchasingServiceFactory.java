package com.elrivik.andersen.patternbook.purchasing;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.model.Marketplace;
import com.elrivik.andersen.patternbook.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public
class PurchasingServiceFactory
{

	@Inject LoggingService _loggingService;
	@Inject SettingsService _settingsService;

	private PurchasingService enabledPurchasingService = null;

	@Inject
	public PurchasingServiceFactory() {}

	/**
	 * Returns a PurchasingService object based on the configured marketplace.
	 * The service is created once and reused afterwards.
	 *
	 * @return PurchasingService object, or null if the marketplace has no purchasing service
	 */
	public synchronized PurchasingService getPurchasingService()
	{
		if (enabledPurchasingService == null)
		{
			if (_settingsService.getMarketplace() == Marketplace.GOOGLE)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
				enabledPurchasingService = new GooglePurchasingService(_loggingService);
			}
			else if (_settingsService.getMarketplace() == Marketplace.AMAZON)
			{
				DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
				enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
			}
		}
		return enabledPurchasingService;
	}
}
