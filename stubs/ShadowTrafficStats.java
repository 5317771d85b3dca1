/*
 * Stand-in for the device's traffic counters: under Robolectric TrafficStats answers -1, so this
 * shadow (registered in stubs/robolectric.properties) answers this machine's own byte counters,
 * all interfaces of /proc/net/dev added up.
 */
package stubs;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@Implements(TrafficStats.class)
public class ShadowTrafficStats {

    @Implementation
    protected static long getTotalRxBytes() {
        return total(0);
    }

    @Implementation
    protected static long getTotalTxBytes() {
        return total(8);
    }

    /** Column 0 of each interface's counters is received bytes, column 8 sent bytes. */
    private static long total(int column) {
        try {
            List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
            long sum = 0;
            for (String line : lines.subList(2, lines.size())) {
                sum += Long.parseLong(line.substring(line.indexOf(':') + 1).trim().split("\\s+")[column]);
            }
            return sum;
        } catch (IOException e) {
            return -1;
        }
    }
}
