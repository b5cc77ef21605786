// Stand-in for the newer JPedal's org.jpedal.objects.forms.layout.FontSizeCalculator: called member only, written from
// the caller (FreeTextIcon); hands on to the served jar's ComponentData.calculateFontSize.
package org.jpedal.objects.forms.layout;

import org.jpedal.objects.acroforms.formData.ComponentData;

public final class FontSizeCalculator {
    private FontSizeCalculator() {
    }

    public static int calculateFontSize(int height, int width, boolean flag, String text) {
        return ComponentData.calculateFontSize(height, width, flag, text);
    }
}
