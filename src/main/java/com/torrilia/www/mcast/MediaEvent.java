/*
 * Carries an event code with an optional payload: each constructor sets miEvent and only the
 * fields it takes. The rest keep Java defaults (0, 0L, null), and mbHumanAction stays false. Being
 * Serializable, the whole object, public fields included, can be passed wherever a Serializable is
 * accepted.
 */
package com.torrilia.www.mcast;

import java.io.Serializable;

public class MediaEvent implements Serializable {

    public	int		miEvent;
    public	int		miData1;
    public	int		miData2;
    public	long	mlData1;
    public	long	mlData2;
    public	String	mszData1;
    public	String	mszData2;
    public	String	mszData3;
    public boolean mbHumanAction = false;

    public MediaEvent(int iEvent) {
        miEvent = iEvent;
    }
    public MediaEvent(int iEvent, int iData1) {
        miEvent = iEvent;
        miData1 = iData1;
    }
    /**
     * A long argument picks this overload over the int one, so new MediaEvent(e, 5L) fills
     * mlData1, while new MediaEvent(e, 5) fills miData1.
     */
    public MediaEvent(int iEvent, long lData1) {
        miEvent = iEvent;
        mlData1 = lData1;
    }
    public MediaEvent(int iEvent, String szData1) {
        miEvent = iEvent;
        mszData1 = szData1;
    }
    public MediaEvent(int iEvent, int iData1, int iData2) {
        miEvent = iEvent;
        miData1 = iData1;
        miData2 = iData2;
    }
    public MediaEvent(int iEvent, long lData1, long lData2) {
        miEvent = iEvent;
        mlData1 = lData1;
        mlData2 = lData2;
    }
    public MediaEvent(int iEvent, String szData1, String szData2) {
        miEvent = iEvent;
        mszData1 = szData1;
        mszData2 = szData2;
    }
    public MediaEvent(int iEvent, String szData1, String szData2, String szData3) {
        miEvent = iEvent;
        mszData1 = szData1;
        mszData2 = szData2;
        mszData3 = szData3;
    }
    /**
     * Only this constructor and the next one set mbHumanAction; the others leave it false.
     */
    public MediaEvent(int iEvent, boolean bHumanAction) {
        miEvent = iEvent;
        mbHumanAction = bHumanAction;
    }
    public MediaEvent(int iEvent, int iData1, boolean bHumanAction) {
        miEvent = iEvent;
        miData1 = iData1;
        mbHumanAction = bHumanAction;
    }

}
