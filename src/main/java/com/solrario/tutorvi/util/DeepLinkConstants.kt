package com.solrario.tutorvi.util

// Top-level names for two Constants members, as group/InputClassCodeActivity imports them
val EXTRA_DEEP_LINK_CODE: String get() = Constants.EXTRA_DEEP_LINK_CODE
val TYPE_SNS: String get() = Constants.TYPE_SNS
