package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/** Where the service's sounds come from. */
public enum SourceMode {
    STREAMING, LOCAL_FILES
}
