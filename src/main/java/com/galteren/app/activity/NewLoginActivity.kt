package com.galteren.app.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.databinding.LoginBinding
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galteren.app.AppController
import com.galteren.app.R
import com.galteren.app.api.AuthApi
import com.galteren.app.api.SystemPropertyApi
import com.galteren.app.obj.json.LoginJson
import com.galteren.app.utils.AppSettings

/**
 * The sign-in screen that Utils.checkLogin starts under request 25565. A form page in the WebView
 * hands e-mail and password to the "android" bridge, which posts them through AuthApi and gives
 * the raw answer back to the page: error 1002 asks for the e-mail step, whose code the page has
 * sent (auth/send-2fa-email) and then submits with the same login call. A successful answer
 * stores the member (AuthApi.saveLogin), loads the system property again for the home
 * (MasterActivity takes AppController.property on request 25565) and finishes with RESULT_OK.
 */
class NewLoginActivity : AppCompatActivity() {
    private lateinit var binding: LoginBinding
    private var webView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        if ("light" == AppSettings.getThemeName()) setTheme(R.style.AppTheme_Light) else setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        binding = LoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarTitle.text = "登入"
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        binding.toolbar.setNavigationOnClickListener { finish() }

        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        view.addJavascriptInterface(LoginJsBridge(), "android")
        binding.webViewContainer.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        view.loadDataWithBaseURL(null, FORM_PAGE, "text/html", "utf-8", null)
        webView = view
    }

    override fun onDestroy() {
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    /** The page's calls; each takes the form's values as a JSON object and returns the raw answer. */
    inner class LoginJsBridge {
        @JavascriptInterface
        fun submitLogin(postJson: String): String = onLoginAnswer(AuthApi().submitLogin(postValues(postJson)))

        @JavascriptInterface
        fun submitTwoFactorLogin(postJson: String): String = onLoginAnswer(AuthApi().submitTwoFactorLogin(postValues(postJson)))

        @JavascriptInterface
        fun sendTwoFactorEmail(postJson: String): String = AuthApi().sendTwoFactorEmail(postValues(postJson))
    }

    private fun postValues(postJson: String): HashMap<String, String?> =
        Gson().fromJson(postJson, object : TypeToken<HashMap<String, String?>>() {}.type)

    private fun onLoginAnswer(raw: String): String {
        val json = try {
            Gson().fromJson(raw, LoginJson::class.java)
        } catch (e: Exception) {
            null
        }
        if (json != null && json.success == 1) {
            AuthApi().saveLogin(json)
            AppController.property = SystemPropertyApi().loadSystemProperty(this)
            runOnUiThread {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        return raw
    }

    companion object {
        /** The form: e-mail and password, and the e-mail code once the server asks for it. */
        private const val FORM_PAGE = """<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<style>body{font-family:sans-serif;padding:16px}input,button{display:block;width:100%;margin:8px 0;padding:10px;box-sizing:border-box}#step2{display:none}#msg{color:#CF4A4A}</style></head>
<body>
<input id="email" type="email" placeholder="電郵">
<input id="password" type="password" placeholder="密碼">
<div id="step2"><p id="hint"></p><button onclick="sendCode()">發送驗證碼</button><input id="code" placeholder="驗證碼"></div>
<button onclick="login()">登入</button>
<p id="msg"></p>
<script>
function v(id){return document.getElementById(id).value}
function show(raw){var j=JSON.parse(raw);if(j.success==1)return;if(j.error_code==1002)document.getElementById('step2').style.display='block';document.getElementById('msg').innerText=j.error_message||''}
function login(){var p={email:v('email'),password:v('password')};var c=v('code');if(c){p.code=c;show(android.submitTwoFactorLogin(JSON.stringify(p)))}else{show(android.submitLogin(JSON.stringify(p)))}}
function sendCode(){var j=JSON.parse(android.sendTwoFactorEmail(JSON.stringify({email:v('email'),password:v('password')})));document.getElementById('msg').innerText=j.success==1?'驗證碼已發送':(j.error_message||'')}
</script></body></html>"""
    }
}
