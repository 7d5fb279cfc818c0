package com.torrilia.mygui;

/**
 * The served com.googlecode.concurentlocks reentrant lock, as this package's ReadWriteUpdateLock.
 */
public class ReentrantReadWriteUpdateLock extends com.googlecode.concurentlocks.ReentrantReadWriteUpdateLock
        implements ReadWriteUpdateLock {
}
