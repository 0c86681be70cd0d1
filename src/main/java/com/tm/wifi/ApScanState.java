/*
 * Tracks one access point, the one whose BSSID is in lastBssid, refreshing its frequency, level
 * and SSID from a scan result list, and counts how many scanned entries fall on each frequency.
 * Scan and update times are kept as longs and exposed as strings.
 */
package com.tm.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.util.SparseIntArray;

import java.util.Iterator;
import java.util.List;

public final class ApScanState {

    long firstSeenTime;
    String lastBssid;
    private long scanTime;
    String ssid;
    int level;
    NetworkInfo.State state;
    int frequency;
    int scanCount;
    SparseIntArray frequencyHistogram;
    private long updateTime;

    public ApScanState() {
        this.scanTime = 0L;
        this.updateTime = 0L;
        this.lastBssid = "";
        // The constructor leaves ssid null while reset sets it to an empty string.
        this.ssid = null;
        this.level = 0;
        this.state = NetworkInfo.State.UNKNOWN;
        this.frequency = 0;
        this.scanCount = 0;
        this.frequencyHistogram = new SparseIntArray();
    }

    public final void reset() {
        this.lastBssid = "";
        this.ssid = "";
        this.level = 0;
        this.state = NetworkInfo.State.UNKNOWN;
        this.frequency = 0;
        this.scanCount = 0;
        this.frequencyHistogram.clear();
        this.scanTime = 0L;
        this.updateTime = 0L;
    }

    public final void updateScanResults(List<ScanResult> results, long elapsedRealtime, long scanTime, boolean keepRawSsid) {
        // Skipped when no BSSID is known, the list is null, or the scan is 300000 ms (five
        // minutes) or older relative to elapsedRealtime.
        if(this.lastBssid != null && this.lastBssid.length() > 0 && results != null && elapsedRealtime - scanTime < 300000) {
            this.frequencyHistogram.clear();
            Iterator<ScanResult> iterator = results.iterator();
            while(true) {
                if(!iterator.hasNext()) {
                    break;
                }

                ScanResult result = iterator.next();
                // get returns 0 for a frequency not yet seen, so the first hit stores 1; three
                // results on 2412 leave 2412 mapped to 3.
                Integer count = Integer.valueOf(this.frequencyHistogram.get(result.frequency));
                this.frequencyHistogram.put(result.frequency, ++count);
                if(result.BSSID != null && result.BSSID.equals(this.lastBssid)) {
                    this.frequency = result.frequency;
                    this.level = result.level;
                    // keepRawSsid stores the SSID as reported; otherwise it passes through the
                    // whitelist and mask.
                    if(keepRawSsid) {
                        this.ssid = result.SSID;
                    }
                    else {
                        this.ssid = SsidHelper.normalizeSsid(result.SSID);
                    }
                }
            }
        }
    }

    public final void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    public final String getScanTime() {
        // Values outside the int range become "0" rather than their digits; 2147483648 yields "0".
        return (this.scanTime <= Integer.MAX_VALUE && this.scanTime >= Integer.MIN_VALUE ? Long.valueOf(this.scanTime).toString() : "0");
    }

    public final void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public final String getUpdateTime() {
        return (this.updateTime <= Integer.MAX_VALUE && this.updateTime >= Integer.MIN_VALUE ? Long.valueOf(this.updateTime).toString() : "0");
    }
}
