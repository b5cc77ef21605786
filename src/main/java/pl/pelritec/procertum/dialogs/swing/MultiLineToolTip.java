/*
 * A tooltip that installs MultiLineToolTipUI so that its text can span several lines.
 */
package pl.pelritec.procertum.dialogs.swing;

import javax.swing.JToolTip;

public class MultiLineToolTip extends JToolTip {

    public MultiLineToolTip() {
        super();

        this.setUI(new MultiLineToolTipUI());
    }

}
