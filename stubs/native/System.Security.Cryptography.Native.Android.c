/* Stand-in for mono's crypto library System.Security.Cryptography.Native.Android: nothing the
 * stand-in bridge calls; MonoBridge.load only has to load it. */
