package de.lorvatra.middle;

/**
 * Answers a confirmation question of a transaction at once (e.g. by a modal dialog), so the
 * transaction goes on without being called again.
 */
public interface ImmediateCertifier
{
	/** @return true if the matter is confirmed */
	boolean certify(ConfirmationMatter matter);
}
