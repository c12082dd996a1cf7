/*
 * Wraps the server's authentication endpoints and keeps the local settings in step with the login
 * state. submitLogin, sendTwoFactorEmail and submitTwoFactorLogin post a form built by the caller
 * and return the raw response text. login builds its own form, parses the reply into LoginJson
 * and, on success, hands it to saveLogin, which writes the session data through
 * AppSettings.edit2(). logout runs inside launchIo and revokes the FCM token first. It clears the
 * stored account keys and the in-memory keyword filter only when the server reports success.
 */
package com.galteren.app.api

import com.google.gson.Gson
import com.galteren.app.AppController
import com.galteren.app.Callback
import com.galteren.app.MasterActivity
import com.galteren.app.Utils
import com.galteren.app.launchIo
import com.galteren.app.obj.json.LoginJson
import com.galteren.app.utils.AppSettings
import com.galteren.app.utils.NetworkClient

class AuthApi {

    /**
     * Nothing is saved here, unlike in login, so a caller that wants the session kept must parse
     * the returned text itself and call saveLogin.
     */
    fun submitLogin(postValue: HashMap<String, String?>): String {
        Utils.log("[SYS] Submit login info...")
        val url = Utils.API_URL + "auth/login"
        val http = NetworkClient
        return http.postText(url, postValue, false)
    }

    fun sendTwoFactorEmail(postValue: HashMap<String, String?>): String {
        Utils.log("[SYS] Submit send 2FA email request...")
        val url = Utils.API_URL + "auth/send-2fa-email"
        val http = NetworkClient
        return http.postText(url, postValue, false)
    }

    /**
     * Posts to the same auth/login path as submitLogin, so only the fields the caller puts in
     * postValue tell the two requests apart.
     */
    fun submitTwoFactorLogin(postValue: HashMap<String, String?>): String {
        Utils.log("[SYS] Submit 2fa login info...")
        val url = Utils.API_URL + "auth/login"
        val http = NetworkClient
        return http.postText(url, postValue, false)
    }

    fun login(
        email: String,
        password: String,
        recaptchaAuthCode: String
    ): LoginJson {
        Utils.log("[SYS] Logging in")
        val url = Utils.API_URL + "auth/login"
        val postValue = HashMap<String, String?>()
        postValue["email"] = email
        postValue["password"] = password
        postValue["g-recaptcha-response"] = recaptchaAuthCode
        val http = NetworkClient
        val json = http.postAndParse(url, postValue, false, LoginJson::class.java, null)
        // Only success == 1 counts as a login. Any other value resets is_plus_user to false but
        // leaves any earlier user_token, user_id and nickname in place.
        if (json.success == 1) {
            saveLogin(json)
        } else {
            AppSettings.edit2().putBoolean("is_plus_user", false).apply()
        }
        return json
    }

    /**
     * Stores a successful login: token, user id and nickname in one edit, with category_sorted and
     * isLoggedInBefore set true, then custom_cat and the plus flag.
     */
    fun saveLogin(json: LoginJson) {
        AppSettings.edit2().putBoolean("category_sorted", true)
            .putString("user_token", json.response.token)
            .putString("user_id", json.response.user.user_id.toString())
            .putString("nickname", json.response.user.nickname)
            .putBoolean("isLoggedInBefore", true).apply()
        // custom_cat is written, serialized to a JSON string by Gson, only when it is non-null and
        // non-empty. Otherwise the previously stored custom_cat is kept rather than cleared.
        if (json.response.user.meta_data.custom_cat != null && !json.response.user
                .meta_data.custom_cat.isEmpty()
        ) {
            AppSettings.edit2()
                .putString(
                    "custom_cat",
                    Gson().toJson(
                        json.response.user.meta_data
                            .custom_cat
                    )
                ).apply()
        }
        // This is the third separate edit and apply, so the token, the custom categories and the
        // plus flag are not written as one atomic change.
        AppSettings.edit2().putBoolean("is_plus_user", json.response.user.is_plus_user)
            .apply()
    }

    fun logout(activity: MasterActivity?, callback: Callback?) {
        launchIo {
            // The FCM token is revoked before the logout request and whatever that request
            // returns.
            Utils.revokeFCMToken()
            Utils.log("[SYS] Logging out")
            val json = NetworkClient.logout()
            // On failure nothing local is removed and callback is not run; only a log line records
            // error_code and error_message.
            if (json.success == 1) {
                Utils.log("[SYS] Logout successful")
                // isLoggedInBefore and custom_cat are not in this list, so both survive a logout,
                // while is_plus_user is reset to false and category_sorted is forced to true.
                AppSettings.edit2().remove("user_email").remove("setting_account_1")
                    .remove("user_token").remove("user_id").remove("nickname")
                    .putBoolean("is_plus_user", false).putBoolean("category_sorted", true)
                    .remove("keyword_filter").apply()
                AppController.setKeywordFilterList(ArrayList())
                Utils.invalidateTopicListFilter()
                // callback runs from inside the launchIo block, only after the settings edit and
                // the filter reset above.
                callback?.run()
            } else {
                Utils.log(
                    "[SYS] Logout err:#" + json.error_code + " becuz of ->" + json
                        .error_message
                )
            }
        }
    }
}
