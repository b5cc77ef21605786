// Stand-in for the newer JPedal's org.jpedal.annotation.swing.RotatableIcon: called members only, written from the callers
// (FreeTextIcon, PageImageIcon); hands on to the served jar's CustomImageIcon (icon size, rotation fields, validateRotationValue).
package org.jpedal.annotation.swing;

import org.jpedal.objects.acroforms.overridingImplementations.CustomImageIcon;

public class RotatableIcon extends CustomImageIcon {
    public RotatableIcon(final int rawOrientation) {
        super(rawOrientation);
    }
}
