/*
 * Subclass of ApplicationSingleton that adds no members of its own.
 */
package com.torrilia.www.mcast;

import com.torrilia.mygui.ApplicationSingleton;

public class MyApplication extends ApplicationSingleton
{
}
