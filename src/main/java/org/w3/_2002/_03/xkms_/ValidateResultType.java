package org.w3._2002._03.xkms_;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.*;

/** Result of a Validate request: the key bindings found. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidateResultType", propOrder = {"keyBinding"})
public class ValidateResultType extends ResultType {
    @XmlElement(name = "KeyBinding")
    protected List<KeyBindingType> keyBinding;

    // Created lazily, so a response without KeyBinding elements yields an empty list rather than
    // null.
    public List<KeyBindingType> getKeyBinding() {
        if (keyBinding == null) keyBinding = new ArrayList<KeyBindingType>();
        return keyBinding;
    }
}
