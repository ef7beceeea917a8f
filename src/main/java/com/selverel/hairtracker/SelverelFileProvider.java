/*
 * An empty FileProvider subclass that adds no behavior of its own.
 */
package com.selverel.hairtracker;

import android.support.v4.content.FileProvider;

public class SelverelFileProvider extends FileProvider {
}
