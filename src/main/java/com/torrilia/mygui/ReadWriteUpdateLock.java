package com.torrilia.mygui;

/**
 * The read/write/update lock the Pager guards its pages with: the served
 * com.googlecode.concurentlocks lock under this package's name.
 */
public interface ReadWriteUpdateLock extends com.googlecode.concurentlocks.ReadWriteUpdateLock {
}
