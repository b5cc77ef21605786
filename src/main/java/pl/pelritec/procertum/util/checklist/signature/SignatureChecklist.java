package pl.pelritec.procertum.util.checklist.signature;

import pl.pelritec.procertum.util.checklist.TaskChecklist;

/**
 * Lista kontrolna kroków procedury weryfiukacji podpisu
 */
public class SignatureChecklist extends TaskChecklist<SignatureVerificationStep> {

}
