package com.fenriren.zyon

import com.google.gson.reflect.TypeToken

/**
 * Type token for `List<String>`.
 */
internal class StringListType : TypeToken<List<String>>()
