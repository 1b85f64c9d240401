/*
 * Enumerates three download states: AVAILABLE, UNAVAILABLE and DOWNLOADED.
 */
package app.model;

public enum DownloadState
{
	AVAILABLE, UNAVAILABLE, DOWNLOADED;
}
