package de.lorvatra.middle.dotEnv;

/**
 * Variables read from the file ".env" in the working directory (lines NAME=value), or else from
 * the process environment; see GlobalStd.getEnvVariable. The constant's name is the variable's
 * name.
 */
public enum EnvVariables
{
	/** Address that gets the mails meant for outside recipients while running in debug mode. */
	DEBBUGING_EMAIL
}
