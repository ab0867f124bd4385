/*
 * Keeps the application's settings in a personal property file, optionally backed by a file of
 * defaults. It adds a typed font-size setting on top of the inherited store.
 */
package lib.common;

import de.lorvatra.middle.ParameterStore;
import de.lorvatra.middle.ParametersFromPropertyFilesStd;

public class ParametersFromPropertyFiles extends ParametersFromPropertyFilesStd
{
    private static final String HEADER_PERS = "Perpustakaan pers\u00f6nliche Einstellungen"; //$NON-NLS-1$
    private static final String HEADER_DEFAULT = "Perpustakaan Einstellungen (Standardwerte)"; //$NON-NLS-1$

    public ParametersFromPropertyFiles(String persFileName)
    {
        super(persFileName);
    }

    public ParametersFromPropertyFiles(String persFileName, String defaultFileName)
    {
        super(persFileName, defaultFileName);
    }

    public void save()
    {
        // Each of the two files gets its own header line when written.
        saveProperties(HEADER_PERS, HEADER_DEFAULT);
    }

    // ---------- properties for us

    private static final ParameterStore.Entry FONT_SIZE = new ParameterStore.Entry("FontSize", "Font size", 14);
    /**
     * Reads and writes go through the FONT_SIZE entry, which is declared with the value 14.
     */
    public int getFontSize()
    {
        return getValueAsInt(FONT_SIZE);
    }

    public void setFontSize(int anz)
    {
        setValue(FONT_SIZE, anz);
    }

}
