package com.torrilia.mygui;

/**
 * Wall-clock stopwatch that starts at construction. reset or setStart moves its start time.
 */
public class SpanTime {

    private long mStartTime;
    public SpanTime(){ reset();}
    long  getMilliSeconds(){
        return  (System.currentTimeMillis() - mStartTime);
    }

    float getSeconds(){
        // Float division turns 1500 elapsed milliseconds into 1.5.
        return  (System.currentTimeMillis() - mStartTime)/1000.0f;
    }
    void setStart(long iStart){
        mStartTime =iStart;
    }

    void reset(){
        mStartTime=System.currentTimeMillis();
    }
}
