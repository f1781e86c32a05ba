/*
 * Stand-in for the game's own sound engine libmousesound.so: a library that loads and does
 * nothing. MouseActivity links it in place of the Wwise engine and loads it before the player
 * starts; the real one answers the engine's sound calls, which no stand-in engine makes.
 */
