/*
 * Holds one popup list entry: an int value, its display text and a flag for whether it is the
 * current choice.
 */
package com.torrilia.mygui;

public class PopupItemData {

    public int miValue;
    public String mszValue;
    public boolean mbDefault;
    public PopupItemData(int iValue, String szValue) {
        miValue=iValue;
        mszValue =szValue;
        mbDefault=false;
    }
    public PopupItemData(int iValue, String szValue,boolean bDefault) {
        miValue=iValue;
        mszValue =szValue;
        mbDefault=bDefault;
    }

    /**
     * The current choice is wrapped in <b> tags, so "Low" becomes "<b>Low</b>".
     */
    public String toString(){
        if( mbDefault ){
            return String.format("<b>%s</b>",mszValue );
        }
        return mszValue;
    }
}
