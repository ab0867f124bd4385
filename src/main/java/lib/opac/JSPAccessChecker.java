package lib.opac;

/**
 * Tells whether a page may be shown to the session: it needs at least the given
 * personalization (ExtendedSessionData.PERSONALIZATION_...), e.g. a logged-in reader.
 */
public class JSPAccessChecker {
}
