/*
 * Groups homework counts by status with separate teacher and student homework and chat room lists
 * in one serializable object.
 */
package com.solrario.tutorvi.network.data

import androidx.annotation.Keep
import java.io.Serializable
import java.util.ArrayList

/**
 * Only chtroom_cnt has no default and must always be passed; each default list is a new ArrayList
 * for every instance.
 */
@Keep
data class MainPersonalData (
    var chtroom_cnt:Int,
    var expire_homework_cnt:Int=0,
    var ing_homework_cnt:Int=0,
    var nosubmit_homework_cnt:Int=0,
    var submit_homework_cnt:Int=0,
    var tchHomeworkList: ArrayList<homeworkData> = arrayListOf(),
    var stuHomeworkList : ArrayList<homeworkData> = arrayListOf(),
    var tchChatRoomList: ArrayList<ChatListData> = arrayListOf(),
    var stuChatRoomList: ArrayList<ChatListData> = arrayListOf()
): Serializable
