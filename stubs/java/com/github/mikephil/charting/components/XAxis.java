// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.components.XAxis).
package com.github.mikephil.charting.components;

public class XAxis extends ComponentBase {
}
