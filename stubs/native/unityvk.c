/* Stand-in for libunityvk.so, which the data tools load (MOUSE_UNITYVK) to convert shaders: the
 * stand-in tools only load it, so it holds nothing. */
