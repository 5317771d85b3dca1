package com.ixnebex.netpulsemain;

import static org.junit.Assert.assertEquals;

import com.ixnebex.netpulsemain.utils.AppLogger;
import com.ixnebex.netpulsemain.utils.TestKt;
import com.ixnebex.netpulsemain.utils.Utils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class UtilsTest {

    @Test
    public void sortByValueMax3KeepsTheThreeFastestInOrder() {
        HashMap<String, Long> latencies = new HashMap<>();
        latencies.put("d", 40L);
        latencies.put("a", 5L);
        latencies.put("c", 30L);
        latencies.put("b", 12L);

        assertEquals(List.of("a", "b", "c"), new ArrayList<>(Utils.sortByValueMax3(latencies).keySet()));
        latencies.remove("d");
        latencies.remove("c");
        assertEquals(List.of("a", "b"), new ArrayList<>(Utils.sortByValueMax3(latencies).keySet()));
    }

    @Test
    public void testKtMainPrintsTheFormattedValue() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            TestKt.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("value : 01.7", printed.toString());
    }

    @Test
    public void loggerFormatsEachArgumentIntoItsPlaceholder() {
        List<String> logged = new ArrayList<>();
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(tag + ": " + message);
            }
        };
        Timber.plant(tree);
        try {
            AppLogger.e("T", "%s took %d ms", "a", 5);
            AppLogger.d("T", new RuntimeException("x"), "%s=%s", "k", "v");
            AppLogger.e("T", "loss 100%");
        } finally {
            Timber.uproot(tree);
        }
        assertEquals("T: a took 5 ms", logged.get(0));
        assertEquals("T: k=v", logged.get(1).split("\n")[0]);
        assertEquals("T: loss 100%", logged.get(2));
    }

    @Test
    public void roundingParsesUnderACommaDecimalLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1.23, Utils.roundTwoDecimals(1.234), 0);
            assertEquals(2.5, Utils.roundOneDecimal(2.46), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void formatDateKeepsADateItCannotParse() {
        assertEquals("2024-03-05", Utils.formatDate("2024-03-05"));
    }
}
