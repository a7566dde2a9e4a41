/*
 * Reads per-app and device-wide byte counters from Android's TrafficStats and turns byte counts
 * into display strings. The device-wide figure is derived from the per-app one by subtraction.
 */
package com.galdalio.clash.conf;

import android.net.TrafficStats;

public class TrafficMonitor {

    /**
     * 获取应用自身的总流量（下载+上传）
     */
    public static long getAppMobileTraffic() {
        // Sums the bytes received and sent by this app's UID across all interfaces.
        long mobileRxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        long mobileTxBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        return mobileRxBytes + mobileTxBytes;
    }

    /**
     * 设备总流量（下载+上传）减去应用自身的流量
     */
    public static long getAppWifiTraffic() {
        long totalRxBytes = TrafficStats.getTotalRxBytes();
        long totalTxBytes = TrafficStats.getTotalTxBytes();
        return totalRxBytes + totalTxBytes - getAppMobileTraffic();
    }

    /**
     * 格式化流量数据（单位：B/KB/MB/GB）
     */
    public static String formatTraffic(long traffic) {
        // Thresholds step by 1024: 1536 is not below 1024 but is below 1048576, so it takes the KB
        // branch and prints 1.50 KB.
        if (traffic < 1024) {
            return traffic + " B";
        } else if (traffic < 1024 * 1024) {
            return String.format("%.2f KB", (double) traffic / 1024);
        } else if (traffic < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", (double) traffic / (1024 * 1024));
        } else {
            return String.format("%.2f GB", (double) traffic / (1024 * 1024 * 1024));
        }
    }
}
