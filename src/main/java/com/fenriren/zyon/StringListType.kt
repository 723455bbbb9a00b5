package com.fenriren.zyon

import unnamed.jfa

/**
 * Type token for `List<String>`.
 */
internal class StringListType : jfa<List<String>>()
