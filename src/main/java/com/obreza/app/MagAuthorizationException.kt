package com.obreza.app

import java.io.IOException

/** Thrown when a MAG portal denies access. */
class MagAuthorizationException : IOException(
    "MAG portal access was denied. Check the registered MAC, credentials and subscription with your provider."
)
