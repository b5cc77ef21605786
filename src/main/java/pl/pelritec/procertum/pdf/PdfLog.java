package pl.pelritec.procertum.pdf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private, visible only inside pl.pelritec.procertum.pdf.
 */
class PdfLog
{
    private static Logger LOGGER = LoggerFactory.getLogger(PdfLog.class);
}
