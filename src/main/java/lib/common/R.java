package lib.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class R
{
    private static final String BUNDLE_NAME_EN = "lib.common.UiStrings"; //$NON-NLS-1$
    private static final String BUNDLE_NAME_DE = "lib.common.UiStringsDe"; //$NON-NLS-1$
    private static final String BUNDLE_NAME_ES = "lib.common.UiStringsEs"; //$NON-NLS-1$
    private static final String BUNDLE_NAME_MA = "lib.common.UiStringsMa"; //$NON-NLS-1$
    private static ResourceBundle RESOURCE_BUNDLE;

    static {
        build(Global.getDefaultLanguage());
    }

    public static void build(int language)
    {
        RESOURCE_BUNDLE = getResourceBundle(language);
    }

    /**
     * The bundle of texts for a language: 0 German, 2 Spanish, 3 Malay, any other English.
     */
    public static ResourceBundle getResourceBundle(int language)
    {
        switch (language) {
            case 0:
                return ResourceBundle.getBundle(BUNDLE_NAME_DE);
            case 2:
                return ResourceBundle.getBundle(BUNDLE_NAME_ES);
            case 3:
                return ResourceBundle.getBundle(BUNDLE_NAME_MA);
            default:
                return ResourceBundle.getBundle(BUNDLE_NAME_EN);
        }
    }

    private R()
    {
    }

    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e)
        {
            e.printStackTrace();
            return '!' + key + '!';
        }
    }
}
