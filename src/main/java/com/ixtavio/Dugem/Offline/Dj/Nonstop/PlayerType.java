package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/** The default play mode; its name is stored under DEFAULT_PLAY_MODE. */
public enum PlayerType {
    /**
     * The stored names are these constant names, so renaming a constant stops stored values from
     * matching.
     */
    STREAM,
    DOWNLOAD
}
