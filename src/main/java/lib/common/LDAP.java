/*
 * Holds one lazily created directory access object, built on the first getInstance call and
 * returned on every later call.
 */
package lib.common;

import de.lorvatra.io.Logger;
import de.lorvatra.middle.LDAPStd;

public class LDAP extends LDAPStd {

    private static LDAP instance;

    public static final LDAP getInstance() {
        if (instance == null) {
            Logger.getInstance().debug(LDAP.class, "building LDAP instance");
            instance = new LDAP();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance; it passes a fixed local
     * directory URL to the base.
     */
    private LDAP() {
        super("ldap://localhost:10389/dc=example,dc=com");
    }

}
