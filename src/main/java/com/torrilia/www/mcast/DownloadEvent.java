/*
 * Event with an integer code and up to two text payloads or one boolean; each constructor sets
 * only its own fields, leaving the rest null or false.
 */
package com.torrilia.www.mcast;

public class DownloadEvent {
    public DownloadEvent(int event) {
        miEvent = event;
    }

    public DownloadEvent(int event, String data1) {
        miEvent = event;
        mszData1 = data1;
    }

    public DownloadEvent(int event, boolean data1) {
        miEvent = event;
        mbData1 = data1;
    }

    public DownloadEvent(int event, String data1, String data2) {
        miEvent = event;
        mszData1 = data1;
        mszData2 = data2;
    }

    public int miEvent;
    public String mszData1;
    public String mszData2;
    public boolean mbData1;
}
