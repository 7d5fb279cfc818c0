package com.torrilia.mygui;

/**
 * Comparing object that Pager.load creates before a page is built. The comparison of a wanted
 * URL with the loaded one is done by SystemUtil.urlCompare.
 */
public class UrlComparer {
}
