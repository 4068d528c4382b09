// Stand-in for the Adobe Reader engine's document view manager, which the code only passes around.
package com.adobe.reader;

public class ARDocViewManager
{
}
