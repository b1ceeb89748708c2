/*
 * Wraps each class-room and group-chat REST call in one method that checks connectivity, enqueues
 * a Retrofit call through a fresh NifClass or NifChat client, and turns the outcome into at most
 * one success or error call on a contract callback. Every method follows the same path. With no
 * network it shows a short Toast and returns. Otherwise the asynchronous response is sorted first
 * by Utils.networkResultCheck on the status code, then by whether Retrofit produced a body, then
 * by the body's success flag against Constants.SUCCESS. Error paths give the callback a code and
 * message taken from the HTTP status, a Gson-parsed CommonErr, or Constants.INTERNAL_SERVER_ERROR.
 * ClassModel itself keeps nothing between calls.
 */
package com.solrario.tutorvi.network.model

import android.widget.Toast
import com.google.gson.Gson
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.chat.contract.CreateGroupChatContract
import com.solrario.tutorvi.group.contract.CreateClassContract
import com.solrario.tutorvi.group.contract.InputClassCodeContract
import com.solrario.tutorvi.group.contract.InviteMemberContract
import com.solrario.tutorvi.group.contract.MyClassContract
import com.solrario.tutorvi.main.contract.MainContract
import com.solrario.tutorvi.network.NifChat
import com.solrario.tutorvi.network.NifClass
import com.solrario.tutorvi.network.core.NifCallback
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.CommonErr
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.network.data.MemberData
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Utils
import retrofit2.Call
import retrofit2.Response

/**
 * Has no fields, so an instance can be created per use or kept for reuse. Each method builds its
 * own client and anonymous NifCallback, so overlapping requests share no state inside this class.
 */
class ClassModel {

    /**
     * 수업방 생성
     */
    fun classCreate(className:String,userSeq:Int,classType:String,callback:CreateClassContract.CreateCallback){
        // When Utils.isConnectNetwork reports no connection, nothing is sent and neither
        // onCreateClass nor onErrorCreateClass is ever called. A caller that shows a progress
        // indicator cannot count on either callback to hide it on this path.
        if(Utils.isConnectNetwork()){
            // className, userSeq and classType go to the API in this order. enqueue returns at
            // once and the result arrives later in the anonymous object, so classCreate returns
            // before the server has answered.
            NifClass().api().classGroupCreate(className,userSeq,classType).enqueue(object :NifCallback<CommonRes<ClassGroupData>>{
                override fun onResponse(call: Call<CommonRes<ClassGroupData>>?, response: Response<CommonRes<ClassGroupData>>?) {
                    // The base NifCallback handler runs before any contract callback, so whatever
                    // it does always happens ahead of the presenter's reaction.
                    super.onResponse(call, response)
                    // Only status codes that Utils.networkResultCheck accepts go on to body
                    // inspection. Any other code skips straight to the final else branch with the
                    // raw HTTP status.
                    if(Utils.networkResultCheck(response!!.code())){
                        // Retrofit leaves body() null for a non-2xx status or a body that
                        // converted to null, and fills errorBody() only for non-2xx. The nested
                        // check tells these two cases apart.
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                // Neither body exists, so there is no server detail to report; the
                                // fixed Constants.INTERNAL_SERVER_ERROR code is sent with an empty
                                // message.
                                callback.onErrorCreateClass(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                // The error body is read as JSON into CommonErr, and its errorCode
                                // and errorMessage take the place of the HTTP status. For example,
                                // an error JSON whose errorCode is 1001 reaches the callback as
                                // 1001, whatever the status line said.
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorCreateClass(err.errorCode,err.errorMessage)
                            }
                        }else{
                            // A body is acted on only when the CommonRes envelope's success field
                            // equals Constants.SUCCESS; the payload itself sits in data.
                            if(response.body()!!.success==Constants.SUCCESS){
                                // The payload is passed exactly as Gson built it, with no checks
                                // or mapping in between.
                                callback.onCreateClass(response.body()!!.data)
                            }else{
                                // The server answered but flagged failure. Any detail in the body
                                // is dropped, and the callback gets
                                // Constants.INTERNAL_SERVER_ERROR with an empty message. That is
                                // the same pair as the no-body case above, so a presenter cannot
                                // tell the two apart.
                                callback.onErrorCreateClass(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        // The numeric status and its reason phrase are passed on. If
                        // networkResultCheck rejects 500, for instance, the callback receives
                        // (500, "Internal Server Error").
                        callback.onErrorCreateClass(response.code(),response.message())
                    }

                }
                // Retrofit calls this instead of onResponse when the request never produced an
                // HTTP response, such as a timeout or an unreachable host.
                override fun onFailure(call: Call<CommonRes<ClassGroupData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    // t.toString() gives the exception class name and its message. Because
                    // toString on a nullable receiver is allowed in Kotlin, a null t becomes the
                    // text "null".
                    callback.onErrorCreateClass(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    // The trace is printed only after the presenter has been told, so logging
                    // never delays the error callback.
                    t?.printStackTrace()
                }
            })
        }else{
            // The application-wide context lets the Toast appear without any Activity reference.
            // R.string.common_msg_network is the only feedback the user gets on this path.
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 수업방 정보 획득
     */
    fun classInfo(acSeq:Int,callback:MyClassContract.ClassInfoCallback){
        if(Utils.isConnectNetwork()){
            // acSeq is the only argument. The payload type is ClassGroupData, the same type
            // classCreate delivers, so one mapping in the presenter can serve both results.
            NifClass().api().getClassInfo(acSeq).enqueue(object :NifCallback<CommonRes<ClassGroupData>>{
                override fun onResponse(call: Call<CommonRes<ClassGroupData>>?, response: Response<CommonRes<ClassGroupData>>?) {
                    super.onResponse(call, response)
                    // From here the response ladder is the same as classCreate's step for step;
                    // only the callback methods differ.
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorClassInfo(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorClassInfo(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // onClassInfo is the single success exit for this request, and it
                                // receives the data field unchanged.
                                callback.onClassInfo(response.body()!!.data)
                            }else{
                                callback.onErrorClassInfo(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        // A rejected status reaches onErrorClassInfo as the raw code and reason
                        // phrase, not as a parsed CommonErr.
                        callback.onErrorClassInfo(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<ClassGroupData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    // Transport failures use the same Constants.INTERNAL_SERVER_ERROR code as a
                    // server-side failure flag. Only the message text, here the exception string,
                    // tells them apart.
                    callback.onErrorClassInfo(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 초대한 강사의 수업방 목록 조회
     */
    fun getInviteTeacherClass(acType: String, callback: MainContract.InviteTeacherClassCallBack){
        if(Utils.isConnectNetwork()){
            // acType is the only request parameter. The payload is a list, so both the NifCallback
            // generic and the success callback carry ArrayList<ClassGroupData>.
            NifClass().api().getInviteTeacherClass(acType).enqueue(object :NifCallback<CommonRes<ArrayList<ClassGroupData>>>{
                override fun onResponse(call: Call<CommonRes<ArrayList<ClassGroupData>>>?, response: Response<CommonRes<ArrayList<ClassGroupData>>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorInviteTeacherClass(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                // Even when the HTTP status is an error, the errorCode from the
                                // JSON body is what the presenter sees, not the status.
                                callback.onErrorInviteTeacherClass(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // The whole list is handed over in one call. An empty list still
                                // arrives here as a success, not as an error, as long as the
                                // success flag matches.
                                callback.onInviteTeacherClass(response.body()!!.data)
                            }else{
                                callback.onErrorInviteTeacherClass(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        callback.onErrorInviteTeacherClass(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<ArrayList<ClassGroupData>>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    // A failed transport gives no list at all. The presenter gets only the error
                    // pair and must keep or clear its own old data.
                    callback.onErrorInviteTeacherClass(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 수업방 삭제
     */
    fun deleteClass(acSeq: Int, callback: MyClassContract.DeleteClassCallback){
        if(Utils.isConnectNetwork()){
            // The payload is a plain String, so onDeleteClass receives whatever text the server
            // put in data, not an updated ClassGroupData.
            NifClass().api().deleteClass(acSeq).enqueue(object :NifCallback<CommonRes<String>>{
                override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorDeleteClass(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorDeleteClass(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // The string is forwarded as is; no parsing or check of its
                                // content happens here.
                                callback.onDeleteClass(response.body()!!.data)
                            }else{
                                callback.onErrorDeleteClass(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        callback.onErrorDeleteClass(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    // As elsewhere, the exception text is the only way to tell this transport
                    // failure from a body whose success flag did not match.
                    callback.onErrorDeleteClass(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 수업방 수정
     */
    fun updateClass(acSeq: Int, auSeq:Int, acName: String, callback: MyClassContract.UpdateClassCallback){
        if(Utils.isConnectNetwork()){
            // acSeq, auSeq and acName are passed to the API's updateClass in this order. On
            // success the server's ClassGroupData comes back, so the presenter can show the
            // server's copy instead of its own edited values.
            NifClass().api().updateClass(acSeq,auSeq,acName).enqueue(object :NifCallback<CommonRes<ClassGroupData>>{
                override fun onResponse(call: Call<CommonRes<ClassGroupData>>?, response: Response<CommonRes<ClassGroupData>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorUpdateClass(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorUpdateClass(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // The returned object goes to onUpdateClass unchanged.
                                callback.onUpdateClass(response.body()!!.data)
                            }else{
                                callback.onErrorUpdateClass(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        // When the status is rejected, onErrorUpdateClass gets the HTTP code, for
                        // example 404 with "Not Found" if networkResultCheck rejects 404.
                        callback.onErrorUpdateClass(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<ClassGroupData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorUpdateClass(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 멤버 초대
     */
    fun inviteMember(acSeq: Int, acuName:String, callback: InviteMemberContract.InviteMemberCallback){
        if(Utils.isConnectNetwork()){
            // acSeq and acuName are sent in this order. A success yields a single MemberData
            // instead of a class record.
            NifClass().api().inviteMember(acSeq,acuName).enqueue(object :NifCallback<CommonRes<MemberData>>{
                override fun onResponse(call: Call<CommonRes<MemberData>>?, response: Response<CommonRes<MemberData>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorInviteMember(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorInviteMember(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // onInviteMember receives that MemberData exactly as parsed.
                                callback.onInviteMember(response.body()!!.data)
                            }else{
                                callback.onErrorInviteMember(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        // A status rejected by networkResultCheck never reaches the CommonErr
                        // parsing above; only the HTTP code and reason phrase are reported.
                        callback.onErrorInviteMember(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<MemberData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorInviteMember(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 수업방 멤버 삭제
     */
    fun deleteMember(acuSeq: Int, acrSeq: Int, callback: MyClassContract.DeleteCallback){
        if(Utils.isConnectNetwork()){
            // Two keys, acuSeq then acrSeq, are passed in the same order the method receives them.
            // The String payload mirrors deleteClass.
            NifClass().api().deleteMember(acuSeq,acrSeq).enqueue(object :NifCallback<CommonRes<String>>{
                override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorDeleteMember(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorDeleteMember(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // onDeleteMember gets the server's String as is; nothing here
                                // removes the member from any local list.
                                callback.onDeleteMember(response.body()!!.data)
                            }else{
                                callback.onErrorDeleteMember(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        callback.onErrorDeleteMember(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorDeleteMember(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 수업방 멤버 수정
     */
    fun updateMember(acuSeq: Int, acuName: String, callback: MyClassContract.UpdateMemberInfoCallBack){
        if(Utils.isConnectNetwork()){
            // acuSeq and the new acuName are sent. The reply is a MemberData, so the presenter
            // receives the server's view of the member after the change.
            NifClass().api().updateMember(acuSeq,acuName).enqueue(object :NifCallback<CommonRes<MemberData>>{
                override fun onResponse(call: Call<CommonRes<MemberData>>?, response: Response<CommonRes<MemberData>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorUpdateMemberInfo(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorUpdateMemberInfo(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // The MemberData goes straight to onUpdateMemberInfo.
                                callback.onUpdateMemberInfo(response.body()!!.data)
                            }else{
                                callback.onErrorUpdateMemberInfo(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        callback.onErrorUpdateMemberInfo(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<MemberData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorUpdateMemberInfo(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 멤버 계정 만료 상태변경
     */
    fun expireMemberStatus(acuSeq: Int, callback: MyClassContract.ExpireStatusCallback){
        if(Utils.isConnectNetwork()){
            // Only acuSeq is sent, with no target status. The resulting state comes from the
            // server and is reported through onExpireStatus as the returned MemberData.
            NifClass().api().expireMemberStatus(acuSeq).enqueue(object :NifCallback<CommonRes<MemberData>>{
                override fun onResponse(call: Call<CommonRes<MemberData>>?, response: Response<CommonRes<MemberData>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorExpireStatus(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorExpireStatus(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // The success callback carries the MemberData the server returned
                                // after the change.
                                callback.onExpireStatus(response.body()!!.data)
                            }else{
                                callback.onErrorExpireStatus(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        callback.onErrorExpireStatus(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<MemberData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorExpireStatus(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }


    /** 등록된 수업 리스트  */
    fun onGetMyClassList(auSeq: Int, callback: MyClassContract.Callback){
        if(Utils.isConnectNetwork()){
            // auSeq is the only argument. The list comes back as ArrayList<ClassGroupData> through
            // the shared MyClassContract.Callback.
            NifClass().api().getClassList(auSeq).enqueue(object : NifCallback<CommonRes<ArrayList<ClassGroupData>>>{
                override fun onResponse(call: Call<CommonRes<ArrayList<ClassGroupData>>>?, response: Response<CommonRes<ArrayList<ClassGroupData>>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorGetMyClassList(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorGetMyClassList(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // A list whose success flag matches always lands here, empty or
                                // not. An empty list is never reported as an error.
                                callback.onGetMyClassList(response.body()!!.data)
                            }else{
                                callback.onErrorGetMyClassList(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        callback.onErrorGetMyClassList(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<ArrayList<ClassGroupData>>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorGetMyClassList(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /** 학생 수업 리스트  */
    fun getStuClassList(callback: MyClassContract.Callback){
        if(Utils.isConnectNetwork()){
            // No user key is sent. Results go through the same onGetMyClassList and
            // onErrorGetMyClassList pair as the method above, so a presenter that uses one
            // MyClassContract.Callback for both cannot tell from the callback which request
            // answered.
            NifClass().api().getStuClassList().enqueue(object : NifCallback<CommonRes<ArrayList<ClassGroupData>>>{
                override fun onResponse(call: Call<CommonRes<ArrayList<ClassGroupData>>>?, response: Response<CommonRes<ArrayList<ClassGroupData>>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorGetMyClassList(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorGetMyClassList(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // A student list is delivered through the same success method as
                                // the teacher's list, with the same ClassGroupData type.
                                callback.onGetMyClassList(response.body()!!.data)
                            }else{
                                callback.onErrorGetMyClassList(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        callback.onErrorGetMyClassList(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<ArrayList<ClassGroupData>>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorGetMyClassList(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /** 수업 접속해서 입장하기 */
    fun onJoinClass(auSeq:Int, auType: String,acuAccessCode: String, classType:String, token:String, callback:InputClassCodeContract.EnterClassCallback){
        if(Utils.isConnectNetwork()){
            // auSeq, auType and acuAccessCode go to joinGroupMember in this order. The payload is
            // ChatListData, not ClassGroupData, so a successful join gives the presenter a
            // chat-list record.
            NifClass().api().joinGroupMember(auSeq,auType,acuAccessCode).enqueue(object : NifCallback<CommonRes<ChatListData>>{
                override fun onResponse(call: Call<CommonRes<ChatListData>>?, response: Response<CommonRes<ChatListData>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorJoinClass(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                // If the access code is rejected with an error JSON body, its
                                // errorCode and errorMessage reach onErrorJoinClass unchanged. The
                                // presenter can branch on that code.
                                callback.onErrorJoinClass(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // onJoinClass is called once with the ChatListData from the
                                // envelope.
                                callback.onJoinClass(response.body()!!.data)
                            }else{
                                callback.onErrorJoinClass(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        callback.onErrorJoinClass(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<ChatListData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorJoinClass(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /** 단체 채팅용 수업방, 수업방 멤버정보 목록 */
    fun getGroupChatList(callback: CreateGroupChatContract.getClassesUserListCallback){
        if(Utils.isConnectNetwork()){
            // This request goes through NifChat, not NifClass, so it uses the chat client's API.
            // It takes no arguments and returns class records as a ClassGroupData list.
            NifChat().api().getClassesUserList().enqueue(object : NifCallback<CommonRes<ArrayList<ClassGroupData>>>{
                override fun onResponse(call: Call<CommonRes<ArrayList<ClassGroupData>>>?, response: Response<CommonRes<ArrayList<ClassGroupData>>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorClassesUserList(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorClassesUserList(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // The list is handed to onClassesUserList whole, and an empty list
                                // counts as a success.
                                callback.onClassesUserList(response.body()!!.data)
                            }else{
                                callback.onErrorClassesUserList(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        callback.onErrorClassesUserList(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<ArrayList<ClassGroupData>>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorClassesUserList(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /** 추가 멤버 목록 */
    fun getAddClassesUserList(acrSeq:Int,callback: CreateGroupChatContract.getClassesUserListCallback){
        if(Utils.isConnectNetwork()){
            // Uses the same getClassesUserListCallback interface as getGroupChatList but sends
            // acrSeq. Both requests report through onClassesUserList, and if both are in flight
            // their answers can arrive in either order.
            NifChat().api().getAddClassesUserList(acrSeq).enqueue(object : NifCallback<CommonRes<ArrayList<ClassGroupData>>>{
                override fun onResponse(call: Call<CommonRes<ArrayList<ClassGroupData>>>?, response: Response<CommonRes<ArrayList<ClassGroupData>>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorClassesUserList(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorClassesUserList(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // The presenter cannot tell this list from the one
                                // getGroupChatList delivers, except by which request it started
                                // last.
                                callback.onClassesUserList(response.body()!!.data)
                            }else{
                                callback.onErrorClassesUserList(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        callback.onErrorClassesUserList(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<ArrayList<ClassGroupData>>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorClassesUserList(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /** 새로운 단체채팅 생성 */
    fun createGroupChat(auList: Array<Int>,acName:String,acType:String, callback: CreateGroupChatContract.createGroupChatCallback){
        if(Utils.isConnectNetwork()){
            // auList is sent as an Array<Int> along with acName and acType. Nothing here checks
            // its size, so an empty array is forwarded and the server decides.
            NifChat().api().createGroupChat(auList,acName,acType).enqueue(object : NifCallback<CommonRes<ClassGroupData>>{
                override fun onResponse(call: Call<CommonRes<ClassGroupData>>?, response: Response<CommonRes<ClassGroupData>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorCreateGroupChat(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorCreateGroupChat(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // On success the new chat comes back as ClassGroupData, the same
                                // type used for class rooms.
                                callback.onCreateGroupChat(response.body()!!.data)
                            }else{
                                callback.onErrorCreateGroupChat(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        callback.onErrorCreateGroupChat(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<ClassGroupData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorCreateGroupChat(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

    /** 단체채팅 멤버 추가 */
    fun updateGroupChat(auList: Array<Int>,acSeq:Int,acrSeq:Int, callback: CreateGroupChatContract.updateGroupChatCallback){
        if(Utils.isConnectNetwork()){
            // The request goes to addGroupChatMember with auList, acSeq and acrSeq in this order.
            // Its String payload is passed to onUpdateGroupChat.
            NifChat().api().addGroupChatMember(auList,acSeq,acrSeq).enqueue(object : NifCallback<CommonRes<String>>{
                override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                    super.onResponse(call, response)
                    if(Utils.networkResultCheck(response!!.code())){
                        if(response.body()==null){
                            if(response.errorBody()==null){
                                callback.onErrorUpdateGroupChat(Constants.INTERNAL_SERVER_ERROR,"")
                            }else{
                                var err = Gson().fromJson(response.errorBody()!!.charStream(),CommonErr::class.java)
                                callback.onErrorUpdateGroupChat(err.errorCode,err.errorMessage)
                            }
                        }else{
                            if(response.body()!!.success==Constants.SUCCESS){
                                // The string is forwarded unchanged, the same way deleteClass and
                                // deleteMember hand on their String results.
                                callback.onUpdateGroupChat(response.body()!!.data)
                            }else{
                                callback.onErrorUpdateGroupChat(Constants.INTERNAL_SERVER_ERROR,"")
                            }
                        }
                    }else{
                        callback.onErrorUpdateGroupChat(response.code(),response.message())
                    }

                }
                override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorUpdateGroupChat(Constants.INTERNAL_SERVER_ERROR,t.toString())
                    t?.printStackTrace()
                }
            })
        }else{
            // Like every method here, the offline branch ends without calling onUpdateGroupChat or
            // onErrorUpdateGroupChat; the Toast is the only signal.
            Toast.makeText(GlobalApplication.context,R.string.common_msg_network,Toast.LENGTH_SHORT).show()
        }
    }

}
