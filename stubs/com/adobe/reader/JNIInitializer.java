// Stand-in for the Adobe Reader engine's native loader: the stand-in engine is plain Java, so there is nothing to load.
package com.adobe.reader;

public class JNIInitializer
{
    public static boolean ensureInit(String libraryPath)
    {
        return true;
    }
}
