package com.ixnebex.netpulsemain.bus;

public class AppEvent {

    public static class EventStartSpeedTestWithoutLocalServer {
    }
}
