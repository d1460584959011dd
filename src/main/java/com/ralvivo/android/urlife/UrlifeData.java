/*
 * Empty Application subclass that adds no state or behaviour.
 */
package com.ralvivo.android.urlife;

import android.app.Application;

public class UrlifeData extends Application
{
}
