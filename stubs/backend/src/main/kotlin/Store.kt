// Stand-in for the TutorVi backend's database: the in-memory data of the stub server (see
// Server.kt), and the JSON views the app reads (network/data/*.kt, chat/data/*.kt), each built
// from the viewer's side. Uploaded files are kept on disk under Store.dir.

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Keeps every record in process memory, in maps whose keys come from per-kind counters that
 * Store.next starts at 1. Unlike a database, this code writes nothing to disk except the uploaded
 * files under Store.dir. The version, notices, common codes, terms and class limit are filled only
 * from the seed JSON passed to Store.init. Each JSON view is a map built by hand from these
 * in-memory records.
 */
class User(val seq: Int, var type: String, var deviceKey: String, var pushToken: String, var name: String,
           var email: String, var reasonCd: String, var reasonEtc: String, var deviceType: String,
           var provider: String = "", var providerUid: String = "", var profileSeq: Int = 0,
           var deleted: Boolean = false, val createdAt: Long = now())

class Klass(val seq: Int, val ownerSeq: Int, var name: String, val type: String, var code: String,
            val createdAt: Long = now(), var deleted: Boolean = false)

// A class membership (acu). type "T" tutor / "S" student; roomSeq = the student's 1:1 room (or the group room).
class Member(val seq: Int, val acSeq: Int, var auSeq: Int, var name: String, val type: String, var useYn: String = "Y",
             var accessCode: String = "", var accessExpire: Long? = null, var roomSeq: Int = 0, var deleted: Boolean = false)

class RoomMember(val auSeq: Int, val acuSeq: Int, val role: String, var unread: Int = 0) {
    fun queue(acrSeq: Int) = "auq_${auSeq}_$acrSeq"
}

// property "C" = 1:1 tutor-student room, "G" = group room.
class Room(val seq: Int, val acSeq: Int, val property: String, val ownerSeq: Int, var notice: String = "",
           var noticeName: String = "", val createdAt: Long = now(), var lastAt: Long = now(), var deleted: Boolean = false,
           val members: MutableList<RoomMember> = mutableListOf()) {
    fun member(auSeq: Int) = members.firstOrNull { it.auSeq == auSeq }
}

class Msg(val seq: Int, val acrSeq: Int, val acuSeq: Int, val auSeq: Int, val message: String, val type: String,
          val service: String, val attachSeq: Int = 0, val afrAttachSeq: Int = -1, val afrSeq: Int = -1,
          val ahSeq: Int = 0, val ahTitle: String = "", val ahsSeq: Int = 0, var delYn: String = "N",
          val submitEvent: String = "C", val createdAt: Long = now())

class Attach(val seq: Int, val name: String, val file: File, val createdAt: Long = now()) {
    fun path() = "/files/$seq/$name"
}

class Homework(val seq: Int, val acSeq: Int, val auSeq: Int, var type: String, var title: String, var contents: String?,
               var attachSeq: Int, var expireAt: Long?, val createdAt: Long = now(), var deleted: Boolean = false) {
    fun status() = if (deleted || (expireAt != null && expireAt!! < now())) "END" else "START"
}

class Submission(val seq: Int, val ahSeq: Int, val acuSeq: Int, val auSeq: Int, val acrSeq: Int, var submitYn: String = "N",
                 var submitAt: Long? = null, var attachSeq: Int = 0, var attachType: String = "", var cardMsg: Int = 0,
                 val createdAt: Long = now())

class History(val seq: Int, val ahSeq: Int, val event: String, val reason: String, val title: String, val contents: String?,
              val attachSeq: Int, val expireAt: Long?, val createdAt: Long = now())

class Comment(val seq: Int, val parent: Int, val type: String, val attachSeq: Int, val time: Int, val contents: String,
              val acSeq: Int, val acrSeq: Int, val acrType: String, var acrmSeq: Int, val acuSeq: Int, val acuType: String,
              val auSeq: Int, val realName: String, val senderName: String, val createdAt: Long = now(),
              var updatedAt: Long = now(), var delYn: String = "N")

class Notice(val seq: Int, val category: String, val title: String, val titleEn: String, val contents: String,
             val contentsEn: String, val createdAt: Long = now())

fun now() = System.currentTimeMillis()

object Store {
    lateinit var dir: File
    val users = LinkedHashMap<Int, User>()
    val classes = LinkedHashMap<Int, Klass>()
    val members = LinkedHashMap<Int, Member>()
    val rooms = LinkedHashMap<Int, Room>()
    val msgs = LinkedHashMap<Int, Msg>()
    val attaches = LinkedHashMap<Int, Attach>()
    val homework = LinkedHashMap<Int, Homework>()
    val subs = LinkedHashMap<Int, Submission>()
    val history = mutableListOf<History>()
    val comments = LinkedHashMap<Int, Comment>()
    val notices = LinkedHashMap<Int, Notice>()
    val codes = HashMap<String, List<Map<String, String>>>()
    val terms = HashMap<String, Map<String, String>>()
    var version = linkedMapOf<String, Any?>()
    var classLimit = 10
    private val seqs = HashMap<String, Int>()

    fun next(kind: String): Int = (seqs.getOrDefault(kind, 0) + 1).also { seqs[kind] = it }

    fun init(filesDir: File, seedText: String) {
        dir = filesDir
        val seed = JsonParser.parseString(seedText).asJsonObject
        val v = seed.getAsJsonObject("app_version")
        version = linkedMapOf("ad_seq" to v["ad_seq"].asInt, "ad_code" to v["ad_code"].asInt, "ad_name" to v["ad_name"].asString,
            "ad_os" to v["ad_os"].asString, "createdAt" to fmt(now()), "del_yn" to "N", "updatedAt" to fmt(now()))
        seed.getAsJsonArray("notices").forEach { n -> addNotice(n.asJsonObject.entrySet().associate { it.key to it.value.asString }) }
        seed.getAsJsonObject("common_codes").entrySet().forEach { (group, list) ->
            codes[group] = list.asJsonArray.map { c -> c.asJsonObject.entrySet().associate { it.key to it.value.asString } }
        }
        seed.getAsJsonObject("terms").entrySet().forEach { (kind, langs) ->
            terms[kind] = langs.asJsonObject.entrySet().associate { it.key to it.value.asString }
        }
        if (seed.has("class_limit")) classLimit = seed["class_limit"].asInt
    }

    // ---- operator side (admin) ----
    fun addNotice(p: Map<String, String>): Any? {
        val n = Notice(next("notice"), p["an_category_cd"] ?: "100", p["an_title"] ?: "", p["an_title_en"] ?: p["an_title"] ?: "",
            p["an_contents"] ?: "", p["an_contents_en"] ?: p["an_contents"] ?: "")
        notices[n.seq] = n
        return noticeJson(n) + ("an_category_cd" to n.category)
    }

    fun deleteNotice(seq: Int): String {
        notices.remove(seq) ?: fail(Err.GONE, "no such notice")
        return "true"
    }

    fun setVersion(p: Map<String, String>): Any? {
        p["ad_code"]?.let { version["ad_code"] = it.toIntOrNull() ?: fail(Err.PARAM, "ad_code must be a number") }
        p["ad_name"]?.let { version["ad_name"] = it }
        version["updatedAt"] = fmt(now())
        return version
    }

    // ---- files ----
    fun saveFile(up: io.javalin.http.UploadedFile, kind: String): Attach {
        val seq = next("attach")
        val given = up.filename().substringAfterLast('/').substringAfterLast('\\')
        var stem = given.substringBeforeLast('.', given).replace(Regex("[^A-Za-z0-9_-]+"), "_").trim('_').take(60).ifEmpty { "file" }
        var ext = given.substringAfterLast('.', "").lowercase().replace(Regex("[^a-z0-9]"), "")
        if (ext.isEmpty() || ext.length > 5) ext = when (kind) { "P" -> "jpg"; "V", "F" -> "mp4"; "A" -> "pdf"; else -> "bin" }
        if (ext == "jpeg") ext = "jpg"
        if (stem == ext) stem = "file"
        val name = "$stem.$ext"
        val f = File(File(dir, seq.toString()).apply { mkdirs() }, name)
        up.content().use { input -> f.outputStream().use { input.copyTo(it) } }
        return Attach(seq, name, f).also { attaches[seq] = it }
    }

    fun url(base: String, attachSeq: Int): String = attaches[attachSeq]?.let { base + it.path() } ?: ""

    // ---- look-ups ----
    fun liveMembers(acSeq: Int) = members.values.filter { it.acSeq == acSeq && !it.deleted }
    fun tutorOf(acSeq: Int) = liveMembers(acSeq).firstOrNull { it.type == "T" && it.useYn == "Y" }
    fun students(acSeq: Int) = liveMembers(acSeq).filter { it.type == "S" && it.useYn == "Y" }
    fun memberOf(acSeq: Int, auSeq: Int) = liveMembers(acSeq).firstOrNull { it.auSeq == auSeq && it.useYn == "Y" }
    fun liveRooms(auSeq: Int) = rooms.values.filter { !it.deleted && it.member(auSeq) != null }
    fun room(acrSeq: Int) = rooms[acrSeq]?.takeIf { !it.deleted } ?: fail(Err.GONE, "chat room no longer exists")
    fun klass(acSeq: Int) = classes[acSeq]?.takeIf { !it.deleted } ?: fail(Err.GONE, "class no longer exists")
    fun profileUrl(base: String, auSeq: Int) = users[auSeq]?.let { url(base, it.profileSeq) } ?: ""
    fun classcnt(u: User) = classes.values.count { !it.deleted && it.type != "G" && tutorOf(it.seq)?.auSeq == u.seq }
    fun studentcnt(u: User) = classes.values.count { !it.deleted && it.type != "G" && students(it.seq).any { s -> s.auSeq == u.seq } }

    // ---- JSON views ----
    fun userJson(base: String, u: User, token: String) = linkedMapOf<String, Any?>(
        "classcnt" to classcnt(u), "jwtToken" to token, "au_device_key" to u.deviceKey, "au_email" to u.email,
        "au_profile_seq" to u.profileSeq, "au_profile_url" to url(base, u.profileSeq), "au_push_token" to u.pushToken,
        "au_type" to u.type, "au_name" to u.name, "au_seq" to u.seq, "aus_provider" to u.provider,
        "aus_provider_uid" to u.providerUid, "classlimitcnt" to classLimit, "studentcnt" to studentcnt(u))

    fun memberJson(base: String, m: Member, enterYn: String = "N", acrSeq: Int = m.roomSeq): Map<String, Any?> {
        val k = classes[m.acSeq]
        return linkedMapOf("au_seq" to m.auSeq, "acu_seq" to m.seq, "ac_seq" to m.acSeq, "acr_seq" to acrSeq,
            "acu_name" to m.name, "acu_type" to m.type, "acu_access_code" to m.accessCode,
            "acu_access_expire_at" to (fmt(m.accessExpire) ?: ""), "acu_profile_url" to profileUrl(base, m.auSeq),
            "use_yn" to m.useYn, "ac_master_name" to (k?.let { tutorOf(it.seq)?.name } ?: ""), "ac_name" to (k?.name ?: ""),
            "enter_yn" to enterYn, "isSelect" to false)
    }

    fun classJson(base: String, k: Klass, students: List<Map<String, Any?>>? = null, acuList: List<Map<String, Any?>>? = null): Map<String, Any?> {
        val stu = students(k.seq)
        return linkedMapOf("ac_seq" to k.seq, "au_seq" to k.ownerSeq, "ac_name" to k.name, "ac_limit_usercnt" to 50,
            "ac_stu_usercnt" to stu.size, "au_name" to (users[k.ownerSeq]?.name ?: ""), "ac_access_code" to k.code,
            "ac_type" to k.type, "del_yn" to if (k.deleted) "Y" else "N",
            "ac_stu_list" to (students ?: stu.map { memberJson(base, it) }),
            "acu_list" to (acuList ?: liveMembers(k.seq).filter { it.type == "S" }.map { memberJson(base, it) }),
            "isHeader" to true, "isOpen" to false, "isSelect" to false,
            "acr_seq" to (rooms.values.firstOrNull { it.acSeq == k.seq && it.property == "G" && !it.deleted }?.seq ?: 0))
    }

    private fun roomMemberJson(base: String, r: Room, rm: RoomMember) =
        members[rm.acuSeq]?.let { memberJson(base, it, "Y", r.seq) } ?: linkedMapOf<String, Any?>()

    fun lastMsg(r: Room) = msgs.values.lastOrNull { it.acrSeq == r.seq }

    fun preview(m: Msg?): String = when {
        m == null -> ""
        m.service == "HC" || m.service == "H" -> "[Homework] ${m.ahTitle}"
        m.service == "HU" -> "[Homework changed] ${m.ahTitle}"
        m.service == "HD" -> "[Homework deleted] ${m.ahTitle}"
        m.service == "SC" || m.service == "SU" -> "[Submitted] ${m.ahTitle}"
        m.type == "T" -> m.message
        m.type == "P" -> "[Photo]"; m.type == "V" -> "[Video]"; m.type == "A" -> "[File]"; m.type == "F" -> "[Feedback]"
        else -> "[Comment]"
    }

    // The counterpart of a 1:1 room, seen by auSeq.
    fun counterpart(r: Room, auSeq: Int) = r.members.firstOrNull { it.auSeq != auSeq }?.let { members[it.acuSeq] }

    fun title(r: Room, auSeq: Int): String =
        if (r.property == "G") classes[r.acSeq]?.name ?: "" else counterpart(r, auSeq)?.name ?: ""

    fun unreadTotal(auSeq: Int) = liveRooms(auSeq).sumOf { it.member(auSeq)!!.unread }

    // ChatListData (network/data/ChatListData.kt) from the viewer's side.
    fun roomRow(base: String, r: Room, auSeq: Int, service: String? = null, useYn: String = "Y", role: String? = null): Map<String, Any?> {
        val me = r.member(auSeq)
        val k = classes[r.acSeq]
        val other = if (r.property == "G") null else counterpart(r, auSeq)
        val last = lastMsg(r)
        return linkedMapOf("au_seq" to auSeq, "ac_seq" to r.acSeq, "ac_name" to (k?.name ?: ""), "acr_seq" to r.seq,
            "acr_type" to (role ?: me?.role ?: ""), "acu_seq" to (other?.seq ?: me?.acuSeq ?: 0),
            "acu_name" to (other?.name ?: k?.name ?: ""), "acu_profile_url" to (other?.let { profileUrl(base, it.auSeq) } ?: ""),
            "use_yn" to useYn, "unconfirmedCount" to (me?.unread ?: 0), "unconfirmedTotalCount" to unreadTotal(auSeq),
            "auq_name" to "auq_${auSeq}_${r.seq}", "title" to title(r, auSeq), "body" to preview(last),
            "createdAt" to fmt(r.lastAt), "s_acu_name" to (last?.let { members[it.acuSeq]?.name } ?: ""),
            "acrm_service" to (service ?: last?.service ?: ""), "acr_property" to r.property,
            "acu_list" to r.members.map { roomMemberJson(base, r, it) }, "access_code" to "")
    }

    // ChatEnterData (chat/data/ChatEnterData.kt) from the viewer's side.
    fun enterJson(base: String, r: Room, auSeq: Int): Map<String, Any?> {
        val me = r.member(auSeq) ?: fail(Err.GONE, "not a member of this chat room")
        val other = if (r.property == "G") null else counterpart(r, auSeq)
        val k = classes[r.acSeq]
        return linkedMapOf("ac_seq" to r.acSeq, "acr_access_code" to "", "acr_access_expire_at" to "",
            "acr_name" to title(r, auSeq), "acr_owner_seq" to r.ownerSeq, "acr_publickey" to "",
            "acr_queue_name" to me.queue(r.seq), "acr_seq" to r.seq, "acr_type" to me.role, "acu_seq" to me.acuSeq,
            "acu_name" to (other?.name ?: k?.name ?: ""), "acu_profile_url" to (other?.let { profileUrl(base, it.auSeq) } ?: ""),
            "au_seq" to auSeq, "acr_notice" to r.notice, "acr_notice_name" to r.noticeName,
            "chatroomuser_list" to r.members.map { roomMemberJson(base, r, it) }, "auq_name" to me.queue(r.seq),
            "acr_property" to r.property, "ac_name" to (k?.name ?: ""), "unconfirmedCount" to me.unread, "acrm_service" to "")
    }

    fun roleIn(m: Msg) = rooms[m.acrSeq]?.members?.firstOrNull { it.acuSeq == m.acuSeq }?.role ?: members[m.acuSeq]?.type ?: ""

    // ChatData (chat/data/ChatData.kt).
    fun msgJson(base: String, m: Msg): Map<String, Any?> {
        val u = url(base, m.attachSeq)
        return linkedMapOf("acrm_seq" to m.seq, "acr_seq" to m.acrSeq, "acrm_attach_seq" to m.attachSeq,
            "acrm_attach_url" to u, "acrm_message" to m.message, "acrm_message_type" to m.type, "acu_seq" to m.acuSeq,
            "au_seq" to m.auSeq, "createdAt" to fmt(m.createdAt), "afr_attach_seq" to m.afrAttachSeq, "acu_type" to roleIn(m),
            "acu_attach_url" to profileUrl(base, m.auSeq), "afr_attach_url" to (if (m.afrAttachSeq > 0) url(base, m.afrAttachSeq) else ""),
            "afr_seq" to m.afrSeq, "real_name" to (members[m.acuSeq]?.name ?: ""), "sender_name" to (users[m.auSeq]?.name ?: ""),
            "acrm_service" to m.service, "ah_seq" to m.ahSeq, "ah_title" to m.ahTitle, "ahs_seq" to m.ahsSeq,
            "del_yn" to m.delYn, "submit_event" to m.submitEvent)
    }

    // ChatQueueData (chat/data/ChatQueueData.kt): every value a string, "" for none.
    fun queueJson(base: String, m: Msg, delMsg: Int = 0): Map<String, Any?> {
        fun id(i: Int) = if (i > 0) i.toString() else ""
        return linkedMapOf("MESSAGE_ID" to m.seq.toString(), "SENDER_ID" to m.acuSeq.toString(), "USER_ID" to id(m.auSeq),
            "MESSAGE_TYPE" to m.type, "MESSAGE_SERVICE" to m.service,
            "CONTENTS" to (if (m.attachSeq > 0 && m.type != "T") url(base, m.attachSeq) else m.message),
            "USER_NAME" to (users[m.auSeq]?.name ?: ""), "USER_REAL_NAME" to (members[m.acuSeq]?.name ?: ""),
            "ATTACH_ID" to id(m.attachSeq), "COMMENT_ID" to id(m.afrSeq), "AH_ID" to id(m.ahSeq), "AHS_ID" to id(m.ahsSeq),
            "HOMEWORK_TITLE" to m.ahTitle, "SUBMIT_EVENT" to m.submitEvent, "DEL_YN" to m.delYn,
            "DEL_MESSAGE_ID" to id(delMsg), "CHATROOM_ID" to m.acrSeq.toString())
    }

    fun noticeJson(n: Notice) = linkedMapOf<String, Any?>("an_attach_seq" to 0, "an_attach_url" to "", "an_contents" to n.contents,
        "an_contents_en" to n.contentsEn, "an_seq" to n.seq, "an_title" to n.title, "an_title_en" to n.titleEn,
        "createdAt" to fmt(n.createdAt))

    fun historyJson(base: String, h: History, hw: Homework) = linkedMapOf<String, Any?>("ac_seq" to hw.acSeq,
        "ah_attach_seq" to h.attachSeq, "ah_attach_url" to url(base, h.attachSeq), "ah_contents" to h.contents,
        "ah_seq" to h.ahSeq, "ah_status" to hw.status(), "ah_title" to h.title, "ah_type" to 0, "ahh_event" to h.event,
        "ahh_reason" to h.reason, "ahh_seq" to h.seq, "create_at" to fmt(h.createdAt), "expire_at" to fmt(h.expireAt))

    fun hwSubs(hw: Homework) = subs.values.filter { it.ahSeq == hw.seq }

    // homeworkData (network/data/homeworkData.kt): the homework part, plus the submission part when s is given.
    fun hwJson(base: String, hw: Homework, s: Submission? = null, stuList: Boolean = false): Map<String, Any?> {
        val all = hwSubs(hw)
        val done = all.count { it.submitYn == "Y" }
        val k = classes[hw.acSeq]
        val sm = s?.let { members[it.acuSeq] }
        return linkedMapOf("ahs_seq" to (s?.seq ?: 0), "ahs_attach_url" to (s?.let { url(base, it.attachSeq) } ?: ""),
            "ahs_attach_seq" to (s?.attachSeq ?: 0), "ahs_content" to "", "submit_acu_seq" to (s?.acuSeq ?: 0),
            "submit_attach_seq" to (s?.attachSeq ?: 0), "submit_attach_type" to (s?.attachType ?: ""),
            "submit_au_seq" to (s?.auSeq ?: 0), "submit_contents" to "", "submit_at" to fmt(s?.submitAt),
            "submit_yn" to (s?.submitYn ?: "N"), "ah_seq" to hw.seq, "ac_seq" to hw.acSeq, "ac_name" to (k?.name ?: ""),
            "acr_seq" to (s?.acrSeq ?: 0), "acu_name" to (sm?.name ?: ""), "acu_seq" to (s?.acuSeq ?: 0),
            "tch_name" to (users[hw.auSeq]?.name ?: ""), "au_seq" to (s?.auSeq ?: hw.auSeq), "ah_status" to hw.status(),
            "ah_type" to hw.type, "ah_attach_seq" to hw.attachSeq, "ah_attach_url" to url(base, hw.attachSeq),
            "ah_title" to hw.title, "ah_contents" to (hw.contents ?: ""), "expire_at" to fmt(hw.expireAt),
            "total_cnt_stu" to all.size, "total_cnt_submit" to done, "use_yn" to if (hw.deleted) "N" else "Y",
            "create_by" to (users[hw.auSeq]?.name ?: ""), "create_at" to fmt(hw.createdAt),
            "ah_stu_list" to if (stuList) all.map { hwUserJson(base, hw, it) } else listOf(),
            "acu_list" to listOf<Any>(),
            "homeworkHistory" to history.lastOrNull { it.ahSeq == hw.seq }?.let { historyJson(base, it, hw) },
            "avg_per_submit" to if (all.isEmpty()) 0 else done * 100 / all.size)
    }

    // homeworkUserData (one student's row in homeworkSubmit.infoList).
    fun hwUserJson(base: String, hw: Homework, s: Submission): Map<String, Any?> {
        val all = hwSubs(hw)
        val m = members[s.acuSeq]
        return linkedMapOf("ah_seq" to hw.seq, "ac_seq" to hw.acSeq, "acr_seq" to s.acrSeq, "acu_seq" to s.acuSeq,
            "acu_name" to (m?.name ?: ""), "acu_profile_url" to profileUrl(base, s.auSeq), "ah_status" to hw.status(),
            "ah_type" to hw.type, "ah_attach_seq" to hw.attachSeq, "ahs_seq" to s.seq, "ahs_attach_url" to url(base, s.attachSeq),
            "ahs_contents" to "", "ah_title" to hw.title, "ah_contents" to (hw.contents ?: ""), "expire_at" to fmt(hw.expireAt),
            "total_cnt_stu" to all.size, "total_cnt_submit" to all.count { it.submitYn == "Y" },
            "del_yn" to if (hw.deleted) "Y" else "N", "submit_acu_seq" to s.acuSeq, "submit_at" to fmt(s.submitAt),
            "submit_attach_seq" to s.attachSeq, "submit_attach_type" to s.attachType, "submit_attach_url" to url(base, s.attachSeq),
            "submit_au_seq" to s.auSeq, "submit_contents" to "", "submit_yn" to s.submitYn,
            "create_by" to (users[hw.auSeq]?.name ?: ""), "create_at" to fmt(s.createdAt))
    }

    // homeworkSubmitData (homeworkSubmit.info).
    fun submitJson(base: String, hw: Homework, s: Submission): Map<String, Any?> {
        val m = members[s.acuSeq]
        return linkedMapOf("ac_seq" to hw.acSeq, "acr_seq" to s.acrSeq, "acu_name" to (m?.name ?: ""),
            "acu_profile_url" to profileUrl(base, s.auSeq), "acu_seq" to s.acuSeq, "ah_seq" to hw.seq, "ah_title" to hw.title,
            "ah_type" to hw.type, "ahs_attach_seq" to s.attachSeq, "ahs_contents" to "", "ahs_seq" to s.seq,
            "create_at" to fmt(s.createdAt), "create_by" to (users[hw.auSeq]?.name ?: ""), "del_yn" to if (hw.deleted) "Y" else "N",
            "submit_acu_seq" to s.acuSeq, "submit_at" to (fmt(s.submitAt) ?: ""), "submit_attach_seq" to s.attachSeq,
            "submit_attach_type" to s.attachType, "submit_attach_url" to url(base, s.attachSeq), "submit_au_seq" to s.auSeq,
            "submit_contents" to "", "submit_yn" to s.submitYn)
    }

    // FeedbackReplyData, with its replies under top-level comments.
    fun commentJson(base: String, c: Comment, withReplies: Boolean): Map<String, Any?> = linkedMapOf("ac_seq" to c.acSeq,
        "acr_seq" to c.acrSeq, "acr_type" to c.acrType, "acrm_seq" to c.acrmSeq, "acu_type" to c.acuType, "acu_seq" to c.acuSeq,
        "afr_attach_seq" to c.attachSeq, "afr_attach_url" to url(base, c.attachSeq), "afr_contents" to c.contents,
        "afr_seq" to c.seq, "afr_time" to c.time, "afr_type" to c.type, "au_seq" to c.auSeq, "createdAt" to fmt(c.createdAt),
        "del_yn" to c.delYn, "parents_afr_seq" to c.parent, "updatedAt" to fmt(c.updatedAt),
        "reply_list" to if (withReplies) comments.values.filter { it.parent == c.seq }.sortedBy { it.seq }.map { commentJson(base, it, false) } else listOf(),
        "real_name" to c.realName, "sender_name" to c.senderName, "acrm_service" to (msgs[c.acrmSeq]?.service ?: c.type))
}
