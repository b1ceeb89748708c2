package com.solrario.tutorvi.record

import com.solrario.tutorvi.ClassRoom
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatMessageData
import com.solrario.tutorvi.network.NifChat
import com.solrario.tutorvi.network.NifPreview
import com.solrario.tutorvi.network.data.FeedbackReplyData
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.util.FileUtils
import java.io.File
import java.io.RandomAccessFile

/**
 * A recording made by the test in the app's recordings folder: a mono 8 kHz PCM clip of the given
 * length (ExoPlayer reads it by its content, whatever the name), standing for the screen capture.
 */
fun recording(name: String = "${System.nanoTime()}_feedback.mp4", seconds: Int = 10): File {
    val file = File(FileUtils.getFeedbackFilePath(name))
    val samples = 8000 * seconds
    RandomAccessFile(file, "rw").use { f ->
        fun le(v: Int, n: Int) { for (i in 0 until n) f.write((v shr (8 * i)) and 0xff) }
        f.writeBytes("RIFF"); le(36 + samples, 4); f.writeBytes("WAVEfmt "); le(16, 4); le(1, 2); le(1, 2)
        le(8000, 4); le(8000, 4); le(1, 2); le(8, 2); f.writeBytes("data"); le(samples, 4)
        f.write(ByteArray(samples) { 128.toByte() })
    }
    return file
}

/** A small valid two-page PDF: A4 upright, then A4 on its side. */
fun pdf(file: File): File {
    val objs = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>", "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] >>")
    val sb = StringBuilder("%PDF-1.4\n")
    val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = sb.length
    sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
    sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    file.writeText(sb.toString(), Charsets.ISO_8859_1)
    return file
}

/** The room's state as ChatActivity keeps it for the record and save screens. */
fun enterRoom(room: ClassRoom) {
    signIn(room.student)
    ChatMessageData.acu_seq = room.room.acu_seq
    ChatMessageData.submit_acu_seq = room.room.acu_seq
    ChatMessageData.ac_seq = room.room.ac_seq
    ChatMessageData.acr_seq = room.room.acr_seq
    ChatMessageData.au_seq = room.room.au_seq
    ChatMessageData.acr_type = room.room.acr_type
    ChatMessageData.acu_name = room.room.acu_name
    ChatMessageData.acrm_service = ""
    ChatMessageData.ahs_seq = 0
}

/** The room's messages as the chat screen loads them, as the student. */
fun messages(room: ClassRoom): List<ChatData> {
    signIn(room.student)
    return NifChat().api().getMessageList(room.room.acr_seq, room.room.acu_seq).execute().body()!!.data
}

/** The tutor sends a file to the room as a message of the given type; returns the message as the room lists it. */
fun tutorSends(room: ClassRoom, file: File, type: String): ChatData {
    signIn(room.tutor)
    val params = mapOf("acu_seq" to "0", "ac_seq" to room.classSeq.toString(), "acr_seq" to room.room.acr_seq.toString(),
        "acrm_message" to "", "acrm_message_type" to type, "au_seq" to room.tutor.au_seq.toString(), "acr_type" to "T",
        "acrm_service" to type).mapValues { FileUtils.createPart(it.value) }
    NifChat().api(true).sendMessage(params, FileUtils.prepareFilePart("attach_file", file, null, "")).execute().body()!!.data
    val sent = messages(room).last { it.acrm_message_type == type }
    signIn(room.tutor)
    return sent
}

/** The tutor's feedback video in the room. */
fun tutorFeedback(room: ClassRoom, seconds: Int = 10): ChatData = tutorSends(room, recording(seconds = seconds), "F")

/** A comment at a time point (seconds) on the room's feedback video, written by the signed-in user. */
fun comment(room: ClassRoom, video: ChatData, seconds: Int, text: String): FeedbackReplyData =
    NifPreview().api().sendFeedbackReply(0, room.room.acr_seq, room.room.acr_type, room.classSeq, 0,
        video.afr_attach_seq, "C", seconds, 0, text).execute().body()!!.data

/** The video's comments as the backend lists them. */
fun comments(video: ChatData): List<FeedbackReplyData> =
    NifPreview().api().getReplyList(video.afr_attach_seq).execute().body()!!.data
