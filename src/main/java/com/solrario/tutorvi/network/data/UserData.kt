/*
 * Carries a user's profile, tokens, provider identity and class and student counts in one value
 * that Java serialization can write.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

/**
 * Every property is non-null and has no default, so callers must pass all fourteen values.
 */
data class UserData (
    var classcnt: Int,
    var jwtToken: String,
    var au_device_key: String,
    var au_email: String,
    var au_profile_seq: Int,
    var au_profile_url: String,
    var au_push_token: String,
    var au_type: String,
    var au_name: String,
    var au_seq: Int,
    var aus_provider: String,
    var aus_provider_uid: String,
    var classlimitcnt: Int,
    var studentcnt: Int

) : Serializable {

}
