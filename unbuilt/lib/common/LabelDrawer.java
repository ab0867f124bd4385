/*
 * Label drawer whose output is shifted by the X and Y printer adjustment values read from
 * Parameter when it is constructed.
 */
package lib.common;

import de.lorvatra.print.LabelDrawerStd;

public class LabelDrawer extends LabelDrawerStd {

    public LabelDrawer(int ribbonWidth, int labelLength, int orientation) {
        super(ribbonWidth, labelLength, orientation);
        setAdjustment(Parameter.getInstance().getValueAsInt(Parameter.PRINTER_ADJUSTMENT_X),
                Parameter.getInstance().getValueAsInt(Parameter.PRINTER_ADJUSTMENT_Y));
    }

}
