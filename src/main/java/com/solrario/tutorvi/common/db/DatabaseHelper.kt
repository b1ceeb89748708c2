/*
 * Keeps a local SQLite cache of chat rooms on Android, one row per room keyed by acr_seq, and
 * turns those rows into ChatListData objects and back. The companion object sets up the table and
 * column names and builds the CREATE statement, and it runs before the constructor's super call
 * reads DATABASE_NAME. Writes go through addChatRoomList, which looks up the room's key and then
 * either inserts or updates. The readers run a query through selectItem or rawQuery, read every
 * column by name and close the cursor before returning. The private insertItem, updateItem and
 * selectItem helpers each open the helper's own database handle.
 */
package com.solrario.tutorvi.common.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferenceMgr

/**
 * Opens the database named by DATABASE_NAME at DATABASE_VERSION with the default cursor factory.
 * Accessing the companion here runs its init block, so every lateinit name is set before the
 * helper is built.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME, null, DATABASE_VERSION
) {

    //chatroom table data
    companion object {

        private const val acrm_service = "acrm_service"
        private const val acrm_message = "acrm_message"
        // table chat_message
        private const val acrm_message_type = "acrm_message_type"

        private const val afr_attach_seq = "afr_attach_seq"
        private const val acu_type = "acu_type"
        private const val afr_attach_url = "afr_attach_url"
        private const val afr_seq = "afr_seq"
        private const val real_name = "real_name"
        private const val sender_name = "sender_name"


        // TABLE
        private lateinit var TABLE_NAME_CHAT_ROOM: String
        /**
         * Holds the name of the message table. onCreate creates only the chat room table, so
         * nothing in this class reads or writes this one.
         */
        private lateinit var TABLE_NAME_CAHT: String
        private val acrm_seq: String
        private val acrm_attach_url: String

        /**
         * Holds the DDL for the room table. acr_seq is an INTEGER PRIMARY KEY, so each room id can
         * appear in at most one row.
         */
        private lateinit var CREATE_TABLE_CHATROOMLIST: String
        private lateinit var CREATE_TABLE_CHAT_LIST: String

        // version
        private var DATABASE_VERSION = 1

        /**
         * Gets replaced in the init block with the same statement built from TABLE_NAME_CHAT_ROOM,
         * so the table name is kept in one place.
         */
        private var DROP_TABLE_CHATROOMLIST = "DROP TABLE IF EXISTS  chatroom"
        // DB
        lateinit var DATABASE_NAME: String

        private lateinit var au_seq: String
        private lateinit var ac_seq: String
        private lateinit var ac_name: String
        private lateinit var acr_seq: String
        private lateinit var acr_type: String
        private lateinit var acu_seq: String

        private lateinit var acu_name: String
        private lateinit var acu_profile_url: String
        private lateinit var use_yn: String
        private lateinit var unconfirmedCount: String
        private lateinit var unconfirmedTotalCount: String
        private lateinit var auq_name: String
        private lateinit var title: String

        private lateinit var createdAt: String
        private lateinit var body: String
        private lateinit var s_acu_name: String
        private lateinit var acr_property: String
        private lateinit var acu_list: String

        /**
         * Assigns every lateinit name here. Reading one of them before this block runs throws
         * UninitializedPropertyAccessException, and the CREATE string below depends on all of them
         * being set first.
         */
        init {
            DATABASE_VERSION = 1
            DATABASE_NAME = "tutorvi_database"
            TABLE_NAME_CHAT_ROOM = "chatroom"
            au_seq = "au_seq"
            ac_seq = "ac_seq"
            ac_name = "ac_name"
            acr_seq = "acr_seq"
            acr_type = "acr_type"
            acu_seq = "acu_seq"
            acu_name = "acu_name"
            acu_profile_url = "acu_profile_url"
            use_yn = "use_yn"
            unconfirmedCount = "unconfirmedCount"
            unconfirmedTotalCount = "unconfirmedTotalCount"
            auq_name = "auq_name"
            title = "title"
            body = "body"
            s_acu_name = "s_acu_name"
            acr_property = "acr_property"
            acu_list = "acu_list"
            createdAt = "createdAt"

            DROP_TABLE_CHATROOMLIST = "DROP TABLE IF EXISTS  $TABLE_NAME_CHAT_ROOM"
            // Declares createdAt as LONG, which gives it NUMERIC affinity in SQLite.
            // addChatRoomList stores seconds from Utils.convertUtctoSec or 0 there, so sorting by
            // createdAt compares numbers rather than text.
            CREATE_TABLE_CHATROOMLIST =
                    (" CREATE TABLE IF NOT EXISTS " +
                            TABLE_NAME_CHAT_ROOM + "(" + acr_seq +
                            " INTEGER PRIMARY KEY, " + au_seq + " INTEGER, " + ac_seq + " INTEGER," + ac_name + " TEXT," + acr_type + " TEXT, "
                            + acu_seq + " INTEGER, " +
                            acu_name + " TEXT, " +
                            acu_profile_url + " TEXT, " +
                            use_yn + " TEXT, " +
                            unconfirmedCount + " INTEGER, " +
                            unconfirmedTotalCount + " INTEGER, " +
                            auq_name + " TEXT, " +
                            title + " TEXT, " +
                            body + " TEXT, " +
                            createdAt + " LONG  DEFAULT 0 , " +
                            s_acu_name + " TEXT, " +
                            acr_property + " TEXT  );")

            TABLE_NAME_CAHT = "chat_message"
            acrm_seq = "acrm_seq"
            acrm_attach_url = "acrm_attach_url"

            // Is built here but never executed by onCreate or onUpgrade.
            CREATE_TABLE_CHAT_LIST = (" CREATE TABLE IF NOT EXISTS " +
                    TABLE_NAME_CAHT + "( " + acrm_seq +
                    " INTEGER PRIMARY KEY, " + acr_seq + " INTEGER, " + acrm_attach_url + "     "
                    )

        }

    }

    /**
     * Logs the room table DDL each time a helper instance is created.
     */
    init {
        Log.d("table", CREATE_TABLE_CHATROOMLIST)
    }

    /**
     * Called by SQLiteOpenHelper only when the database file does not exist yet, so it creates the
     * chat room table only.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_CHATROOMLIST)
    }

    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
        // Reruns onCreate, whose CREATE TABLE IF NOT EXISTS leaves an existing table and its rows
        // as they are. Column changes are not applied on upgrade.
        onCreate(db)
    }

    /**
     * Returns every cached room in whatever order SQLite gives back, since the query has no ORDER
     * BY. An empty table skips the loop and returns an empty list.
     */
    fun getGetDBChatList(): ArrayList<ChatListData> {
        val data: ArrayList<ChatListData> =
            ArrayList<ChatListData>()
        val selectQuery = "SELECT  * FROM $TABLE_NAME_CHAT_ROOM"
        val db: SQLiteDatabase = this.readableDatabase
        val cursor: Cursor = db.rawQuery(selectQuery, null)
        if (cursor.moveToFirst()) {
            do {
                // Looks up each column by name, so the order of columns in the DDL does not
                // matter. A column missing from the table gives index -1, and reading it fails.
                val auSeq = cursor.getInt(cursor.getColumnIndex(au_seq))
                val acSeq = cursor.getInt(cursor.getColumnIndex(ac_seq))
                val acName = cursor.getString(cursor.getColumnIndex(ac_name))
                val acrSeq = cursor.getInt(cursor.getColumnIndex(acr_seq))
                val acrType = cursor.getString(cursor.getColumnIndex(acr_type))
                val acuSeq = cursor.getInt(cursor.getColumnIndex(acu_seq))
                val acuName = cursor.getString(cursor.getColumnIndex(acu_name))
                val acuProfile = cursor.getString(cursor.getColumnIndex(acu_profile_url))
                val useYn = cursor.getString(cursor.getColumnIndex(use_yn))
                val unconfirmedCount = cursor.getInt(cursor.getColumnIndex(unconfirmedCount))
                val unconfirmedTotalCount = cursor.getInt(cursor.getColumnIndex(unconfirmedTotalCount))
                val auqName = cursor.getString(cursor.getColumnIndex(auq_name))
                val title = cursor.getString(cursor.getColumnIndex(DatabaseHelper.title))
                val body = cursor.getString(cursor.getColumnIndex(body))
                // Reads createdAt as a string, so the number stored by addChatRoomList comes back
                // in text form.
                val createdAt = cursor.getString(cursor.getColumnIndex(createdAt))
                val sAcuName = cursor.getString(cursor.getColumnIndex(s_acu_name))
                val acrProperty = cursor.getString(cursor.getColumnIndex(acr_property))
                 // Passes an empty string in the argument slot between sAcuName and acrProperty.
                 // That value is not stored in this table.
                 val contact = ChatListData(
                    auSeq,
                    acSeq,
                    acName,
                    acrSeq,
                    acrType,
                    acuSeq,
                    acuName,
                    acuProfile,
                    useYn,
                    unconfirmedCount,
                    unconfirmedTotalCount,
                    auqName,
                    title,
                    body,
                    createdAt,
                    sAcuName,
                    "",
                    acrProperty
                )
                data.add(contact)
            } while (cursor.moveToNext())
            Log.d("array", "$data")
        }
        cursor.close()
        return data
    }

    /**
     * Upserts each room one at a time through addChatRoomList. Every item costs its own lookup and
     * write, and they are not grouped in a transaction.
     */
    fun setDBChatList(data: ArrayList<ChatListData>) {
       for (item in data) {
            addChatRoomList(item)
        }
    }

    /**
     * Deletes the whole database file through the application context, not just its tables. The
     * next database access through a helper recreates the file and runs onCreate again.
     */
    fun dropAllTable() {
        val context = GlobalApplication.context
        context.deleteDatabase(DATABASE_NAME)
    }

    /**
     * Removes the row whose acr_seq matches the item. If no row matches, the delete affects
     * nothing, and the row count is discarded either way.
     */
    fun deleteChatRoom(item: ChatListData) {

        val db: SQLiteDatabase = this.writableDatabase
        var selection = "${acr_seq} = ?"
        val selectionArgs = arrayOf(item.acr_seq.toString())
        deleteItem(TABLE_NAME_CHAT_ROOM, null, selection, selectionArgs)
    }

    /**
     * Matches acu_name against the argument with SQL LIKE, which adds no wildcards. The caller
     * must include % for a partial match, and SQLite's LIKE ignores case only for ASCII letters.
     */
    fun searchUserChatRoomList(name: String): ArrayList<ChatListData> {
        // Passes null for the projection, so selectItem returns all columns.
        val flavor =
            selectItem(TABLE_NAME_CHAT_ROOM, null, "$acu_name LIKE ? ", arrayOf(name.toString()), null, null, null)
        val data = ArrayList<ChatListData>()
        if (flavor.moveToFirst()) {
            do {
                val auSeq = flavor.getInt(flavor.getColumnIndex(au_seq))
                val acSeq = flavor.getInt(flavor.getColumnIndex(ac_seq))
                val acName = flavor.getString(flavor.getColumnIndex(ac_name))
                val acrSeq = flavor.getInt(flavor.getColumnIndex(acr_seq))
                val acrType = flavor.getString(flavor.getColumnIndex(acr_type))
                val acuSeq = flavor.getInt(flavor.getColumnIndex(acu_seq))
                val acuName = flavor.getString(flavor.getColumnIndex(acu_name))
                val acuProfile = flavor.getString(flavor.getColumnIndex(acu_profile_url))
                val useYn = flavor.getString(flavor.getColumnIndex(use_yn))
                val unconfirmedCount = flavor.getInt(flavor.getColumnIndex(unconfirmedCount))
                val unconfirmedTotalCount = flavor.getInt(flavor.getColumnIndex(unconfirmedTotalCount))
                val auqName = flavor.getString(flavor.getColumnIndex(auq_name))
                val title = flavor.getString(flavor.getColumnIndex(DatabaseHelper.title))
                val body = flavor.getString(flavor.getColumnIndex(body))
                val createdAt = flavor.getString(flavor.getColumnIndex(createdAt))
                val sAcuName = flavor.getString(flavor.getColumnIndex(s_acu_name))
                val acrProperty = flavor.getString(flavor.getColumnIndex(acr_property))
                val contact = ChatListData(
                    auSeq,
                    acSeq,
                    acName,
                    acrSeq,
                    acrType,
                    acuSeq,
                    acuName,
                    acuProfile,
                    useYn,
                    unconfirmedCount,
                    unconfirmedTotalCount,
                    auqName,
                    title,
                    body,
                    createdAt,
                    sAcuName,
                    "",
                    acrProperty
                )
                data.add(contact)
            } while (flavor.moveToNext())
            Log.d("array", "$data")
        }
        flavor.close()
        return data
    }


    //아이디값 가져와서 해당 아이디에 맞는 채팅방 가져오기
    fun getClassChatRoom(classCode: Int, sortByName: Boolean): ArrayList<ChatListData> {

        // Filters rows by ac_seq. When sortByName is false it orders them by the numeric createdAt
        // from newest to oldest; otherwise it orders them by acu_name alphabetically.
        val flavor =
            selectItem(TABLE_NAME_CHAT_ROOM, null, "${" " +  ac_seq} = ? ", arrayOf(classCode.toString()), null, null, if (!sortByName) "createdAt DESC" else "acu_name ASC")
        val data = ArrayList<ChatListData>()
        if (flavor.moveToFirst()) {
            do {
                val auSeq = flavor.getInt(flavor.getColumnIndex(au_seq))
                val acSeq = flavor.getInt(flavor.getColumnIndex(ac_seq))
                val acName = flavor.getString(flavor.getColumnIndex(ac_name))
                val acrSeq = flavor.getInt(flavor.getColumnIndex(acr_seq))
                val acrType = flavor.getString(flavor.getColumnIndex(acr_type))
                val acuSeq = flavor.getInt(flavor.getColumnIndex(acu_seq))
                val acuName = flavor.getString(flavor.getColumnIndex(acu_name))
                val acuProfile = flavor.getString(flavor.getColumnIndex(acu_profile_url))
                val useYn = flavor.getString(flavor.getColumnIndex(use_yn))
                val unconfirmedCount = flavor.getInt(flavor.getColumnIndex(unconfirmedCount))
                val unconfirmedTotalCount = flavor.getInt(flavor.getColumnIndex(unconfirmedTotalCount))
                val auqName = flavor.getString(flavor.getColumnIndex(auq_name))
                val title = flavor.getString(flavor.getColumnIndex(DatabaseHelper.title))
                val body = flavor.getString(flavor.getColumnIndex(body))
                val createdAt = flavor.getString(flavor.getColumnIndex(createdAt))
                // Turns a NULL or empty s_acu_name into "". The other readers pass the raw value,
                // which may be null.
                val sAcuName = if (flavor.getString(flavor.getColumnIndex(s_acu_name)).isNullOrEmpty()) {
                    ""
                } else {
                    flavor.getString(flavor.getColumnIndex(s_acu_name))
                }
                val acrProperty = flavor.getString(flavor.getColumnIndex(acr_property))
                // Passes an explicit null as a trailing argument, which the other readers in this
                // class leave out.
                val contact = ChatListData(
                    auSeq,
                    acSeq,
                    acName,
                    acrSeq,
                    acrType,
                    acuSeq,
                    acuName,
                    acuProfile,
                    useYn,
                    unconfirmedCount,
                    unconfirmedTotalCount,
                    auqName,
                    title,
                    body,
                    createdAt,
                    sAcuName,
                    "",
                    acrProperty,
                    null
                )
                data.add(contact)
            } while (flavor.moveToNext())
            Log.d("array", "$data")
        }
        flavor.close()
        return data
    }


    // Insert or update chat room
    fun addChatRoomList(item: ChatListData): Long {
        // Loads the signed-in user's data so the two-member case below can skip the user's own
        // entry.
        val userInfo = PreferenceMgr(
            GlobalApplication.context,
            PreferenceMgr.PrefName.UserInfo
        ).getUserData()


        var acu_name = ""

        // Picks the display name stored in acu_name. With no member list, it uses item.acu_name or
        // "". With exactly two members, it uses the member whose au_seq differs from the user's,
        // for example user 5 and member 9 gives member 9's name. With any other count, it uses
        // ac_name.
        if(item.acu_list.isNullOrEmpty()) {
            acu_name = if(item.acu_name.isNullOrEmpty() )"" else item.acu_name
        } else if(item.acu_list != null && item.acu_list!!.size == 2) {
            // In a two-member room, show the other member's name
            for(d in item.acu_list!!) {
                // Leaves acu_name as "" if both members share the user's au_seq. If neither does,
                // the second member's name wins.
                if(d.au_seq != userInfo.au_seq)   acu_name = d.acu_name
            }

        }else {
            acu_name = item.ac_name
        }
        // Check for if item already exists.
        val db: SQLiteDatabase = this.writableDatabase
        var exists = false
        // Checks whether a row with this acr_seq exists so it can choose between insert and
        // update. The check and the write are separate statements with no transaction around them.
        val cursor: Cursor =
            selectItem(TABLE_NAME_CHAT_ROOM, null, "$acr_seq = ?", arrayOf(item.acr_seq.toString()), null, null, null)
        if (cursor.moveToFirst()) {
            exists = true
        }
        cursor.close()

        if (!exists) {

            // item is not in the DB, so insert it.

            val values = ContentValues()
            // Fills both branches with the same column values, with null or empty strings replaced
            // by "" for the profile URL, title and body.
            values.put(DatabaseHelper.au_seq,item.au_seq)
            values.put(DatabaseHelper.ac_seq, item.ac_seq)
            values.put(DatabaseHelper.ac_name, item.ac_name)
            values.put(DatabaseHelper.acr_seq, item.acr_seq)
            values.put(DatabaseHelper.acr_type, item.acr_type)
            values.put(DatabaseHelper.acu_seq, item.acu_seq)
            values.put(DatabaseHelper.acu_name, acu_name)
            values.put(DatabaseHelper.acu_profile_url, if (item.acu_profile_url.isNullOrEmpty()) "" else item.acu_profile_url)
            values.put(DatabaseHelper.use_yn, item.use_yn)
            values.put(DatabaseHelper.unconfirmedCount, item.unconfirmedCount)
            values.put(DatabaseHelper.unconfirmedTotalCount, item.unconfirmedTotalCount)
            values.put(DatabaseHelper.auq_name, item.auq_name)
            values.put(DatabaseHelper.title, if (item.title.isNullOrEmpty()) "" else item.title)
            values.put(DatabaseHelper.body, if (item.body.isNullOrEmpty()) "" else item.body)
            // Stores 0 when createdAt is null or empty, which matches the column default.
            // Otherwise it stores the result of Utils.convertUtctoSec.
            values.put(DatabaseHelper.createdAt, if (item.createdAt.isNullOrEmpty()) 0L else Utils.convertUtctoSec(item.createdAt))
            values.put(DatabaseHelper.s_acu_name, item.s_acu_name)
            values.put(DatabaseHelper.acr_property, item.acr_property ?: "")
            // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
            return insertItem(TABLE_NAME_CHAT_ROOM, values)
        }
        else {
            // item is already in the DB, so update it.

            val values = ContentValues()
            values.put(DatabaseHelper.au_seq,item.au_seq)
            values.put(DatabaseHelper.ac_seq, item.ac_seq)
            values.put(DatabaseHelper.ac_name, item.ac_name)
            values.put(DatabaseHelper.acr_seq, item.acr_seq)
            values.put(DatabaseHelper.acr_type, item.acr_type)
            values.put(DatabaseHelper.acu_seq, item.acu_seq)
            values.put(DatabaseHelper.acu_name, acu_name)
            values.put(DatabaseHelper.acu_profile_url, if (item.acu_profile_url.isNullOrEmpty()) "" else item.acu_profile_url)
            values.put(DatabaseHelper.use_yn, item.use_yn)
            values.put(DatabaseHelper.unconfirmedCount, item.unconfirmedCount)
            values.put(DatabaseHelper.unconfirmedTotalCount, item.unconfirmedTotalCount)
            values.put(DatabaseHelper.auq_name, item.auq_name)
            values.put(DatabaseHelper.title, if (item.title.isNullOrEmpty()) "" else item.title)
            values.put(DatabaseHelper.body, if (item.body.isNullOrEmpty()) "" else item.body)
            values.put(DatabaseHelper.createdAt, if (item.createdAt.isNullOrEmpty()) 0L else Utils.convertUtctoSec(item.createdAt))
            values.put(DatabaseHelper.s_acu_name, item.s_acu_name)
            values.put(DatabaseHelper.acr_property, item.acr_property ?: "")
            // Returns the number of rows updated, which is 1 here because acr_seq is the primary
            // key.
            return updateItem(TABLE_NAME_CHAT_ROOM, values, "$acr_seq = ?", arrayOf(item.acr_seq.toString()))
        }

    }


    /**
     * Takes an id that is matched against acr_seq, not ac_seq. When that room exists it sets its
     * unconfirmedCount to 0 and leaves unconfirmedTotalCount as it is.
     */
    fun setChatroomUnReadCount(classCode: Int) {


        // Check for if item already exists.
        selectItem(TABLE_NAME_CHAT_ROOM, null, "$acr_seq = ?", arrayOf(classCode.toString()), null, null, null).apply {
            // Moves on to the update only if the room exists. When the cursor is empty the method
            // just closes it.
            if (this.moveToFirst()) {
                val values = ContentValues()
                values.put(DatabaseHelper.unconfirmedCount, 0)
                updateItem(TABLE_NAME_CHAT_ROOM, values, "$acr_seq = ?", arrayOf(classCode.toString()))
            }
            // Closes the cursor inside apply on both paths, whether or not the update ran.
            close()
        }
    }

    /**
     * Inserts the values as a new row, with no nullColumnHack. The selection and args parameters
     * are not used.
     */
    private fun insertItem(tableName: String, values: ContentValues, selection: String? = null, args: Array<String>? = null): Long {
        val db = this.writableDatabase
        return db.insert(tableName, null, values)
    }

    /**
     * Returns the number of affected rows as a Long so it shares a return type with insertItem in
     * addChatRoomList.
     */
    private fun updateItem(tableName: String, values: ContentValues, selection: String? = null, args: Array<String>? = null): Long {
        val db = this.writableDatabase
        return db.update(tableName, values, selection, args).toLong()
    }

    /**
     * Ignores the values parameter and passes a null projection, so every column is returned. The
     * caller must close the returned cursor.
     */
    private fun selectItem(
        tableName: String, values: ContentValues?, selection: String? = null, args: Array<String>? = null,
        groupby: String? = null, having: String? = null, order: String? = null): Cursor {
        val db: SQLiteDatabase = this.readableDatabase
        return db.query(tableName, null, selection, args, groupby, having, order)
    }

    /**
     * Deletes the rows matching the selection and args, and the returned row count is dropped.
     */
    fun deleteItem(tableName: String, values: ContentValues?, selection: String, args: Array<String>) {
        val db = this.writableDatabase
        db.delete(tableName, selection, args)
    }

}
