// Stand-in for the patched iText build's com.lowagie.text.j: PadesSigner only checks that the class is present.
package com.lowagie.text;

public final class j {
    private j() {
    }
}
