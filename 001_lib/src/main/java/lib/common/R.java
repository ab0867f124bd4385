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
        switch (language) {
            case 0:
                RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_DE);
                break;
            case 2:
                RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_ES);
                break;
            case 3:
                RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_MA);
                break;
            default:
                RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME_EN);
                break;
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
