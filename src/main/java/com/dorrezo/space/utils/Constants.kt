package com.dorrezo.space.utils

import java.nio.charset.Charset

object Constants {
    val UTF_8: Charset = Charsets.UTF_8
}
