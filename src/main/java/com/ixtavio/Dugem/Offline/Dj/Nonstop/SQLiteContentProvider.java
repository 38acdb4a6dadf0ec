/*
 * Abstract ContentProvider base holding a Boolean flag whose value is kept separately for each
 * thread.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
