// Stand-in for the TutorVi backend's REST endpoints (/app/api/v1/...), as the app's Retrofit
// interfaces (network/Nif*.kt) call them; see Server.kt. The acting user always comes from the
// token; au_seq/acu_seq parameters only select rows.

import io.javalin.Javalin
import Store.classes
import Store.members
import Store.msgs
import Store.next
import Store.rooms
import Store.subs
import Store.users

private fun code(prefix: String): String {
    val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    while (true) {
        val c = prefix + (1..7).map { chars.random() }.joinToString("")
        if (classes.values.none { it.code == c } && members.values.none { it.accessCode == c }) return c
    }
}

private fun Req.own(auSeq: Int) { if (auSeq != user.seq) fail(Err.NOT_YOUR_ACCOUNT, "this request names another account") }

private fun Req.pushMsg(r: Room, m: Msg, delMsg: Int = 0) {
    val body = gson.toJson(Store.queueJson(base, m, delMsg))
    r.members.forEach { pushes += Push(it.queue(r.seq), body, listOf("CHATROOM_ID" to r.seq.toString())) }
}

// Main-list update (ChatListData) on the user's own queue auq_<au_seq>.
private fun Req.pushRow(r: Room, auSeq: Int, service: String? = null, useYn: String = "Y", role: String? = null) {
    pushes += Push("auq_$auSeq", gson.toJson(Store.roomRow(base, r, auSeq, service, useYn, role)), listOf("CHATROOM_ID" to r.seq.toString()))
}

private fun Req.pushRows(r: Room, service: String? = null) = r.members.forEach { pushRow(r, it.auSeq, service) }

// Stores a message in a room, counts it unread for the others, and pushes it (room queues + main lists).
private fun Req.post(r: Room, acuSeq: Int, auSeq: Int, message: String, type: String, service: String, attachSeq: Int = 0,
                     afrAttachSeq: Int = -1, afrSeq: Int = -1, ahSeq: Int = 0, ahTitle: String = "", ahsSeq: Int = 0,
                     submitEvent: String = "C", delMsg: Int = 0): Msg {
    val m = Msg(next("msg"), r.seq, acuSeq, auSeq, message, type, service, attachSeq, afrAttachSeq, afrSeq, ahSeq, ahTitle, ahsSeq,
        submitEvent = submitEvent)
    msgs[m.seq] = m
    r.lastAt = m.createdAt
    r.members.filter { it.auSeq != auSeq }.forEach { it.unread++ }
    pushMsg(r, m, delMsg)
    pushRows(r, service)
    return m
}

// The removal row goes to the removed members only, not to the tutor who closed the room.
private fun Req.closeRoom(r: Room) {
    r.members.filter { it.auSeq != user.seq }.forEach { pushRow(r, it.auSeq, null, "N", it.role) }
    r.deleted = true
}

// Takes a member out of the class: a 1:1 room closes for both sides, a group room loses them.
private fun Req.removeMember(m: Member) {
    m.deleted = true
    val r = rooms[m.roomSeq]?.takeIf { !it.deleted } ?: return
    if (r.property == "G") {
        val rm = r.member(m.auSeq) ?: return
        pushRow(r, m.auSeq, null, "N", rm.role)
        r.members.remove(rm)
        pushRows(r)
    } else closeRoom(r)
}

private fun Req.deleteClass(k: Klass) {
    k.deleted = true
    rooms.values.filter { it.acSeq == k.seq && !it.deleted }.forEach { closeRoom(it) }
    Store.liveMembers(k.seq).forEach { it.deleted = true }
}

private fun Req.openRoom(k: Klass, property: String, owner: Int, ms: List<Member>): Room {
    val r = Room(next("room"), k.seq, property, owner)
    ms.forEach { r.members += RoomMember(it.auSeq, it.seq, it.type); it.roomSeq = r.seq }
    rooms[r.seq] = r
    return r
}

private fun Req.tutorClasses() = classes.values.filter { !it.deleted && it.type != "G" && Store.tutorOf(it.seq)?.auSeq == user.seq }

private fun Req.ownHomework(ahSeq: Int): Homework {
    val hw = Store.homework[ahSeq]?.takeIf { !it.deleted } ?: fail(Err.GONE, "homework no longer exists")
    if (hw.auSeq != user.seq) fail(Err.FAILED, "not your homework")
    return hw
}

private fun Req.mainData(tutor: Boolean, withRooms: Boolean, hwStatus: String? = null, submitYn: String? = null): Map<String, Any?> {
    val role = if (tutor) "T" else "S"
    val myRooms = Store.liveRooms(user.seq).filter { it.member(user.seq)!!.role == role }.sortedByDescending { it.lastAt }
    val myHw = Store.homework.values.filter { !it.deleted && it.auSeq == user.seq }
    val mySubs = subs.values.filter { it.auSeq == user.seq && Store.homework[it.ahSeq]?.deleted == false }
    return linkedMapOf("chtroom_cnt" to myRooms.size,
        "expire_homework_cnt" to if (tutor) myHw.count { it.status() == "END" } else 0,
        "ing_homework_cnt" to if (tutor) myHw.count { it.status() == "START" } else 0,
        "nosubmit_homework_cnt" to if (tutor) 0 else mySubs.count { it.submitYn != "Y" },
        "submit_homework_cnt" to if (tutor) 0 else mySubs.count { it.submitYn == "Y" },
        "tchHomeworkList" to if (tutor && hwStatus != null) myHw.filter { hwStatus.isBlank() || it.status() == hwStatus }
            .sortedByDescending { it.seq }.map { Store.hwJson(base, it) } else listOf(),
        "stuHomeworkList" to if (!tutor && submitYn != null) mySubs.filter { submitYn.isBlank() || it.submitYn == submitYn }
            .sortedByDescending { it.seq }.map { Store.hwJson(base, Store.homework[it.ahSeq]!!, it) } else listOf(),
        "tchChatRoomList" to if (tutor && withRooms) myRooms.map { Store.roomRow(base, it, user.seq) } else listOf(),
        "stuChatRoomList" to if (!tutor && withRooms) myRooms.map { Store.roomRow(base, it, user.seq) } else listOf())
}

// A class's students for the member pickers (group chat, re-sending homework).
private fun Req.pickList(k: Klass, enter: (Member) -> Boolean) =
    Store.classJson(base, k, Store.students(k.seq).map { Store.memberJson(base, it, if (enter(it)) "Y" else "N") }, listOf())

// Posts the "HC" card of a submission into the student's room.
private fun Req.sendCard(hw: Homework, s: Submission, service: String = "HC", delMsg: Int = 0) {
    val r = rooms[s.acrSeq]?.takeIf { !it.deleted } ?: return
    val tutorAcu = r.member(hw.auSeq)?.acuSeq ?: Store.tutorOf(hw.acSeq)?.seq ?: 0
    s.cardMsg = post(r, tutorAcu, hw.auSeq, hw.title, "T", service, ahSeq = hw.seq, ahTitle = hw.title, ahsSeq = s.seq, delMsg = delMsg).seq
}

private fun Req.ensureSubmission(hw: Homework, m: Member): Submission =
    subs.values.firstOrNull { it.ahSeq == hw.seq && it.acuSeq == m.seq }
        ?: Submission(next("sub"), hw.seq, m.seq, m.auSeq, m.roomSeq).also { subs[it.seq] = it }

object Api {
    fun register(app: Javalin) {
        fun api(name: String, h: Req.() -> Any?) = Server.api(app, name, h)

        // ---------------- users ----------------
        api("user.login") {
            val key = str("au_device_key")
            val u = users.values.firstOrNull { !it.deleted && (it.deviceKey == key || (it.providerUid.isNotEmpty() && it.providerUid == key)) }
                ?: fail(Err.NOT_REGISTERED, "not a registered account")
            u.pushToken = opt("au_push_token") ?: ""
            u.deviceType = opt("au_device_type") ?: "AOS"
            Store.userJson(base, u, Tokens.issue(u.seq))
        }
        api("user.create") {
            val key = str("au_device_key")
            val uid = opt("aus_provider_uid") ?: ""
            if (key.isBlank()) fail(Err.PARAM, "required parameter: au_device_key")
            if (users.values.any { !it.deleted && (it.deviceKey == key || (uid.isNotEmpty() && it.providerUid == uid)) })
                fail(Err.DUPLICATE, "account already registered")
            val name = str("au_name").trim().ifEmpty { fail(Err.PARAM, "required parameter: au_name") }
            val u = User(next("user"), str("au_type"), key, opt("au_push_token") ?: "", name, opt("au_email") ?: "",
                opt("au_reason_cd") ?: "", opt("au_reason_etc") ?: "", opt("au_device_type") ?: "AOS",
                opt("aus_provider") ?: "", uid)
            users[u.seq] = u
            Store.userJson(base, u, Tokens.issue(u.seq))
        }
        api("user.snsConnect") {
            own(int("au_seq"))
            val uid = str("aus_provider_uid")
            if (users.values.any { !it.deleted && it.seq != user.seq && (it.providerUid == uid || it.deviceKey == uid) })
                fail(Err.DUPLICATE, "this account is linked to another user")
            user.provider = str("aus_provider"); user.providerUid = uid; user.type = "S"
            opt("au_email")?.takeIf { it.isNotBlank() }?.let { user.email = it }
            opt("au_device_type")?.let { user.deviceType = it }
            Store.userJson(base, user, token)
        }
        api("common.list") {
            Store.codes[str("acc_gr_cd")].orEmpty().sortedBy { if (it["acc_cd"] == "199") 1 else 0 }.map { c ->
                linkedMapOf("acc_cd" to (c["acc_cd"] ?: ""), "acc_cd_name" to (c["acc_cd_name"] ?: ""),
                    "acc_cd_name_en" to (c["acc_cd_name_en"] ?: ""), "acc_etc_message" to (c["acc_etc_message"] ?: ""))
            }
        }
        api("user.info") { own(int("au_seq")); Store.userJson(base, user, token) }
        api("user.update") {
            own(int("au_seq"))
            opt("au_name")?.trim()?.takeIf { it.isNotEmpty() }?.let { n ->
                user.name = n
                members.values.filter { it.auSeq == user.seq }.forEach { it.name = n }
            }
            opt("au_email")?.let { user.email = it.trim() }
            file()?.let { user.profileSeq = Store.saveFile(it, "P").seq }
            Store.userJson(base, user, token)
        }
        api("user.existEmail") {
            val e = str("au_email").trim()
            (e.isNotEmpty() && users.values.any { !it.deleted && it.email.equals(e, true) }).toString()
        }
        api("user.logout") {
            own(int("au_seq"))
            user.pushToken = ""
            Tokens.end(user.seq, Err.LOGGED_OUT)
            "true"
        }
        api("user.leave") {
            own(int("au_seq"))
            classes.values.filter { !it.deleted && it.ownerSeq == user.seq }.forEach { deleteClass(it) }
            members.values.filter { !it.deleted && it.auSeq == user.seq }.forEach { m ->
                if (m.type == "T" && classes[m.acSeq]?.type != "G") deleteClass(classes[m.acSeq]!!) else removeMember(m)
            }
            user.deleted = true
            user.pushToken = ""
            Tokens.end(user.seq, Err.ACCOUNT_DELETED)
            "true"
        }

        // ---------------- app version, notices ----------------
        api("device.info") { Store.version }
        api("notice.specialList") {
            val cat = str("an_category_cd")
            Store.notices.values.filter { it.category == cat }.sortedByDescending { it.seq }.map { Store.noticeJson(it) }
        }
        api("notice.list") { Store.notices.values.sortedByDescending { it.seq }.map { Store.noticeJson(it) } }

        // ---------------- classes and members ----------------
        fun Req.createClass(name: String, type: String): Any? {
            if (name.isBlank()) fail(Err.PARAM, "required parameter: ac_name")
            if (type !in setOf("C", "T")) fail(Err.PARAM, "ac_type must be C or T")
            if (type == "C" && Store.classcnt(user) >= Store.classLimit) fail(Err.FAILED, "class limit reached")
            val k = Klass(next("class"), user.seq, name.trim(), type, code(type))
            classes[k.seq] = k
            val m = Member(next("member"), k.seq, user.seq, user.name, if (type == "C") "T" else "S")
            members[m.seq] = m
            return Store.classJson(base, k)
        }
        api("groupclasses.create") { own(int("au_seq")); createClass(str("ac_name"), str("ac_type")) }
        api("classes.create") { own(int("au_seq")); createClass(str("ac_name"), "C") }
        api("classes.list") {
            classes.values.filter { k -> !k.deleted && k.type != "G" && (k.ownerSeq == user.seq || Store.tutorOf(k.seq)?.auSeq == user.seq) }
                .map { Store.classJson(base, it) }
        }
        api("classes.info") {
            val k = Store.klass(int("ac_seq"))
            if (k.ownerSeq != user.seq && Store.memberOf(k.seq, user.seq) == null) fail(Err.FAILED, "not a member of this class")
            Store.classJson(base, k)
        }
        fun Req.managed(acSeq: Int): Klass {
            val k = Store.klass(acSeq)
            if (k.ownerSeq != user.seq && Store.tutorOf(k.seq)?.auSeq != user.seq) fail(Err.FAILED, "not your class")
            return k
        }
        api("classes.update") {
            val k = managed(int("ac_seq"))
            k.name = str("ac_name").trim().ifEmpty { fail(Err.PARAM, "required parameter: ac_name") }
            Store.classJson(base, k)
        }
        api("classes.delete") { deleteClass(managed(int("ac_seq"))); "true" }
        api("classes.tchinvitelist") {
            val type = opt("ac_type") ?: "T"
            classes.values.filter { !it.deleted && it.ownerSeq == user.seq && it.type == type && Store.tutorOf(it.seq) == null }
                .map { Store.classJson(base, it) }
        }
        api("classes.belongclasseslist") {
            classes.values.filter { k -> !k.deleted && k.type != "G" && Store.students(k.seq).any { it.auSeq == user.seq } }
                .map { Store.classJson(base, it) }
        }
        // Joining by class code: "C" = a tutor's class (caller joins as student), "T" = a student's
        // request for a tutor (caller joins as the tutor). Opens the 1:1 room.
        api("groupClassesUser.join") {
            val c = str("ac_access_code").trim()
            val k = classes.values.firstOrNull { !it.deleted && it.code.equals(c, true) } ?: fail(Err.FAILED, "invalid class code")
            if (k.ownerSeq == user.seq || Store.memberOf(k.seq, user.seq) != null) fail(Err.DUPLICATE, "already a member of this class")
            val r = when (k.type) {
                "C" -> {
                    val tutor = Store.tutorOf(k.seq) ?: fail(Err.GONE, "class has no tutor")
                    val m = Member(next("member"), k.seq, user.seq, user.name, "S").also { members[it.seq] = it }
                    openRoom(k, "C", tutor.auSeq, listOf(tutor, m))
                }
                "T" -> {
                    if (Store.tutorOf(k.seq) != null) fail(Err.DUPLICATE, "this class already has a tutor")
                    val student = Store.memberOf(k.seq, k.ownerSeq) ?: fail(Err.GONE, "class no longer exists")
                    val m = Member(next("member"), k.seq, user.seq, user.name, "T").also { members[it.seq] = it }
                    openRoom(k, "C", user.seq, listOf(m, student))
                }
                else -> fail(Err.FAILED, "invalid class code")
            }
            pushRows(r, "IC")
            Store.roomRow(base, r, user.seq, "IC")
        }
        api("classesUser.join") {
            val c = str("acu_access_code").trim()
            val m = members.values.firstOrNull { !it.deleted && it.useYn == "N" && it.accessCode.equals(c, true) }
                ?: fail(Err.FAILED, "invalid invitation code")
            if ((m.accessExpire ?: 0) < now()) fail(Err.FAILED, "invitation code expired")
            val k = Store.klass(m.acSeq)
            if (Store.memberOf(k.seq, user.seq) != null) fail(Err.DUPLICATE, "already a member of this class")
            val tutor = Store.tutorOf(k.seq) ?: fail(Err.GONE, "class has no tutor")
            m.auSeq = user.seq; m.useYn = "Y"; m.name = user.name; m.accessCode = ""
            val r = openRoom(k, "C", tutor.auSeq, listOf(tutor, m))
            pushRows(r, "IC")
            Store.roomRow(base, r, user.seq, "IC")
        }
        fun Req.managedMember(acuSeq: Int): Member {
            val m = members[acuSeq]?.takeIf { !it.deleted } ?: fail(Err.GONE, "member no longer exists")
            managed(m.acSeq)
            return m
        }
        api("classesUser.create") {
            val k = managed(int("ac_seq"))
            val m = Member(next("member"), k.seq, 0, str("acu_name").trim(), "S", "N", code("S"), now() + 24 * 3600_000L)
            members[m.seq] = m
            Store.memberJson(base, m)
        }
        api("classesUser.update") {
            val m = managedMember(int("acu_seq"))
            m.name = str("acu_name").trim().ifEmpty { fail(Err.PARAM, "required parameter: acu_name") }
            Store.memberJson(base, m)
        }
        api("classesUser.delete") { removeMember(managedMember(int("acu_seq"))); "true" }
        api("classesUser.updateexpire") {
            val m = managedMember(int("acu_seq"))
            if (m.useYn == "Y") fail(Err.FAILED, "member has already joined")
            m.accessCode = code("S"); m.accessExpire = now() + 24 * 3600_000L
            Store.memberJson(base, m)
        }

        // ---------------- chat rooms ----------------
        api("main.tchchatlist") { mainData(tutor = true, withRooms = true) }
        api("main.stuchatlist") { mainData(tutor = false, withRooms = true) }
        api("chatroom.list") {
            Store.liveRooms(user.seq).sortedByDescending { it.lastAt }.map { Store.roomRow(base, it, user.seq) }
        }
        fun Req.myRoom(acrSeq: Int): Pair<Room, RoomMember> {
            val r = Store.room(acrSeq)
            return r to (r.member(user.seq) ?: fail(Err.GONE, "not a member of this chat room"))
        }
        api("message.enterChatroom") {
            val (r, me) = myRoom(int("acr_seq"))
            me.unread = 0
            Store.enterJson(base, r, user.seq)
        }
        api("message.list") {
            val (r, me) = myRoom(int("acr_seq"))
            me.unread = 0
            msgs.values.filter { it.acrSeq == r.seq }.map { Store.msgJson(base, it) }
        }
        api("message.sendMessage") {
            val (r, me) = myRoom(int("acr_seq"))
            val type = str("acrm_message_type").trim()
            val text = opt("acrm_message") ?: ""
            val service = opt("acrm_service")?.trim()?.ifEmpty { null } ?: type
            val attach = file()?.let { Store.saveFile(it, type) }
            if (type == "T" && text.isEmpty()) fail(Err.PARAM, "empty message")
            if (type != "T" && attach == null) fail(Err.PARAM, "required part: attach_file")
            val m = post(r, me.acuSeq, user.seq, text, type, service, attach?.seq ?: 0,
                afrAttachSeq = if (type == "F") attach!!.seq else -1)
            linkedMapOf("acrm_seq" to m.seq, "ac_seq" to r.acSeq, "acr_seq" to r.seq, "acrm_attach_seq" to m.attachSeq,
                "acrm_attach_url" to Store.url(base, m.attachSeq), "acrm_message" to m.message, "acrm_message_type" to m.type,
                "acu_attach_url" to Store.profileUrl(base, user.seq), "acu_seq" to m.acuSeq, "au_device_key" to user.deviceKey,
                "au_seq" to user.seq, "acrm_service" to m.service, "ah_seq" to 0, "ah_title" to "", "ahs_seq" to 0)
        }
        api("message.chatroomAttachList") {
            val (r, _) = myRoom(int("acr_seq"))
            msgs.values.filter { it.acrSeq == r.seq && it.attachSeq > 0 && it.delYn == "N" && it.type in setOf("P", "V", "A", "F") }
                .sortedByDescending { it.seq }.map {
                    linkedMapOf("acr_seq" to r.seq, "acrm_attach_type" to it.type, "acrm_message_type" to it.type,
                        "acrm_attach_url" to Store.url(base, it.attachSeq), "acrm_attach_seq" to it.attachSeq,
                        "acrm_seq" to it.seq, "create_at" to fmt(it.createdAt))
                }
        }
        api("classes.chatcreateclasseslist") {
            tutorClasses().filter { Store.students(it.seq).isNotEmpty() }.ifEmpty { fail(Err.GONE, "no students to invite") }
                .map { k -> pickList(k) { false } }
        }
        api("classes.chatupdateclasseslist") {
            val r = rooms[int("acr_seq")]?.takeIf { !it.deleted && it.property == "G" && it.member(user.seq) != null }
                ?: fail(Err.GONE, "chat room no longer exists")
            val list = tutorClasses().filter { Store.students(it.seq).isNotEmpty() }
            if (list.isEmpty()) fail(Err.GONE, "no students to add")
            list.map { k -> pickList(k) { m -> r.member(m.auSeq) != null } }
        }
        fun Req.invitable(auList: List<Int>): List<User> {
            if (auList.isEmpty()) fail(Err.PARAM, "required parameter: au_list")
            val mine = tutorClasses().flatMap { Store.students(it.seq) }.map { it.auSeq }.toSet()
            return auList.distinct().map { a ->
                if (a !in mine) fail(Err.FAILED, "user $a is not your student")
                users[a]?.takeIf { !it.deleted } ?: fail(Err.GONE, "user $a no longer exists")
            }
        }
        api("groupclasses.classescreate") {
            val invited = invitable(ints("au_list"))
            val name = str("ac_name").trim().ifEmpty { fail(Err.PARAM, "required parameter: ac_name") }
            val k = Klass(next("class"), user.seq, name, "G", code("G")).also { classes[it.seq] = it }
            val ms = listOf(Member(next("member"), k.seq, user.seq, user.name, "T")) +
                invited.map { Member(next("member"), k.seq, it.seq, it.name, "S") }
            ms.forEach { members[it.seq] = it }
            val r = openRoom(k, "G", user.seq, ms)
            pushRows(r, "IC")
            Store.classJson(base, k)
        }
        api("chatroom.stuchatroominvite") {
            val (r, _) = myRoom(int("acr_seq"))
            val k = Store.klass(r.acSeq)
            if (r.property != "G") fail(Err.FAILED, "not a group chat")
            val added = invitable(ints("au_list")).filter { r.member(it.seq) == null }
            if (added.isEmpty()) fail(Err.GONE, "nothing to add")
            added.forEach { u ->
                val m = Member(next("member"), k.seq, u.seq, u.name, "S", roomSeq = r.seq).also { members[it.seq] = it }
                r.members += RoomMember(u.seq, m.seq, "S")
            }
            pushRows(r, "IC")
            "true"
        }
        api("chatroom.tchchatroomout") {
            val (r, me) = myRoom(int("acr_seq"))
            when {
                r.property == "G" && me.role == "T" && r.ownerSeq == user.seq -> deleteClass(Store.klass(r.acSeq))
                else -> removeMember(members[me.acuSeq] ?: fail(Err.GONE, "member no longer exists"))
            }
            "true"
        }
        api("notice.groupchatcreate") {
            val (r, me) = myRoom(int("acr_seq"))
            r.notice = str("acr_notice")
            r.noticeName = members[me.acuSeq]?.name ?: user.name
            val body = gson.toJson(linkedMapOf("MESSAGE_ID" to next("msg").toString(), "SENDER_ID" to me.acuSeq.toString(),
                "USER_ID" to user.seq.toString(), "MESSAGE_TYPE" to "T", "MESSAGE_SERVICE" to "", "CONTENTS" to r.notice,
                "USER_NAME" to user.name, "USER_REAL_NAME" to r.noticeName, "ATTACH_ID" to "", "COMMENT_ID" to "", "AH_ID" to "",
                "AHS_ID" to "", "HOMEWORK_TITLE" to "", "SUBMIT_EVENT" to "C", "DEL_YN" to "N", "DEL_MESSAGE_ID" to "",
                "CHATROOM_ID" to r.seq.toString()))
            r.members.forEach { pushes += Push(it.queue(r.seq), body, listOf("CHATROOM_ID" to r.seq.toString())) }
            Store.enterJson(base, r, user.seq)
        }
        api("chatroom.delete") {
            val (r, me) = myRoom(int("acr_seq"))
            if (me.role != "T") fail(Err.FAILED, "only the tutor can delete this chat room")
            if (r.property == "G") deleteClass(Store.klass(r.acSeq))
            else r.members.filter { it.role == "S" }.forEach { s -> members[s.acuSeq]?.let { removeMember(it) } }
            if (!r.deleted) closeRoom(r)
            "true"
        }
        api("message.leaveChatroom") { myRoom(int("acr_seq")); true }
        api("classesUser.grouplist") {
            val (r, _) = myRoom(int("acr_seq"))
            r.members.mapNotNull { rm -> members[rm.acuSeq]?.let { Store.memberJson(base, it, "Y", r.seq) } }
        }

        // ---------------- homework ----------------
        api("classes.homeworklist") { tutorClasses().filter { Store.students(it.seq).isNotEmpty() }.map { Store.classJson(base, it) } }
        api("homework.create") {
            val acSeqs = ints("ac_seqs").distinct().ifEmpty { fail(Err.PARAM, "required parameter: ac_seqs") }
            val ks = acSeqs.map { a -> Store.klass(a).also { if (Store.tutorOf(it.seq)?.auSeq != user.seq) fail(Err.FAILED, "not your class") } }
            val title = str("ah_title").trim().ifEmpty { fail(Err.PARAM, "required parameter: ah_title") }
            val expire = parseInputDate(opt("expire_at"))
            val attach = file()?.let { Store.saveFile(it, "") }
            for (k in ks) {
                val hw = Homework(next("homework"), k.seq, user.seq, opt("ah_type") ?: "G", title, opt("ah_contents"), attach?.seq ?: 0, expire)
                Store.homework[hw.seq] = hw
                Store.students(k.seq).forEach { m -> sendCard(hw, ensureSubmission(hw, m)) }
            }
            "true"
        }
        api("homework.modify") {
            val hw = ownHomework(int("ah_seq"))
            hw.title = str("ah_title").trim().ifEmpty { fail(Err.PARAM, "required parameter: ah_title") }
            hw.contents = opt("ah_contents")
            hw.expireAt = parseInputDate(opt("expire_at"))
            opt("ah_type")?.let { hw.type = it }
            val keep = optInt("ah_attach_seq")
            val up = file()
            if (keep == 0 || (keep == null && up != null)) hw.attachSeq = up?.let { Store.saveFile(it, "").seq } ?: 0
            Store.history += History(next("history"), hw.seq, opt("ahh_event") ?: "U", opt("ahh_reason") ?: "", hw.title,
                hw.contents, hw.attachSeq, hw.expireAt)
            if (bool("ah_receive_yn")) Store.hwSubs(hw).forEach { s -> sendCard(hw, s, "HU", s.cardMsg) }
            "true"
        }
        api("homework.delete") {
            val hw = ownHomework(int("ah_seq"))
            hw.deleted = true
            Store.hwSubs(hw).forEach { s ->
                msgs.values.filter { it.ahsSeq == s.seq && it.service in setOf("H", "HC", "HU") }.forEach { it.delYn = "Y" }
                sendCard(hw, s, "HD", s.cardMsg)
            }
            "true"
        }
        api("main.tchhomeworklist") { mainData(tutor = true, withRooms = false, hwStatus = opt("ah_status") ?: "") }
        api("main.stuhomeworklist") { mainData(tutor = false, withRooms = false, submitYn = opt("submit_yn") ?: "") }
        api("homework.list") {
            val ac = optInt("ac_seq")
            Store.homework.values.filter { !it.deleted && (if (ac != null) it.acSeq == ac else it.auSeq == user.seq) &&
                (it.auSeq == user.seq || Store.memberOf(it.acSeq, user.seq) != null) }
                .sortedByDescending { it.seq }.map { Store.hwJson(base, it) }
        }
        api("homeworkSubmit.infoList") { Store.hwJson(base, ownHomework(int("ah_seq")), stuList = true) }
        api("homework.detail") { Store.hwJson(base, ownHomework(int("ah_seq"))) }
        fun Req.submission(ahsSeq: Int): Pair<Homework, Submission> {
            val s = subs[ahsSeq] ?: fail(Err.GONE, "homework no longer exists")
            val hw = Store.homework[s.ahSeq]?.takeIf { !it.deleted } ?: fail(Err.GONE, "homework was deleted")
            if (s.auSeq != user.seq && hw.auSeq != user.seq) fail(Err.FAILED, "not your homework")
            return hw to s
        }
        api("homework.info") { val (hw, s) = submission(int("ahs_seq")); Store.hwJson(base, hw, s) }
        api("homeworkSubmit.check") {
            val (hw, s) = submission(int("ahs_seq"))
            if (s.auSeq != user.seq) fail(Err.FAILED, "not your homework")
            if (hw.status() != "START") fail(Err.FAILED, "the deadline has passed")
            "true"
        }
        api("homeworkSubmit.save") {
            val (hw, s) = submission(int("ahs_seq"))
            if (s.auSeq != user.seq) fail(Err.FAILED, "not your homework")
            if (hw.status() != "START") fail(Err.FAILED, "the deadline has passed")
            val type = str("submit_attach_type").trim()
            val up = file() ?: fail(Err.PARAM, "required part: attach_file")
            val attach = Store.saveFile(up, type)
            val event = if (opt("submit_event") == "U") "U" else "C"
            s.submitYn = "Y"; s.submitAt = now(); s.attachSeq = attach.seq; s.attachType = type
            val r = rooms[s.acrSeq]?.takeIf { !it.deleted } ?: fail(Err.GONE, "chat room no longer exists")
            val m = post(r, s.acuSeq, user.seq, "", type, if (event == "U") "SU" else "SC", attach.seq,
                afrAttachSeq = if (type == "F") attach.seq else -1, ahSeq = hw.seq, ahTitle = hw.title, ahsSeq = s.seq, submitEvent = event)
            Store.msgJson(base, m)
        }
        api("homeworkSubmit.info") {
            val s = subs[int("ahs_seq")]
            val hw = s?.let { Store.homework[it.ahSeq] }?.takeIf { !it.deleted }
            if (s == null || hw == null) null
            else if (s.auSeq != user.seq && hw.auSeq != user.seq) fail(Err.FAILED, "not your homework")
            else Store.submitJson(base, hw, s)
        }
        api("homework.deliveryhomeworklist") {
            val hw = ownHomework(int("ah_seq"))
            if (Store.students(hw.acSeq).isEmpty()) fail(Err.GONE, "no students in this class")
            pickList(Store.klass(hw.acSeq)) { m -> Store.hwSubs(hw).any { it.acuSeq == m.seq && it.submitYn == "Y" } }
        }
        api("homework.deliveryhomework") {
            val hw = ownHomework(int("ah_seq"))
            val acus = ints("acu_list").distinct().ifEmpty { fail(Err.PARAM, "required parameter: acu_list") }
            val students = Store.students(hw.acSeq)
            acus.forEach { a ->
                val m = students.firstOrNull { it.seq == a } ?: fail(Err.GONE, "member $a is no longer in the class")
                val s = ensureSubmission(hw, m)
                sendCard(hw, s, "HC", 0)
            }
            "true"
        }
        api("homework.stuhomeworklist") {
            val ac = optInt("ac_seq")
            subs.values.filter { s -> s.auSeq == user.seq && Store.homework[s.ahSeq]?.let { !it.deleted && (ac == null || it.acSeq == ac) } == true }
                .sortedByDescending { it.seq }.map { Store.hwJson(base, Store.homework[it.ahSeq]!!, it) }
        }
        api("homework.tchhomeworklist") {
            val ac = optInt("ac_seq")
            Store.homework.values.filter { !it.deleted && it.auSeq == user.seq && (ac == null || it.acSeq == ac) }
                .sortedByDescending { it.seq }.map { Store.hwJson(base, it) }
        }

        // ---------------- feedback comments ----------------
        api("comment.list") {
            val a = int("afr_attach_seq")
            Store.comments.values.filter { it.attachSeq == a && it.parent == 0 }.sortedWith(compareBy({ it.time }, { it.seq }))
                .map { Store.commentJson(base, it, true) }
        }
        api("comment.create") {
            val attachSeq = int("afr_attach_seq")
            Store.attaches[attachSeq] ?: fail(Err.GONE, "the video no longer exists")
            val type = if (opt("afr_type") == "R") "R" else "C"
            val parent = optInt("parents_afr_seq") ?: 0
            if (type == "R" && Store.comments[parent]?.takeIf { it.attachSeq == attachSeq } == null) fail(Err.GONE, "comment no longer exists")
            val r = rooms[optInt("acr_seq") ?: 0]?.takeIf { !it.deleted }
            val rm = r?.member(user.seq)
            val acuSeq = rm?.acuSeq ?: optInt("acu_seq") ?: -1
            val c = Comment(next("comment"), if (type == "R") parent else 0, type, attachSeq, optInt("afr_time") ?: 0,
                opt("afr_contents") ?: "", r?.acSeq ?: (optInt("ac_seq") ?: 0), r?.seq ?: 0, opt("acr_type") ?: (rm?.role ?: ""), 0,
                acuSeq, rm?.role ?: members[acuSeq]?.type ?: "", user.seq, members[acuSeq]?.name ?: user.name, user.name)
            Store.comments[c.seq] = c
            if (r != null && rm != null) {
                c.acrmSeq = post(r, rm.acuSeq, user.seq, c.contents, type, type, attachSeq, afrAttachSeq = attachSeq, afrSeq = c.seq).seq
            }
            Store.commentJson(base, c, true)
        }
        api("comment.delete") {
            val c = Store.comments[int("afr_seq")]?.takeIf { it.delYn == "N" } ?: fail(Err.GONE, "comment no longer exists")
            if (c.auSeq != user.seq) fail(Err.FAILED, "not your comment")
            c.delYn = "Y"; c.updatedAt = now()
            "true"
        }
    }
}
