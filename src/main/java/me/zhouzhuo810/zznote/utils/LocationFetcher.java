/*
 * Fetches one location fix from the best enabled provider, saves the coordinates and fetch time to
 * preferences, asks a cloud API to turn them into an address, and hands the joined address to a
 * callback. requestLocation stores the callback, shows the activity's dialog and registers
 * locationListener, which unregisters itself after the first non-null fix. The address request is
 * bound to the activity's ON_DESTROY through AutoDispose. Its result and error handlers also check
 * isDestroyed before they close the dialog or show a toast.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.functions.Consumer;

import me.zhouzhuo810.magpiex.utils.ActivityUtils;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.LocationResultEntity;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

public class LocationFetcher {
    private LocationManager locationManager;
    private BaseActivity activity;

    public LocationFetcher(BaseActivity act) {
        locationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        this.activity = act;
    }

    /**
     * Concatenates the parts with no separator, turning null parts into empty text. For example
     * ("A", null, "B") gives "AB", and a null or empty array gives "".
     */
    public static String joinAddress(String... adds) {
        if (adds == null || adds.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String str : adds) {
            sb.append(str == null ? "" : str);
        }
        return sb.toString();
    }

    /**
     * One-shot listener shared by requestLocation and stopUpdates. It reads the callback field
     * when a fix arrives, not when the request was made.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            if (location != null) {
                // The preference writes and the address request run only when a callback is set.
                // The listener is removed for any non-null fix either way.
                if (callback != null) {
                    PreferenceUtils.putString2("lat", location.getLatitude()+"");
                    PreferenceUtils.putString2("lng", location.getLongitude()+"");
                    // Time is stored in whole seconds: milliseconds divided by 1000 and truncated,
                    // so 1234567 ms is stored as "1234".
                    PreferenceUtils.putString2("loc_time", (System.currentTimeMillis()/1000)+"");
                    cloudapi.AliyunCloudApi.getApi().getLocation(DeviceUtils.getOpenId(), DeviceUtils.getAccessKey(), location.getLatitude(), location
                            .getLongitude())
                            .compose(AsyncUtils.applySchedulers())
                            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity, Lifecycle.Event.ON_DESTROY)))
                            .subscribe(new Consumer<LocationResultEntity>() {
                                @Override
                                public void accept(LocationResultEntity entity) {
                                    // The response can arrive after the activity is gone, so the
                                    // dialog and toast are skipped in that case.
                                    if (ActivityUtils.isDestroyed(activity)) {
                                        return;
                                    }
                                    activity.closeDialog();
                                    // Only code 1 with non-null data counts as success. Any other
                                    // reply shows the server's message instead of calling back.
                                    if (entity.getCode() == 1 && entity.getData() != null) {
                                        String address = joinAddress(
                                                entity.getData().getProvince(),
                                                entity.getData().getCity(),
                                                entity.getData().getDistrict(),
                                                entity.getData().getStreet(),
                                                entity.getData().getStreet_number());
                                        callback.onAddressResolved(address);
                                    } else {
                                        ToastHelper.showShortToast(entity.getMsg());
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    if (ActivityUtils.isDestroyed(activity)) {
                                        return;
                                    }
                                    activity.closeDialog();
                                    ToastHelper.showShortToast(activity.getString(R.string.failed_to_get_location));
                                }
                            });
                }
                // Unregistering on the first non-null fix makes each request a single fix. A null
                // location leaves the listener registered.
                locationManager.removeUpdates(this);
            }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Set by requestLocation and replaced on every call. Only the latest caller is notified.
     */
    LocationCallback callback;

    public interface LocationCallback {
        void onAddressResolved(String address);
    }

    /**
     * Unregisters the listener so no later fix reaches it. Without this call it stays registered
     * until a non-null fix arrives.
     */
    public void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Uses getBestProvider with a default Criteria and enabledOnly set to true. Location
     * permission must already be granted before this call.
     */
    public void requestLocation(LocationCallback callback) {
        this.callback = callback;
        activity.showDialog();
        String bestProvider = locationManager.getBestProvider(new Criteria(), true);
        // No provider, or only the passive one, counts as no location source. The passive provider
        // delivers only fixes that other requests trigger.
        if (bestProvider == null || LocationManager.PASSIVE_PROVIDER.equals(bestProvider)) {
            if (this.callback != null) {
                if (!ActivityUtils.isDestroyed(activity)) {
                    activity.closeDialog();
                }
                ToastHelper.showShortToast(activity.getString(R.string.failed_to_get_location));
            }
            // Returns without registering the listener. The toast shows only when a callback was
            // given.
            return;
        }
        //noinspection MissingPermission
        locationManager.requestLocationUpdates(bestProvider, 1000, 10, locationListener);
    }
}
