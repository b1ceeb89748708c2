/*
 * Checks Constants' conversions between message types and content types in both directions,
 * including pairs that cross kinds.
 */
package com.solrario.tutorvi.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConstantsTest {

    @Test
    fun messageAndContentTypesConvert() {
        assertEquals(Constants.CONTENT_TYPE_FILE, Constants.getContentTypeFromMessageType(Constants.MESSAGE_TYPE_FILE))
        // A feedback message maps to the video content type.
        assertEquals(Constants.CONTENT_TYPE_VIDEO, Constants.getContentTypeFromMessageType(Constants.MESSAGE_TYPE_FEEDBACK))
        // A text message maps to the image content type.
        assertEquals(Constants.CONTENT_TYPE_IMAGE, Constants.getContentTypeFromMessageType(Constants.MESSAGE_TYPE_TEXT))
        assertEquals(Constants.MESSAGE_TYPE_VIDEO, Constants.getMessageTypeFromContentType(Constants.CONTENT_TYPE_VIDEO))
        assertEquals(Constants.MESSAGE_TYPE_PICTURE, Constants.getMessageTypeFromContentType(Constants.CONTENT_TYPE_IMAGE))
        // The storebox content type maps back to a text message.
        assertEquals(Constants.MESSAGE_TYPE_TEXT, Constants.getMessageTypeFromContentType(Constants.CONTENT_TYPE_STOREBOX))
    }
}
