/*
 * Obtains one good position fix for the shared mLocation field. getLocation requests updates from
 * both the GPS and network providers. Each listener keeps a new fix only if isBetterLocation
 * prefers it over the current one, then unregisters itself once any fix is held. A better GPS fix
 * also stops network updates. removeListener stops both listeners, and does anything only after
 * getLocation has stored the manager.
 */
package com.veldetra.gaia;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.apache.cordova.LOG;

/**
 * 获取经纬度
 */

public class LocationUtil {
    /**
     * 当前最好的定位
     */
    Location mLocation;

    /**
     * 基于网络的定位
     */
    LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The first fix is always accepted because mLocation starts null, so each listener
            // removes itself after its first callback.
            if (isBetterLocation(location, mLocation)) {
                mLocation = location;
            }
            if (mLocation != null) {
                mLocationManager.removeUpdates(this);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LOG.e("network定位信息", ":" + provider + "status:" + status + "extras:" + extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            LOG.e("network定位信息onProviderDisabled", ":" + provider);

        }

        @Override
        public void onProviderDisabled(String provider) {
            LOG.e("network定位信息onProviderDisabled", ":" + provider);
        }
    };
    /**
     * 基于GPS的定位
     */
    LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (isBetterLocation(location, mLocation)) {
                // A preferred GPS fix also stops the network listener, so a coarser fix cannot
                // follow it.
                mLocationManager.removeUpdates(networkListener);
                mLocation = location;
            }
            if (mLocation != null) {
                mLocationManager.removeUpdates(this);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            LOG.e("gpsLocation定位信息onProviderDisabled", ":" + provider);


        }

        @Override
        public void onProviderEnabled(String provider) {
            LOG.e("gpsLocation定位信息onProviderEnabled", ":" + provider);

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LOG.e("gpsLocation定位信息", ":" + provider + "status:" + status + "extras:" + extras);

        }
    };
    LocationManager mLocationManager;

    public void getLocation(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of 0 deliver every update the provider produces; without
        // location permission this call throws SecurityException.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
    }

    public void removeListener() {
        // Guards against calling this before getLocation has set the manager.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(networkListener);
            mLocationManager.removeUpdates(gpsLocationListener);
        }
    }

    /**
     * 比较更好的location
     * 当传入的参数条件符合时return
     */
    protected static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // 一个新的地理位置
        if (currentBestLocation == null) {
            // With no current fix, any new fix wins.
            return true;
        }

        // 检查新位置比当前位置新还是旧
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Example: a fix 3 minutes newer returns true regardless of accuracy, and one 3 minutes
        // older returns false.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // 如果新位置比当前位置新了超过2分钟，使用新的地理位置
        if (isSignificantlyNewer) {
            return true;
            // 如果新的地理位置比当前位置旧了超过2分钟，不使用
        } else if (isSignificantlyOlder) {
            return false;
        }

        // 检查地理位置的准确性
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // 检查两个地理位置是否来自相同的提供者
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // 决定是否应该使用地理位置
        if (isMoreAccurate) {
            // Example within two minutes: a new accuracy of 50 against 30 gives delta 20. A newer
            // fix is then accepted only from the same provider, since 20 is not over 200.
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * 判断位置新旧的时间阈值（2分钟）
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Null-safe comparison: two null providers count as the same.
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
