package com.torrilia.mygui;

/**
 * Left/right swipe handler slot of a PagerLayer. PagerLayer only declares a field of this type;
 * the swiping itself is done by SwipeShow.
 */
public class SwipeLR {
}
