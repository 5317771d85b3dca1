package com.ixnebex.netpulsemain;

import static org.junit.Assert.assertEquals;

import com.ixnebex.netpulsemain.utils.TestKt;
import com.ixnebex.netpulsemain.utils.Utils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
}
