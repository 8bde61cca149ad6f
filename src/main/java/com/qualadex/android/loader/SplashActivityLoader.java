package com.qualadex.android.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.apptimize.Apptimize;
import com.qualadex.android.AssetHelper;
import com.qualadex.android.Debug;
import com.qualadex.android.HumankitHelper;
import com.qualadex.android.R;
import com.qualadex.android.SplashLoaderResults;
import com.qualadex.android.TimePeriod;
import com.qualadex.android.TopicsMigrationHelper;
import com.qualadex.android.UserHelper;
import com.qualadex.android.UserUtils;
import com.qualadex.android.Utils;
import com.qualadex.android.analytics.Analytics;
import com.qualadex.android.annotation.Api;
import com.qualadex.android.fdb.FdbData;
import com.qualadex.android.model.App;
import com.qualadex.android.model.AppAsset;
import com.qualadex.android.model.FlashcardState;
import com.qualadex.android.model.FlashcardStatus;
import com.qualadex.android.model.PurchaseOrderAsset;
import com.qualadex.android.model.UserAsset;
import com.qualadex.android.model.UserCertificationAsset;
import com.qualadex.android.sync.SyncUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Prepares app state behind the splash screen. It rebuilds singletons, syncs and cleans up user
 * data, looks up subscription trial periods, and keeps the splash visible for at least
 * START_DELAY.
 */
public class SplashActivityLoader extends AsyncTaskLoader<SplashLoaderResults> {

	/**
	 * Minimum splash time in milliseconds.
	 */
	private static final long START_DELAY = 2000;

	private Bundle mArgs;
	private SplashLoaderResults mSplashLoaderResults;

	public SplashActivityLoader(@NonNull Context context, @Nullable Bundle args) {
		super(context);

		mArgs = args;
	}

	@Override
	protected void onStartLoading() {
		if (mSplashLoaderResults == null) {
			forceLoad();
		}
	}

	@Override
	public SplashLoaderResults loadInBackground() {
		Debug.v();

		final long timeStart = System.currentTimeMillis();
		final Context context = getContext();

		// Reset the App singleton to guarantee we have the most up to date version of it
		App.destroy();
		App.getInstance(context);

		// Reset statuses to guarantee we have the most up to date version of them
		FlashcardStatus.destroy();
		FlashcardStatus.getInstance(context);

		// Update FlashcarStatuses with new topic associations
		TopicsMigrationHelper.destroy();
		TopicsMigrationHelper.getInstance().init(context);

		// Create the sync account
		SyncUtils.setupSyncAccount(context);
		UserUtils.restoreUserForAppReset(context);

		// Update user data
		UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
		if (userAsset != null) {
			boolean shouldSyncOnStartup = userAsset.isTester() || userAsset.isPreviewer();
			Debug.v("shouldSyncOnStartup: %b", shouldSyncOnStartup);

			// Only sync for testers and previewers
			if (shouldSyncOnStartup) {
				Debug.v("Starting sync");
				SyncUtils.syncContent();
			}

			// Download all flashcard states
			Debug.v("Starting state download");
			SyncUtils.downloadStates(context, userAsset);

			// Clean up states
			Debug.v("Cleaning up states");
			List<FlashcardState> flashcardStates = AssetHelper.loadFlashcardStates(context.getContentResolver(), userAsset, false, true);
			for (FlashcardState flashcardState : flashcardStates) {
				// The check uses the state's image url, but the file deleted is the one resolved
				// from its local image url.
				if (Utils.getImagePathIfExists(context, flashcardState.getImageUrl(), false) != null) {
					// Delete the local copy of the state image
					Utils.deleteFile(Utils.getImagePathIfExists(context, flashcardState.getLocalImageUrl(), false));
				}
			}

			// Update sync preferences based on the sync logic
			SyncUtils.updateSyncLogic(context, userAsset);

			// Update and set Localytics Customers values
			UserAsset updatedUserAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
			if (updatedUserAsset != null) {
				HashMap<String, String> customerValues = new HashMap<>();

				// Bundle.getInt returns 0 when the key is absent, so "0" is sent in that case.
				if (mArgs != null) {
					String key = context.getString(R.string.property_result_code);
					customerValues.put(key, String.valueOf(mArgs.getInt(key)));
				}

				customerValues.put(context.getString(R.string.first_name), updatedUserAsset.getFirstName());

				Analytics.getInstance().identify(customerValues);

				if (updatedUserAsset.isABTestOptOut()) {
					// Disable Apptimize if the user opted out of AB tests
					Apptimize.disable();
				}
			}

			AppAsset appAsset = App.getInstance(context);
			if ("Subscription".equals(appAsset.getPurchaseOrderTypeName())) {
				// Look up the trial periods of the subscription products
				ArrayList<PurchaseOrderAsset> purchaseOrders = AssetHelper.loadAllPurchaseOrders(context.getContentResolver(), "Subscription");
				// With no subscription orders there is no billing query and no wait.
				if (purchaseOrders.size() != 0) {
					final ArrayList<String> skus = new ArrayList<>();
					for (PurchaseOrderAsset purchaseOrder : purchaseOrders) {
						String googleProductId = purchaseOrder.getGoogleProductId();
						skus.add(googleProductId);
					}

					final SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(skus).build();

					try {
						// Each path through the billing callbacks counts this down once. The
						// loader thread blocks on it below.
						CountDownLatch billingClientLatch = new CountDownLatch(1);

						// Post on UI thread
						new Handler(Looper.getMainLooper()).post(() -> {
							Debug.v("Starting billing client");

							BillingClient billingClient = BillingClient.newBuilder(context).setListener((billingResponseCode, purchases) -> {
								// Do not send a notification for updated payment info here
								// Leave this callback blank
							}).build();

							billingClient.startConnection(new BillingClientStateListener() {
								// Setup the app asset's trial period
								private void setSubscriptionTrialPeriod() {
									billingClient.querySkuDetailsAsync(skuDetailsParams, (responseCode, skuDetailsList) -> {
										if (responseCode == BillingClient.BillingResponse.OK) {
											// Stays 0 when no product reports a trial. The longest
											// trial wins, so trials of 7 and 14 days give 14.
											int trialPeriod = 0;
											for (SkuDetails skuDetails : skuDetailsList) {
												String freeTrialPeriod = skuDetails.getFreeTrialPeriod();
												int parsedValue = TimePeriod.parse(freeTrialPeriod).getDays();
												if (trialPeriod < parsedValue) {
													// Report the longest trial period in days
													// * Trial periods can be in months or years, so converting to days
													trialPeriod = parsedValue;
												}
											}

											Debug.v("Trial Period %s", trialPeriod);
											appAsset.setSubscriptionTrialPeriod(trialPeriod);
										}

										// Released whether or not the details query succeeded.
										billingClientLatch.countDown();
									});
								}

								@Override
								public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
									if (billingResponseCode == BillingClient.BillingResponse.OK) {
										// Check if the customer has a subscription with a trial period
										// * Retrieve trial periods with a non-null purchase history
										billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (responseCode, purchasesList) -> {
											// A failed history query or an empty history also goes
											// on to set the trial period.
											if (responseCode == BillingClient.BillingResponse.OK && purchasesList.size() != 0) {
												ArrayList<String> skuUrls = new ArrayList<>();
												for (Purchase purchase : purchasesList) {
													Debug.v("Previously purchased sku: %s", purchase);
													skuUrls.add(purchase.getSku());
												}

												SkuDetailsParams.Builder trialPeriodSkuDetailsParams = SkuDetailsParams.newBuilder();
												trialPeriodSkuDetailsParams.setType(BillingClient.SkuType.SUBS);
												trialPeriodSkuDetailsParams.setSkusList(skuUrls);

												// Pass SUBS and the SKU_DETAILS_PARAMS to the query
												billingClient.querySkuDetailsAsync(trialPeriodSkuDetailsParams.build(), (int responseCode1, List<SkuDetails> skuDetailsList) -> {
													// If any previously purchased sku has a trial, the
													// trial period is left unset. A failed query falls
													// through to setting it.
													if (responseCode1 == BillingClient.BillingResponse.OK) {
														// Stop if a previously purchased sku already has a trial
														for (final SkuDetails skuDetails : skuDetailsList) {
															String freeTrialPeriod = skuDetails.getFreeTrialPeriod();
															if (!TextUtils.isEmpty(freeTrialPeriod)) {
																billingClientLatch.countDown();
																return;
															}
														}
													}

													setSubscriptionTrialPeriod();
												});
											} else {
												// No previous purchases
												setSubscriptionTrialPeriod();
											}
										});
									} else {
										// A failed setup releases the wait without setting a trial
										// period.
										billingClientLatch.countDown();
									}
								}

								// A disconnect does not release the latch. The 20 second timeout
								// bounds the wait instead.
								@Override
								public void onBillingServiceDisconnected() {
								}
							});
						});

						Debug.v("Waiting for billing client. Timeout 20 seconds");
						// The result of await is ignored. After 20 seconds loading continues
						// whether or not the trial period was set.
						billingClientLatch.await(20, TimeUnit.SECONDS);
					} catch (Exception e) {
						// Any failure while posting or waiting is printed, and loading goes on.
						e.printStackTrace();
					}
				}
			}
		}

		// Initialize Flash Data Bank asset
		FdbData.getInstance().initialize(context);

		// Initialize Humankit asset
		HumankitHelper.getInstance().initialize(context);

		boolean requiresOnlineConnection = requiresOnlineConnection(context);

		long loadTime = System.currentTimeMillis() - timeStart;
		// For example, a 500 ms load sleeps a further 1500 ms, and a 2500 ms load does not sleep.
		long remainingDelay = START_DELAY - loadTime;

		// If the loading time finished before the START_DELAY, wait some extra time so user doesn't just see a split second Splash Screen flash
		if (remainingDelay > 0) {
			try {
				Thread.sleep(remainingDelay);
			} catch (InterruptedException e) {
				// An interrupt only shortens the wait. The cancellation check below still runs.
				Debug.v(e);
			}
		}

		// The side effects above have already happened even when this returns null.
		if (isLoadInBackgroundCanceled()) {
			return null;
		}

		long timeEnd = System.currentTimeMillis();

		Debug.v("time: %dms", (timeEnd - timeStart));

		mSplashLoaderResults = new SplashLoaderResults();
		mSplashLoaderResults.requiresOnlineConnection = requiresOnlineConnection;

		// Check if there is an upgrade that should be notified to the user
		if (!UserHelper.hasViewedUpgradeScreenPopup(context)) {
			final int MIN_NUM_SESSIONS = 1;

			int currentSessions = Analytics.getInstance().getLocalyticsDimensionAsInt(9);
			// The popup is shown only after more than MIN_NUM_SESSIONS, and only when the highest
			// non-trial active order is free.
			if (currentSessions > MIN_NUM_SESSIONS) {
				PurchaseOrderAsset activePurchaseOrder = UserHelper.getUpgradeStatus(context).highestNonTrialActivePurchaseOrder;
				if (activePurchaseOrder != null && activePurchaseOrder.isFree()) {
					mSplashLoaderResults.showUpgrade = true;
				}
			}
		}

		if (mArgs != null) {
			// Null when the key is absent.
			mSplashLoaderResults.message = mArgs.getString("user_action");
		}

		return mSplashLoaderResults;
	}

	/**
	 * True only when there is a user, some certification has a positive period, and the last state
	 * update is older than the longest such period.
	 */
	private boolean requiresOnlineConnection(@NonNull Context context) {
		Debug.v();

		boolean requiresOnlineConnection = false;

		UserAsset userAsset = AssetHelper.loadUser(context, UserHelper.getActiveUser(context));
		if (userAsset != null) {
			// Find the maximum number of days an app user can spend before syncing
			int maxNonSyncDays = 0;
			List<UserCertificationAsset> userCerts = AssetHelper.loadUserCertifications(context, false, false);
			for (UserCertificationAsset userCert : userCerts) {
				int days = userCert.getCertificationAsset().getDaysInPeriod();
				if (days > maxNonSyncDays) {
					maxNonSyncDays = days;
				}
			}
			Debug.v("maxNonSyncDays: %d", maxNonSyncDays);

			if (maxNonSyncDays > 0) {
				// The stored value is in seconds and is scaled to milliseconds. With 30 days the
				// limit is 2,592,000,000 ms.
				long lastUpdateAt = SyncUtils.getLastUpdateAtForUserStates(context, userAsset, UserAsset.class.getAnnotation(Api.class).path()) * 1000L;

				long now = System.currentTimeMillis();
				long lastSyncMaxLimit = TimeUnit.DAYS.toMillis(maxNonSyncDays);
				if (now - lastUpdateAt > lastSyncMaxLimit) {
					requiresOnlineConnection = true;
				}
			}
		}

		Debug.v("requiresOnlineConnection: %b", requiresOnlineConnection);

		return requiresOnlineConnection;
	}
}
