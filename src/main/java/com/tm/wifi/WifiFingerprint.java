/*
 * Compares consecutive Wi-Fi scans to estimate how much the radio environment changed. Each scan
 * is stored as a map from BSSID to a signal level clamped to 40–150, the previous map being a copy
 * of the last current one. computeDistance scores the difference between the two maps,
 * getChangePercent rescales that score to 0–100, and getFingerprint packs the AP count and the
 * capped score into a short hex string. Until two non-null scans exist the score is 0.
 */
package com.tm.wifi;

import android.net.wifi.ScanResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class WifiFingerprint {

    /**
     * Divides natural logs so the divergence terms are in base 2.
     */
    private final double LN_2 = Math.log(2.0D);
    private final int MIN_LEVEL = 40;
    private final int MAX_LEVEL = 150;
    private HashMap<String, WifiFingerprint.ApSample> previousAps = null;
    private HashMap<String, WifiFingerprint.ApSample> currentAps = null;
    /**
     * Number of distinct BSSIDs in the latest scan, as duplicates share one map key.
     */
    private long apCount = 0L;

    public WifiFingerprint(List<ScanResult> scanResults) {
        this.shiftScan(scanResults);
    }

    public final void update(List<ScanResult> scanResults) {
        this.shiftScan(scanResults);
    }

    private void shiftScan(List<ScanResult> scanResults) {
        // A null list leaves both scans unchanged.
        if(scanResults != null) {
            this.previousAps = null;
            HashMap<String, WifiFingerprint.ApSample> prev;
            if(this.currentAps == null) {
                prev = null;
            } else {
                prev = new HashMap<String, WifiFingerprint.ApSample>();
                Iterator<String> iterator = this.currentAps.keySet().iterator();

                while(iterator.hasNext()) {
                    String bssid = iterator.next();
                    // Each previous sample is rebuilt from the current level, which is already
                    // clamped, so the copy equals the old values.
                    prev.put(bssid, new ApSample(bssid, this.currentAps.get(bssid).getLevel()));
                }
            }

            this.previousAps = prev;
            this.currentAps = new HashMap<String, WifiFingerprint.ApSample>();
            Iterator<ScanResult> resultIterator = scanResults.iterator();

            while(resultIterator.hasNext()) {
                ScanResult scanResult = resultIterator.next();
                // Levels are stored as magnitudes: a scan level of -60 becomes 60, and -30 is
                // clamped up to 40; a later duplicate BSSID overwrites an earlier one.
                this.currentAps.put(scanResult.BSSID, new ApSample(scanResult.BSSID, Math.abs(scanResult.level)));
            }

            this.apCount = this.currentAps.size();
        }
    }

    // Divergence between the previous and the current scan over all seen access points, scaled by 2000.
    private long computeDistance() {
        long distance = 0L;
        if(this.currentAps != null) {
            if(this.previousAps == null) {
                distance = 0L;
            } else {
                Set<String> previousApsKeys = this.previousAps.keySet();
                Set<String> currentApsKeys = this.currentAps.keySet();
                // The union of both key sets decides which APs are compared, so an AP present in
                // only one scan still counts.
                HashSet<String> allApsKeys = new HashSet<String>();
                Iterator<String> keyIterator = previousApsKeys.iterator();

                String key;
                while(keyIterator.hasNext()) {
                    key = keyIterator.next();
                    allApsKeys.add(key);
                }

                keyIterator = currentApsKeys.iterator();

                while(keyIterator.hasNext()) {
                    key = keyIterator.next();
                    if(!allApsKeys.contains(key)) {
                        allApsKeys.add(key);
                    }
                }

                HashMap<String, WifiFingerprint.ApSample> currentSampleSet = new HashMap<String, WifiFingerprint.ApSample>(allApsKeys.size());
                HashMap<String, WifiFingerprint.ApSample> previousSampleSet = new HashMap<String, WifiFingerprint.ApSample>(allApsKeys.size());
                Iterator<String> allKeysIterator = allApsKeys.iterator();

                while(allKeysIterator.hasNext()) {
                    String apKey = allKeysIterator.next();
                    if(this.currentAps.keySet().contains(apKey)) {
                        currentSampleSet.put(apKey, new ApSample(apKey, this.currentAps.get(apKey).getLevel()));
                    } else {
                        // An AP missing from a scan gets the absent level, giving weight 40/150,
                        // about 0.267, against its level in the other scan.
                        currentSampleSet.put(apKey, new ApSample(apKey));
                    }

                    if(this.previousAps.keySet().contains(apKey)) {
                        previousSampleSet.put(apKey, new ApSample(apKey, this.previousAps.get(apKey).getLevel()));
                    } else {
                        previousSampleSet.put(apKey, new ApSample(apKey));
                    }
                }

                int size = currentSampleSet.size();
                if(size != previousSampleSet.size()) {
                    distance = 0L;
                } else {
                    double sum = 0.0D;
                    Iterator<String> iterator = currentSampleSet.keySet().iterator();

                    while(iterator.hasNext()) {
                        String bssid = iterator.next();
                        // Weights run from 1 at level 40 down to about 0.267 at 150, so strong
                        // signals, which have small magnitudes, dominate the score.
                        double currentWeight = (double)MIN_LEVEL / currentSampleSet.get(bssid).getLevel();
                        double previousWeight = (double)MIN_LEVEL / previousSampleSet.get(bssid).getLevel();
                        double meanWeight = (currentWeight + previousWeight) / 2.0D;
                        // Each AP term is never negative and is zero only when both levels are
                        // equal. For levels 40 and 80: currentWeight=1, previousWeight=0.5,
                        // meanWeight=0.75, term ≈ 0.415 - 0.292 = 0.123. With one AP, distance =
                        // round(0.123*2000) = 245.
                        double divergence = currentWeight * (Math.log(currentWeight / meanWeight) / this.LN_2);
                        divergence += previousWeight * (Math.log(previousWeight / meanWeight) / this.LN_2);
                        sum += divergence;
                    }

                    // The mean per-AP term times 2000, rounded; an unchanged environment gives 0.
                    distance = Math.round(sum / size * 2000.0D);
                }
            }
        }

        return distance;
    }

    public final long getChangePercent() {
        long percent = 0L;
        double distance = this.computeDistance();
        // Maps distance to percent linearly: 20 or less gives 0, 80 or more gives 100. For
        // distance 40: 0.02 - 0.01 = 0.01, divided by 0.03 is about 0.333, so 33.
        double ratio = distance / 2000.0D;
        ratio -= 0.01D;
        ratio /= 0.03D;
        if(ratio < 0.0D) {
            percent = 0L;
        } else if(ratio > 1.0D) {
            percent = 100L;
        } else {
            percent = Math.round(ratio * 100.0D);
        }

        return percent;
    }

    public final String getFingerprint() {
        String result = "|";
        // Example: 12 APs and distance 300 give "|c|ff", the distance being capped at 255 before
        // hex conversion.
        result = result + Long.toHexString(this.apCount);
        long distance = this.computeDistance();
        if(distance > 255L) {
            distance = 255L;
        }

        result = result + "|";
        result = result + Long.toHexString(distance);
        return result;
    }

    /**
     * Non-static inner class, so it reads the outer instance's MIN_LEVEL and MAX_LEVEL.
     */
    private final class ApSample {

        private String bssid;
        private int level;

        public ApSample(String bssid) {
            this.bssid = bssid;
            // MAX_LEVEL (150) marks an AP absent from a scan.
            this.level = MAX_LEVEL;
        }

        public ApSample(String bssid, int level) {
            this.bssid = bssid;
            // Clamps every stored level to 40–150, so weights stay finite and within 0.267 to 1.
            if(level < MIN_LEVEL) {
                this.level = MIN_LEVEL;
            } else if(level > MAX_LEVEL) {
                this.level = MAX_LEVEL;
            } else {
                this.level = level;
            }

        }

        public final int getLevel() {
            return this.level;
        }

        @Override
        public final String toString() {
            // Absent (level MAX_LEVEL, 150) and null-BSSID samples print as "".
            return this.bssid == null?"":(this.level == MAX_LEVEL?"":this.bssid + "#" + this.level + "#");
        }
    }
}
