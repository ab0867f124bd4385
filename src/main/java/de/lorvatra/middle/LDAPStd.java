package de.lorvatra.middle;

import java.util.Hashtable;

import javax.naming.Context;

/**
 * Access point to an LDAP directory: keeps the JNDI environment for the directory at the given
 * URL (e.g. "ldap://localhost:10389/dc=example,dc=com").
 */
public class LDAPStd
{
	protected final Hashtable<String, String> environment = new Hashtable<String, String>();

	public LDAPStd(String providerUrl)
	{
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, providerUrl);
	}
}
