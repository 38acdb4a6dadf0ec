package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/** The largest bitmap size the hardware canvas accepts, recorded on the first draw. */
public class TextureLimits {
    /**
     * 0 until the first draw records them.
     */
    public static int maxWidth;
    public static int maxHeight;
}
