/*
 * Immutable holder for one directory path.
 */
package com.torrilia.mygui;

public class DirectoryEvent{
    public final String mszPath;
    public DirectoryEvent(String szPath){
        mszPath = szPath;
    }
}
