/*
 * Defines an empty final class in the launcher package that declares no members of its own.
 */
package dev.valledex.launcher;

public final /* synthetic */ class SteamDepot$$ExternalSyntheticBackportWithForwarding0 {
}
