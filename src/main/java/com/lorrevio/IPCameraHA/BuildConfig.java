package com.lorrevio.IPCameraHA;

public final class BuildConfig { 
    public final static boolean DEBUG = Boolean.parseBoolean("true"); 
}
