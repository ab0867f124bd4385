package de.lorvatra.middle;

/**
 * Asked by long running work whether it shall go on (false once the user cancelled).
 */
public interface AliveConfirmer
{
	boolean isToRun();
}
