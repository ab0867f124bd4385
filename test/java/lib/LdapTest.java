package lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import lib.common.LDAP;

/** J46: one LDAP access point for the whole program. */
class LdapTest
{
	@Test
	void oneAccessPoint()
	{
		LDAP ldap = LDAP.getInstance();
		assertSame(ldap, LDAP.getInstance());
	}
}
