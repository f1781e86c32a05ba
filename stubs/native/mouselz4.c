/* Stand-in for libmouselz4.so, which the data tools load (MOUSE_LZ4) for LZ4 blocks: the stand-in
 * tools only load it, so it holds nothing. */
